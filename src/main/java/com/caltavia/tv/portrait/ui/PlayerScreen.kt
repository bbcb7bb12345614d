/*
 * Shows one playlist item full screen. It picks a cached local path or the remote URL, then
 * dispatches on the item's type to a video, audio, image or fallback composable. Video and audio
 * each remember an ExoPlayer per source string and attach a listener in a DisposableEffect keyed
 * on that player. The effect releases the player when the source changes or the screen leaves
 * composition. Both call onPlaybackEnded on STATE_ENDED and also on any player error, so the
 * caller moves on either way. Image and fallback screens never call it.
 */
package com.caltavia.tv.portrait.ui

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import com.caltavia.tv.portrait.R
import com.caltavia.tv.portrait.data.PlaylistItemUI
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun PlayerScreen(
    item: PlaylistItemUI,
    onPlaybackEnded: () -> Unit
) {
    // Use the cached local file when it exists, else stream from the remote URL
    val sourceUri: String = if (!item.localPath.isNullOrEmpty() && File(item.localPath).exists()) {
        Log.d("PlayerScreen", "🎵 Using cached file: ${item.localPath}")
        item.localPath
    } else {
        Log.d("PlayerScreen", "🌐 Streaming from remote: ${item.url}")
        item.url
    }

    // The type is matched case-insensitively, so "Video" and "VIDEO" both reach VideoPlayer. Any
    // other value, including an empty one, shows the fallback text.
    when (item.type.lowercase()) {
        "video" -> VideoPlayer(sourceUri, onPlaybackEnded)
        "audio" -> AudioPlayer(sourceUri, onPlaybackEnded)
        "image" -> ImagePlayer(sourceUri)
        else -> UnsupportedTypeScreen(item.type)
    }
}

@Composable
fun ImagePlayer(source: String) {
    val painter = rememberAsyncImagePainter(
        model = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painter,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun VideoPlayer(
    source: String,
    onPlaybackEnded: () -> Unit
) {
    val context = LocalContext.current
    val videoUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)

    // Starts as FIT and changes only in the LaunchedEffect below, once a video format is known. It
    // is not keyed on source, so a new source keeps the previous mode until its own format
    // arrives.
    val resizeMode = remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // Starts true, so the spinner shows before the first playback-state callback.
    val showLoader = remember { mutableStateOf(true) }

    val dataSourceFactory = DefaultDataSource.Factory(context)
    // A new source string builds a new player. That changes the DisposableEffect key below, whose
    // onDispose then removes the listener from the old player and releases it.
    val player = remember(source) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                setMediaItem(MediaItem.fromUri(videoUri))
                prepare()
                playWhenReady = true
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The loader is visible only while buffering. READY, IDLE and ENDED all hide it.
                showLoader.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_ENDED) onPlaybackEnded()
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("PlayerScreen", "🎥 Video error: ${error.message}")
                // Errors are handled like a normal end, so a failed item still hands control back
                // to the caller.
                onPlaybackEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Wait for the video format, then fill the view for portrait videos
    LaunchedEffect(player) {
        // Polls every 50 ms until the player reports a video format. isActive ends the loop when
        // the effect is cancelled because the player changed or the screen left composition.
        while (player.videoFormat == null && isActive) delay(50)
        player.videoFormat?.let {
            // A 1080x1920 video has width < height, so it gets FILL and is cropped to fill the
            // screen. 1920x1080 or square video keeps FIT.
            resizeMode.value = if (it.width < it.height)
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            else
                AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Later children in a Box draw above earlier ones, so the PlayerView is layered over this
        // indicator.
        if (showLoader.value) CircularProgressIndicator()
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    // No on-screen controls are shown, so playback runs untouched until it ends or
                    // fails.
                    this.useController = false
                    // The factory runs once per view. Later player and resize changes reach the
                    // view only through update.
                    this.resizeMode = resizeMode.value
                }
            },
            update = {
                it.player = player
                it.resizeMode = resizeMode.value
            }
        )
    }
}

@Composable
fun AudioPlayer(
    source: String,
    onPlaybackEnded: () -> Unit
) {
    val context = LocalContext.current
    val audioUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)

    val showLoader = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }

    val player = remember(source) {
        // Unlike the video player, no media source factory is set here, so the builder's default
        // is used.
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(audioUri))
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                showLoader.value = state == Player.STATE_BUFFERING
                // Playing is true only when READY with playWhenReady set. onIsPlayingChanged also
                // writes this state, and whichever callback fires last decides the value.
                isPlaying.value = state == Player.STATE_READY && player.playWhenReady
                if (state == Player.STATE_ENDED) onPlaybackEnded()
            }

            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                isPlaying.value = isPlayingNow
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("AudioPlayer", "🎵 Audio error: ${error.message}")
                onPlaybackEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The first true branch wins. Buffering shows the spinner even while playing, and any
        // other non-playing state shows the paused text.
        when {
            showLoader.value -> CircularProgressIndicator()
            isPlaying.value -> AudioGifAnimation()
            else -> Text(
                text = "Audio paused",
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun AudioGifAnimation() {
    val context = LocalContext.current

    // Adds Coil's GifDecoder so the raw resource animates instead of showing one frame. The loader
    // is remembered for as long as this composable stays in composition.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                add(GifDecoder.Factory())
            }
            .build()
    }

    val gifUri = Uri.parse("android.resource://${context.packageName}/${R.raw.audio_mix}")

    // Runs on every recomposition of this composable, not only on first load.
    Log.d("AudioGifAnimation", "Loading centered GIF: $gifUri")

    val painter = rememberAsyncImagePainter(
        model = gifUri,
        imageLoader = imageLoader
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The animation fills 80% of the width and height, centred on the black background.
        Image(
            painter = painter,
            contentDescription = "Playing animation",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .fillMaxHeight(0.8f)
        )
    }
}

@Composable
fun UnsupportedTypeScreen(type: String) {
    // Nothing here calls onPlaybackEnded, so advancing past an unsupported item is left to the
    // caller.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = "Unsupported media type: $type")
    }
}
