package texture.render

import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MixerTest {
    // Robolectric's extractor serves these bytes; its codec passes them through unchanged.
    private fun clip(path: String, vararg pcm: Int) {
        val format = MediaFormat.createAudioFormat("audio/raw", 44100, 1)
        format.setInteger("bitrate", 705600)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(pcm.size) { pcm[it].toByte() })
    }

    private fun bytes(vararg samples: Short) = ByteArray(samples.size) { samples[it].toByte() }

    private fun tracks(vararg t: ShortArray) = ArrayList(t.map { ArrayList(it.toList()) })

    @Test
    fun mixesTwoAddedClips() {
        clip("/a.pcm", 0x01, 0x02, 0x40, 0x00, 0, 0, 0, 0, 0x03, 0xE8, 0x03, 0xE8)
        clip("/b.pcm", 0x03, 0xE8, 0x00, 0x07, 0x7F)
        val mixer = Mixer(1L)
        mixer.addAudio(mapOf("start_at" to 0.0, "delay" to 0.0, "duration" to 1.0, "file_path" to "/a.pcm"))
        mixer.addAudio(mapOf("start_at" to 0.0, "delay" to 0.0001, "duration" to 1.0, "file_path" to "/b.pcm"))

        // big-endian pairs; 0.0001 s of delay is 4 zero samples; b's odd last byte is dropped
        assertEquals(listOf<Short>(258, 16384, 0, 0, 1000, 1000), mixer.lists[0])
        assertEquals(listOf<Short>(0, 0, 0, 0, 1000, 7), mixer.lists[1])
        // 1000+1000 -> 1969 and 1000+7 -> 1006 by the softening rule, then low bytes only
        assertArrayEquals(bytes(258, 16384, 0, 0, 1969, 1006), mixer.mixAllAudios())
    }

    @Test
    fun mixRuleSoftensSameSignAndStaysInRange() {
        val a = shortArrayOf(16384, 1000, -1000, 30000, 32767, -32768, 300)
        val b = shortArrayOf(16384, 1000, -1000, -1000, 32767, -32768)
        val third = shortArrayOf(5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000)
        // same sign: a+b-a*b/limit (truncated); opposite signs: plain sum; the shorter track pads
        // with 0; extremes land exactly on the limits; a third track is ignored
        assertArrayEquals(
            bytes(24575, 1969, -1969, 29000, 32767, -32768, 300),
            Mixer(0L).mixAudios(tracks(a, b, third))
        )
    }

    @Test
    fun singleTrackIsOnlyConvertedAndNothingGivesNull() {
        val mixer = Mixer(0L)
        assertArrayEquals(bytes(258, -1), mixer.mixAudios(tracks(shortArrayOf(258, -1))))
        assertNull(mixer.mixAudios(null))
        assertNull(mixer.mixAudios(ArrayList()))
    }
}
