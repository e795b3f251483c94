/*
 * Runs AacEncoder over Robolectric's MediaCodec, which passes input through unchanged, so each
 * output frame can be matched byte for byte against its PCM behind an ADTS header. LateCodec
 * answers try-again to every first dequeue, so the encoder has to keep polling, including after
 * end of stream.
 */
package texture.render

import android.media.MediaCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class AacEncoderTest {
    /** Like a real encoder, this codec holds each output buffer until it is asked a second time. */
    @Implements(MediaCodec::class)
    class LateCodec : ShadowMediaCodec() {
        private var held = false
        @Implementation
        override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
            // held flips on each call. Calls 1, 3 and 5 answer INFO_TRY_AGAIN_LATER, while calls
            // 2, 4 and 6 return the real buffer.
            held = !held
            return if (held) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueOutputBuffer(info, timeoutUs)
        }
    }

    private fun u(b: Byte) = b.toInt() and 0xFF

    // Checks the 7-byte ADTS header at [at] for AAC LC, 44100 Hz, stereo; returns its frame length.
    private fun header(out: ByteArray, at: Int): Int {
        assertEquals(0xFF, u(out[at]))
        assertEquals(0xF9, u(out[at + 1]))
        assertEquals(0x50, u(out[at + 2])) // profile 1 (LC) << 6, frequency index 4 << 2
        assertEquals(0x80, u(out[at + 3]) and 0xC0) // channel configuration 2
        assertEquals(0xFC, u(out[at + 6]))
        // Infix and and shl bind left to right, so this is (byte3 and 3) shl 11. The 13-bit length
        // spans bits of bytes 3 to 5 and includes the 7 header bytes, so 512 payload bytes give
        // 519.
        return (u(out[at + 3]) and 3 shl 11) or (u(out[at + 4]) shl 3) or (u(out[at + 5]) shr 5)
    }

    @Test
    @Config(shadows = [LateCodec::class])
    fun encodeFramesEachCodecBufferWithAnAdtsHeader() {
        // Byte values run 0, 0, 0, 1, 1, 1 and so on, so each chunk's place in the input shows in
        // the output.
        val pcm = ByteArray(600) { (it / 3).toByte() }
        val out = ByteArrayOutputStream()
        AacEncoder(128000, 44100, 2).encode(ByteArrayInputStream(pcm), out)
        val aac = out.toByteArray()

        // Robolectric's 512-byte codec buffers split the input into 512 + 88 bytes; every frame the
        // codec still holds after the end-of-stream input comes out
        assertEquals(519, header(aac, 0))
        assertArrayEquals(pcm.copyOfRange(0, 512), aac.copyOfRange(7, 519))
        assertEquals(95, header(aac, 519))
        assertArrayEquals(pcm.copyOfRange(512, 600), aac.copyOfRange(526, 614))
        // the empty end-of-stream buffer still gets a header-only frame
        assertEquals(7, header(aac, 614))
        // 519 + 95 + 7 = 621, so nothing follows the three frames.
        assertEquals(621, aac.size)
    }

    @Test
    fun unsupportedSampleRateIsRejected() {
        // The constructor itself throws, before any encoding starts.
        assertThrows(IllegalArgumentException::class.java) { AacEncoder(128000, 12345, 2) }
    }
}
