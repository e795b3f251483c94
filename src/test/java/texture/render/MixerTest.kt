/*
 * Tests Mixer against Robolectric's extractor and codec. addAudio decodes a clip into one list of
 * 16-bit samples, shifted by its delay, and mixAudios or mixAllAudios folds the lists into
 * little-endian bytes. The expected sums follow the softening rule and are worked out by hand.
 */
package texture.render

import android.media.AudioTrack
import android.media.MediaFormat
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MixerTest {
    // Robolectric's extractor serves these bytes; its codec passes them through unchanged. The
    // format has no bitrate entry.
    private fun clip(path: String, vararg pcm: Int) {
        // 48 kHz stereo fixes how delays become samples: seconds × 48000 frames × 2 channels.
        val format = MediaFormat.createAudioFormat("audio/raw", 48000, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(pcm.size) { pcm[it].toByte() })
    }

    // 16-bit samples, low byte first
    private fun bytes(vararg samples: Short) = ByteArray(samples.size * 2) { (samples[it / 2].toInt() shr it % 2 * 8).toByte() }

    private fun tracks(vararg t: ShortArray) = ArrayList(t.map { ArrayList(it.toList()) })

    @Test
    fun mixesTwoAddedClips() {
        val tracks = mutableSetOf<AudioTrack>()
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> tracks.add(track) }
        // Clip a decodes to 258, 16384, six zeros, then 1000, 1000. Clip b decodes to 1000, 7 and
        // a lone 0x7F.
        clip("/a.pcm", 0x02, 0x01, 0x00, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xE8, 0x03, 0xE8, 0x03)
        clip("/b.pcm", 0xE8, 0x03, 0x07, 0x00, 0x7F)
        val mixer = Mixer(1L)
        mixer.addAudio(mapOf("start_at" to 0.0, "delay" to 0.0, "duration" to 1.0, "file_path" to "/a.pcm"))
        mixer.addAudio(mapOf("start_at" to 0.0, "delay" to 0.0001, "duration" to 1.0, "file_path" to "/b.pcm"))

        // little-endian pairs; 0.0001 s of delay at 48 kHz stereo is 4 frames, 8 zero samples; b's
        // odd last byte is dropped
        assertEquals(listOf<Short>(258, 16384, 0, 0, 0, 0, 0, 0, 1000, 1000), mixer.lists[0])
        // Worked mix for the next assertion: 2000 − 1000·1000/32767 ≈ 1969.48 truncates to 1969,
        // and 1007 − 7000/32767 ≈ 1006.79 truncates to 1006.
        assertEquals(listOf<Short>(0, 0, 0, 0, 0, 0, 0, 0, 1000, 7), mixer.lists[1])
        // 1000+1000 -> 1969 and 1000+7 -> 1006 by the softening rule
        assertArrayEquals(bytes(258, 16384, 0, 0, 0, 0, 0, 0, 1969, 1006), mixer.mixAllAudios())
        // each clip played on its own track, released once decoded
        assertEquals(2, tracks.size)
        // A released AudioTrack reports STATE_UNINITIALIZED, so a single distinct state shows that
        // every track was released.
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED), tracks.map { it.state }.distinct())

        // a file the extractor cannot open gives no track: an error, and no list is added
        assertThrows(IOException::class.java) {
            mixer.addAudio(mapOf("start_at" to 0.0, "delay" to 0.0, "duration" to 1.0, "file_path" to "/missing.pcm"))
        }
        // The failed add leaves the two earlier lists in place.
        assertEquals(2, mixer.lists.size)
    }

    @Test
    fun mixRuleSoftensSameSignAndStaysInRange() {
        val a = shortArrayOf(16384, 1000, -1000, 30000, 32767, -32768, 300)
        val b = shortArrayOf(16384, 1000, -1000, -1000, 32767, -32768)
        // Worked: 16384 + 16384 − 16384²/32767 = 24575.75, which becomes 24575. 30000 and −1000
        // differ in sign, so they sum to 29000. 300 meets b's padding of 0 and stays 300.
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
        // The helper writes the low byte first, so 258 becomes 0x02, 0x01 and -1 becomes 0xFF,
        // 0xFF.
        assertArrayEquals(bytes(258, -1), mixer.mixAudios(tracks(shortArrayOf(258, -1))))
        // No track list, whether null or empty, gives null rather than an empty array.
        assertNull(mixer.mixAudios(null))
        assertNull(mixer.mixAudios(ArrayList()))
    }
}
