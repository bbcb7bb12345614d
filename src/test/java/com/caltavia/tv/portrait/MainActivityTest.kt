/*
 * Robolectric tests that start MainActivity through Launch.start with pairing extras or playlists
 * of bundled media. They then advance the simulated clock and check three kinds of evidence: the
 * screen's texts, the logs of the player and app, and the PlayerView's resize mode. Each test
 * keeps its controller in started so that close() can tear the activity down before the next test.
 * until() waits on simulated time in 100 ms steps, so no check depends on real time beyond
 * Launch.advance's short sleeps.
 */
package com.caltavia.tv.portrait

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.imageLoader
import com.caltavia.tv.portrait.data.PlaylistItemUI
import com.caltavia.tv.portrait.ui.PlayerScreen
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A loopback url that no test serves. Items carry it where their local file is meant to play.
     */
    private val nowhere = "http://127.0.0.1:9/none"

    /**
     * Turns a test resource into a file path; the !! fails the test at once if the resource is
     * missing.
     */
    private fun media(name: String) = File(javaClass.getResource("/$name")!!.toURI()).path

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /**
     * Null when a test never starts the activity, in which case close() does nothing.
     */
    private var started: ActivityController<MainActivity>? = null

    private fun start(intent: Intent) = Launch.start(intent).also { started = it }.get()

    private fun play(vararg items: PlaylistItemUI) = start(intent().putExtra("playlist", arrayListOf(*items)))

    /** Closes the screen, so that its players stop before the next test. */
    @After
    fun close() {
        // Pause, stop and destroy follow the lifecycle order the controller expects.
        started?.pause()?.stop()?.destroy()
        // Lets the main and player loopers run the release work the destroy queued.
        Launch.advance(100)
    }

    /** Advances the clock until [done] holds, for at most [millis]. */
    private fun until(millis: Int = 10000, done: () -> Boolean): Boolean {
        repeat(millis / 100) {
            if (done()) return true
            Launch.advance(100)
        }
        return done()
    }

    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    /**
     * ExoPlayer logs one Init line per instance, so this counts items started, including restarts
     * after the playlist wraps.
     */
    private fun playersStarted() = ShadowLog.getLogsForTag("ExoPlayerImpl").count { it.msg.startsWith("Init") }

    private fun errors() = ShadowLog.getLogs().filter { it.type == Log.ERROR }

    private fun playerView(activity: Activity) =
        Launch.views(activity.window.decorView).filterIsInstance<PlayerView>().single()

    /** The resize mode once the current video's size is known and the screen has polled for it. */
    private fun resizeMode(activity: Activity): Int {
        // videoFormat is read from ExoPlayer rather than the Player interface; it becomes non-null
        // once the track's size is parsed.
        assertTrue(until { (playerView(activity).player as ExoPlayer).videoFormat != null })
        Launch.advance(1000)
        return playerView(activity).resizeMode
    }

    @Test
    fun startsOnPairingScreenWhileCodeIsGenerated() {
        val texts = Launch.texts(start(intent()))

        assertTrue(texts.containsAll(listOf("Generating pairing code...", "REGISTRATION STEPS", "VYPA logo")))
        // single throws unless exactly one text starts with each step's prefix, so a missing or
        // doubled step fails here.
        assertTrue(texts.containsAll((1..6).map { step -> texts.single { it.startsWith("STEP $step - ") } }))
        assertFalse("YOUR PAIRING CODE" in texts)
    }

    @Test
    fun pairingCodeExpiryCountsDownToZero() {
        val activity = start(intent().putExtra("pairingCode", "482913").putExtra("expiresIn", 2))

        val texts = Launch.texts(activity)
        assertTrue(texts.containsAll(listOf("YOUR PAIRING CODE", "482913", "Expires in: 2s")))
        assertTrue("STEP 1 - LOGIN TO YOUR ACCOUNT" in texts)
        // With expiresIn 2, one second leaves 1s; three more seconds reach 0 and the countdown
        // loop ends there.
        Launch.advance(1000)
        assertTrue("Expires in: 1s" in Launch.texts(activity))
        Launch.advance(3000)
        assertTrue("Expires in: 0s" in Launch.texts(activity))
    }

    @Test
    fun videoFromItsFileFillsWhenPortraitAndFitsOtherwise() {
        // The first item's type is upper case, so the test expects type matching to ignore case.
        val activity = play(
            PlaylistItemUI("VIDEO", nowhere, media("portrait.mp4")),
            PlaylistItemUI("video", nowhere, media("landscape.mp4"))
        )

        assertTrue(logged("Using cached file: ${media("portrait.mp4")}"))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, resizeMode(activity))
        assertTrue(until { logged("Using cached file: ${media("landscape.mp4")}") })
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, resizeMode(activity))
        assertEquals(emptyList<ShadowLog.LogItem>(), errors())
    }

    @Test
    fun videoScreenShowsTheNewVideoWhenItsSourceChanges() {
        val activity = start(intent())
        // source is Compose state, so onEnd changes the item in place without a new key, checking
        // that PlayerScreen itself switches sources.
        var source by mutableStateOf(media("portrait.mp4"))
        activity.setContent { PlayerScreen(PlaylistItemUI("video", nowhere, source)) { source = media("landscape.mp4") } }
        Launch.advance(100)

        assertTrue(until { source == media("landscape.mp4") })
        assertTrue(until { playerView(activity).player?.currentMediaItem?.localConfiguration?.uri?.path == source })
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, resizeMode(activity))
    }

    @Test
    fun videoStreamsFromUrlWhenItsFileIsMissing() {
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val bytes = File(media("portrait.mp4")).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/clip.mp4"
            // The local path does not exist, so the item must stream from the server.
            val activity = play(PlaylistItemUI("video", url, "/nonexistent/clip.mp4"))

            assertTrue(logged("Streaming from remote: $url"))
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, resizeMode(activity))
            // A second player means the one item ended and the playlist wrapped to start it again.
            assertTrue(until { playersStarted() >= 2 })
            assertTrue("/clip.mp4" in requests)
            assertEquals(emptyList<ShadowLog.LogItem>(), errors())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun unreadableItemsLogTheirErrorAndThePlaylistMovesOn() {
        // Text with a media extension that no extractor can parse.
        val junk = File.createTempFile("junk", ".bin").apply { writeText("not media at all") }.path
        play(PlaylistItemUI("video", nowhere, junk), PlaylistItemUI("audio", nowhere, junk))

        assertTrue(until { logged("Video error") })
        assertTrue(until { logged("Audio error") })
        // Three starts show that both failing items ended and the playlist wrapped back to the
        // first.
        assertTrue(until { playersStarted() >= 3 })
    }

    @Test
    fun audioShowsAnimationWhilePlayingThenMovesOn() {
        val activity = play(
            PlaylistItemUI("audio", nowhere, media("audio.m4a")),
            PlaylistItemUI("unknown", nowhere, null)
        )

        assertTrue(until { "Playing animation" in Launch.texts(activity) })
        // The audio item must finish before the unknown item shows, so this waits longer than the
        // default.
        assertTrue(until(20000) { "Unsupported media type: unknown" in Launch.texts(activity) })
        assertEquals(emptyList<ShadowLog.LogItem>(), errors())
    }

    @Test
    fun imageIsShownAndStays() {
        val activity = play(
            PlaylistItemUI("image", nowhere, media("image.png")),
            PlaylistItemUI("unknown", nowhere, null)
        )

        // Coil keeps what it has loaded for the screen in its memory cache.
        assertTrue(until { activity.imageLoader.memoryCache!!.keys.any { media("image.png") in it.key } })
        // Five more seconds with the next item still absent show that an image does not end on its
        // own.
        Launch.advance(5000)
        assertFalse("Unsupported media type: unknown" in Launch.texts(activity))
    }

    @Test
    fun unknownTypeIsNamed() {
        val activity = play(PlaylistItemUI("slides", nowhere, null))

        // The unsupported item shows nothing but its message.
        assertEquals(listOf("Unsupported media type: slides"), Launch.texts(activity))
    }

    @Test
    fun playlistWrapsAndStartsEachItemAfresh() {
        val clip = PlaylistItemUI("video", nowhere, media("portrait.mp4"))
        // The same item twice in a row: keying on the position still creates a new player for
        // each.
        play(clip, clip)

        assertTrue(until { playersStarted() >= 3 })
        assertEquals(emptyList<ShadowLog.LogItem>(), errors())
    }
}
