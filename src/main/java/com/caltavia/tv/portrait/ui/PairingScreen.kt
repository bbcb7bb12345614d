/*
 * Draws a full-screen pairing view in Jetpack Compose on a blue background. With no code it shows
 * a waiting message; with a code it shows the code in a bordered box and a seconds-remaining line.
 * In both states it then lists six registration steps and ends with a logo image. The composable
 * keeps no state of its own, so the caller passes new pairingCode and expiresIn values and Compose
 * redraws the text.
 */
package com.caltavia.tv.portrait.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavia.tv.portrait.R

/**
 * These font families are top-level, so they are built once and not on every recomposition, and
 * other code in the module can use them too.
 */
val franklinGothic = FontFamily(Font(R.font.franklin_gothic_heavy))
val arial = FontFamily(Font(R.font.arial_regular))

/**
 * A null pairingCode selects the waiting branch. expiresIn is printed as given, with no clamping,
 * so 0 shows as "Expires in: 0s".
 */
@Composable
fun PairingScreen(
    pairingCode: String? = null,
    expiresIn: Int = 0
) {
    // The yellow 0xFFFCFF00 is not one of these locals but is written out inline three times, so
    // changing it means editing each use.
    val BgBlue = Color(0xFF0047FF)   // background blue
    val White = Color.White

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgBlue),
        contentAlignment = Alignment.TopStart
    ) {
        // Arrangement.Center centres the whole stack vertically, so when the code branch adds its
        // box, spacers and expiry line, everything below moves up to stay centred.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            if (pairingCode == null) {
                Text(
                    text = "Generating pairing code...",
                    color = White,
                    fontSize = 20.sp,
                    fontFamily = arial
                )
            } else {
                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "YOUR PAIRING CODE",
                    color = White,
                    fontSize = 20.sp,
                    fontFamily = franklinGothic,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))

                Box(
                    modifier = Modifier
                        .width(200.dp)
                        .height(60.dp)
                        .border(BorderStroke(3.dp, White)),
                    contentAlignment = Alignment.Center
                ) {
                    // The box has a fixed 200 by 60 dp size and this Text sets no maxLines or
                    // overflow, so a longer code is limited by that box.
                    Text(
                        text = pairingCode,
                        color = Color(0xFFFCFF00),
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = franklinGothic,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The countdown does not tick on its own and changes only when the caller
                // recomposes with a new expiresIn.
                Text(
                    text = "Expires in: ${expiresIn}s",
                    color = White,
                    fontSize = 18.sp,
                    fontFamily = arial
                )
            }

            Spacer(modifier = Modifier.height(36.dp))

            Text(
                text = "REGISTRATION STEPS",
                color = Color(0xFFFCFF00), // yellow
                fontSize = 15.sp,
                fontFamily = franklinGothic,
                textDecoration = TextDecoration.Underline
            )

            Spacer(modifier = Modifier.height(16.dp))

            val steps = listOf(
                "STEP 1 - LOGIN TO YOUR ACCOUNT",
                "STEP 2 - GO TO SCREENS & “ADD (YOUR FIRST) SCREEN”",
                "STEP 3 - TYPE IN YOUR SCREEN NAME & “ADD SCREEN”",
                "STEP 4 - ON THE “SCREENS” LIST, CLICK THE “PAIR” BUTTON",
                "STEP 5 - TYPE IN THE 6-DIGIT REGISTRATION CODE ABOVE",
                "STEP 6 - CLICK ON PAIR DEVICE.\n\nTHE SCREEN SHOULD PAIR SUCCESSFULLY."
            )

            for (step in steps) {
                // The limit of 2 splits only at the first " - ", so step 6 gives "STEP 6" and
                // "CLICK ON PAIR DEVICE.\n\nTHE SCREEN...", and any later " - " stays in the
                // second part. The embedded blank line renders inside the same Text.
                val parts = step.split(" - ", limit = 2)
                
                val annotatedString = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color(0xFFFCFF00), fontWeight = FontWeight.Normal, fontFamily = franklinGothic)) {
                        append(parts[0])
                    }
                    // The separator is appended even when a step has no " - ", so a step "NOTE"
                    // would render as "NOTE - ".
                    withStyle(SpanStyle(color = White, fontFamily = arial)) {
                        append(" - ")
                    }
                    if (parts.size > 1) {
                        withStyle(SpanStyle(color = White, fontFamily = arial)) {
                            append(parts[1])
                        }
                    }
                }

                // fontSize and textAlign apply to the whole string, while the spans set only
                // colour, weight and font family.
                Text(
                    text = annotatedString,
                    modifier = Modifier.padding(vertical = 3.dp),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // ContentScale.Fit scales the drawable to lie fully inside the 300 by 120 dp bounds,
            // keeping its aspect ratio and never cropping it.
            Image(
                painter = painterResource(id = R.drawable.vypa_logo),
                contentDescription = "VYPA logo",
                modifier = Modifier
                    .width(300.dp)
                    .height(120.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
