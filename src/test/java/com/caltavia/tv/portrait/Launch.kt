package com.caltavia.tv.portrait

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.core.view.children
import com.caltavia.tv.portrait.data.PlaylistItemUI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app where Robolectric is its Android host: `mvn -B test -Dtest=Launch` with -DpairingCode,
 * -DexpiresIn, -Dplaylist="type,url[,localPath];..." and -Dseconds (default 5). It prints the app's log
 * and, once a second, the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("pairingCode")?.let { intent.putExtra("pairingCode", it) }
        System.getProperty("expiresIn")?.let { intent.putExtra("expiresIn", it.toInt()) }
        System.getProperty("playlist")?.let { playlist ->
            intent.putExtra("playlist", ArrayList(playlist.split(";").map {
                val fields = it.split(",")
                PlaylistItemUI(fields[0], fields[1], fields.getOrNull(2))
            }))
        }
        val activity = start(intent).get()
        repeat(System.getProperty("seconds", "5").toInt()) {
            println("Screen: ${texts(activity)}")
            advance(1000)
            draw(activity)
        }
        println("Screen: ${texts(activity)}")
    }

    companion object {
        /**
         * Starts MainActivity as its host does, with the device's decoders in place and frames paced by
         * the clock as on a display, and draws it once.
         */
        fun start(intent: Intent): ActivityController<MainActivity> {
            DeviceDecoders.register()
            ShadowChoreographer.setPaused(true)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            advance(100)
            return controller.also { draw(it.get()) }
        }

        /** Draws the window once: Coil starts loading only after a draw. */
        fun draw(activity: Activity) {
            val view = activity.window.decorView
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        }

        /** Advances the clock in steps of 10 ms, letting the player's own threads and loaders run. */
        fun advance(millis: Int) {
            repeat(millis / 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                ShadowLooper.getAllLoopers()
                    .filter { it != Looper.getMainLooper() && it.thread.isAlive }
                    .forEach { shadowOf(it).idle() }
                Thread.sleep(1)
            }
        }

        /** The texts and content descriptions on the screen. */
        fun texts(activity: Activity): List<String> {
            val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
            return root.semanticsOwner.getAllSemanticsNodes(false).flatMap {
                it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { text -> text.text } +
                    it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
            }
        }

        /** The view and all views below it. */
        fun views(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.children ?: emptySequence()).flatMap { views(it) }
    }
}
