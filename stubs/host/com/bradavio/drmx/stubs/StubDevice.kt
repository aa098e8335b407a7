package com.bradavio.drmx.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the device's media decoders: a fake H.264 video decoder and a fake AAC audio decoder
 * registered with Robolectric's ShadowMediaCodec and ShadowMediaCodecList, so ExoPlayer can render
 * the stand-in media. The video decoder copies each access unit to the output; the audio decoder
 * turns each AAC frame into 1024 silent 16-bit PCM frames, as a real decoder's output is sized. The Widevine stand-in is [StubMediaDrm], registered in robolectric.properties.
 * Robolectric resets the codec lists after each test, so tests and the start host call [install]
 * in their setup.
 */
object StubDevice {
    private const val BUFFER_SIZE = 150_000

    @JvmStatic
    fun install() {
        val avc = listOf(
            CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh
        ).map { profile -> CodecProfileLevel().also { it.profile = profile; it.level = CodecProfileLevel.AVCLevel52 } }
        addDecoder("stub.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, avc, intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        val aac = CodecProfileLevel().also { it.profile = CodecProfileLevel.AACObjectLC; it.level = 0 }
        addDecoder("stub.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, listOf(aac), null, SilentAacDecoder())
    }

    private fun addDecoder(
        name: String,
        mimeType: String,
        profileLevels: List<CodecProfileLevel>,
        colorFormats: IntArray?,
        codec: ShadowMediaCodec.CodecConfig.Codec = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
    ) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimeType) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(profileLevels.toTypedArray())
                        .setColorFormats(colorFormats)
                        .build()
                )
                .build()
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec)
        )
    }

    private class SilentAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            input.position(input.limit())
            output.put(ByteArray(1024 * channels * 2))
        }
    }
}
