// Stand-in for the device's media decoders, which Robolectric lacks. Registered with Robolectric, they
// pass video frames through and turn each compressed audio frame into as much silent 16-bit PCM as it
// holds, so that ExoPlayer renders the tracks of video/avc, audio/mp4a-latm and audio/mpeg in time.
package com.caltavia.tv.portrait

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoders {
    fun register() {
        for (mime in listOf("video/avc", "audio/mp4a-latm", "audio/mpeg")) {
            val name = "stand-in.$mime"
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setProfileLevels(arrayOf())
            // COLOR_FormatYUV420Flexible
            if (mime.startsWith("video/")) capabilities.setColorFormats(intArrayOf(0x7f420888))
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build()
            )
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, Decoder(mime)))
        }
    }

    private class Decoder(private val mime: String) : ShadowMediaCodec.CodecConfig.Codec {
        private var pcmBytesPerFrame = 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (!mime.startsWith("audio/")) return
            val samples = when {
                mime == "audio/mp4a-latm" -> 1024
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE) < 32000 -> 576
                else -> 1152
            }
            pcmBytesPerFrame = samples * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (pcmBytesPerFrame == 0) {
                input.limit(input.position() + minOf(input.remaining(), output.remaining()))
                output.put(input)
            } else if (input.hasRemaining()) {
                input.position(input.limit())
                output.put(ByteArray(pcmBytesPerFrame))
            }
        }
    }
}
