#!/bin/bash
# Run by Maven at generate-sources: fetches the AARs (Maven cannot follow their Gradle-made POMs), unpacks
# their classes into target/classes (test AARs into target/test-classes), and makes the resources APK and
# every R class with Debian's aapt. Argument: the local Maven repository.
set -euo pipefail
T=target
MAIN="androidx.activity:activity,activity-compose,activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.appcompat:appcompat-resources:1.6.1
androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.material3:material3-android:1.3.1 androidx.compose.material:material-icons-core-android:1.6.0
androidx.compose.material:material-ripple-android:1.7.6
androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6
androidx.core:core,core-ktx:1.13.1 androidx.customview:customview,customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.exifinterface:exifinterface:1.3.7 androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7
androidx.media3:media3-common,media3-container,media3-database,media3-datasource,media3-decoder,media3-exoplayer,media3-extractor,media3-ui:1.5.1
androidx.media:media:1.7.0 androidx.profileinstaller:profileinstaller:1.3.1 androidx.recyclerview:recyclerview:1.3.0
androidx.savedstate:savedstate,savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0
androidx.vectordrawable:vectordrawable,vectordrawable-animated:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
com.google.accompanist:accompanist-drawablepainter:0.32.0 io.coil-kt:coil,coil-base,coil-compose,coil-compose-base,coil-gif:2.7.0"
TEST="androidx.test:monitor:1.8.0 androidx.test:core:1.7.0 androidx.test.espresso:espresso-idling-resource:3.7.0"

items() {
    for line in $1; do
        g=${line%%:*} names=${line#*:}
        names=${names%:*}
        for a in ${names//,/ }; do
            echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>${line##*:}</version><type>aar</type><outputDirectory>$2</outputDirectory></artifactItem>"
        done
    done
}

if [ ! -d $T/aar/test ]; then
    mkdir -p $T/aar
    cat > $T/aar/pom.xml <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>
$(items "$MAIN" main; items "$TEST" test)
</artifactItems></configuration></plugin></plugins></build></project>
EOF
    mvn -B -q -f $T/aar/pom.xml -Dmaven.repo.local="$1" dependency:copy
fi

RES=() PKGS=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    d=$T/aar/x/$(basename $aar .aar) out=$T/classes
    [[ $aar == */test/* ]] && out=$T/test-classes
    rm -rf $d && mkdir -p $d $out && unzip -q -o $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -q -o $jar -d $out; done
    if [ -s $d/R.txt ] && [ -d $d/res ]; then
        # aapt 10 knows neither <id name=""/> nor android:lStar (API 31).
        find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        RES+=(-S $d/res) PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    fi
done

rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" --extra-packages ${PKGS#:} -J $T/gen -F $T/res.apk
# androidx.core reads ColorStateListItem_android_lStar, which the dropped attribute would have made.
sed -i 's/\(int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
    $T/gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.caltavia.tv.portrait
EOF
