// Stand-in for the device's media decoders, which the JVM lacks: an H.264 video and an AAC audio
// decoder registered with Robolectric's codec shadows (ShadowMediaCodecList, ShadowMediaCodec), so
// that the app's own ExoPlayer finds decoders for the stand-in's media files and plays them. The
// decoders pass each input buffer through as output; nothing is rendered.
package com.evnovia.app.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

object StandInCodecs {
    fun install() {
        val avcLevel = CodecProfileLevel.AVCLevel62
        decoder(
            "video/avc", "stand-in.avc.decoder",
            CodecProfileLevel.AVCProfileBaseline to avcLevel, CodecProfileLevel.AVCProfileConstrainedBaseline to avcLevel,
            CodecProfileLevel.AVCProfileMain to avcLevel, CodecProfileLevel.AVCProfileHigh to avcLevel,
        )
        decoder("audio/mp4a-latm", "stand-in.aac.decoder", CodecProfileLevel.AACObjectLC to 0)
        // The framework keeps the first list it reads (MediaCodecList.sAllCodecInfos) until Robolectric's
        // reset empties it. Read between that reset and this install (by a player thread still running
        // from an earlier test), it stays empty, and MediaCodec.getCodecInfo() (the audio decoder's
        // loudness controller calls it) then fails every decoder's init. It is read again from these.
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sAllCodecInfos", null)
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sRegularCodecInfos", null)
    }

    private fun decoder(mime: String, name: String, vararg profiles: Pair<Int, Int>) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(
                MediaFormat().apply {
                    setString(MediaFormat.KEY_MIME, mime)
                    // What a device's decoder declares: the sizes, rates and channels it takes.
                    if (mime.startsWith("video/")) setString("size-range", "16x16-3840x2160") else setString("sample-rate-ranges", "8000-48000")
                    if (mime.startsWith("video/")) setString("block-count-range", "1-32400") else setString("max-channel-count", "8")
                },
            )
            .setIsEncoder(false)
            .setProfileLevels(profiles.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }
}
