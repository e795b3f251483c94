/*
 * Exercises the audio and image jobs of the texture_render channel through the host Engine under
 * Robolectric. Media paths in the cache dir are registered with addMedia from the example WAVs
 * plus a millisecond duration. Every expected sample is derived from the same WAVs through
 * Engine.pcmOf, so decoded output can be compared byte for byte. Two shadows record what
 * Robolectric does not: SeekRecorder keeps every extractor seek, and CodecReleases counts codec
 * releases and fails any output release after one. Most calls pass a wait so that background
 * decoders and players finish before the asserts run.
 */
package texture.render

import android.content.ContentUris
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.provider.MediaStore
import host.Engine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import unnamed.AudioOutput

@RunWith(RobolectricTestRunner::class)
class AudioJobsTest {
    /** Robolectric's extractor ignores seekTo; this one also records where players seek to (µs). */
    @Implements(MediaExtractor::class)
    class SeekRecorder : ShadowMediaExtractor() {
        /**
         * Nothing actually seeks, so players read each file from its first byte. This is why whole
         * files reach the tracks below.
         */
        @Implementation
        protected fun seekTo(timeUs: Long, mode: Int) { seeks.add(timeUs) }
        /**
         * The companion list is shared by every extractor and survives between tests, hence the
         * clear at the start of a test. It is synchronized because seeks may come from threads
         * other than the test's.
         */
        companion object { val seeks: MutableList<Long> = Collections.synchronizedList(mutableListOf()) }
    }

    /** Robolectric's codec counts no releases and works on after one; this one counts them and, as a device's, fails when used after. */
    @Implements(MediaCodec::class)
    class CodecReleases : ShadowMediaCodec() {
        /**
         * Volatile, because the release and a later use can run on different threads.
         */
        @Volatile private var done = false
        @Implementation
        protected fun native_release() { done = true; released.incrementAndGet() }
        @Implementation
        override fun releaseOutputBuffer(index: Int, render: Boolean) { check(!done) { "codec used after release" }; super.releaseOutputBuffer(index, render) }
        /**
         * The counter is shared by all codecs, and tests reset it before counting.
         */
        companion object { val released = AtomicInteger() }
    }

    private val engine = Engine()
    private val wavA = File("examples/a.wav")
    private val wavB = File("examples/b.wav")
    /**
     * The metadata durations of 100 ms and 50 ms match the WAVs, which hold 4410 and 2205 frames
     * at 44100 Hz.
     */
    private val a = media("a.wav", wavA, 100)
    private val b = media("b.wav", wavB, 50)

    /**
     * Returns the path, which is the name that calls use for the file.
     */
    private fun media(name: String, wav: File, ms: Int) =
        File(engine.context.cacheDir, name).path.also { engine.addMedia(it, wav, mapOf("duration" to ms)) }

    private fun call(method: String, args: Map<String, Any?>, waitMs: Long = 0) = engine.call("texture_render", method, args, waitMs)

    private fun create() = call("create", mapOf("options" to mapOf("width" to 360, "height" to 640, "dpr" to 2.0), "renderToVideo" to false)).value as Long

    private fun pcm(wav: File) = Engine.pcmOf(wav.readBytes())

    /**
     * Reads the PCM as little-endian 16-bit values and keeps every second one, which is the first
     * channel of interleaved stereo. For example, L0, R0, L1, R1 gives L0, L1.
     */
    private fun firstChannel(wav: File) = ByteBuffer.wrap(pcm(wav)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { s -> (0 until s.limit() step 2).map { s.get(it).toInt() } }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun getAudioInfoGivesMetadataDurationInSeconds() {
        // 100 ms of metadata comes back as 0.1 s.
        assertEquals(mapOf("duration" to 0.1), call("getAudioInfo", mapOf("filePath" to a)).value)
        assertEquals(mapOf("duration" to 0.05), call("getAudioInfo", mapOf("filePath" to b)).value)
    }

    @Test
    @Config(shadows = [SeekRecorder::class])
    fun previewPlaysAudioNodesFromTheirOffsetAndPausesDroppedOnes() {
        SeekRecorder.seeks.clear()
        val written = mutableMapOf<AudioTrack, ByteArrayOutputStream>()
        // Collects each track's written bytes. The writes come from player threads, so the map is
        // locked on both sides.
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> synchronized(written) { written.getOrPut(track) { ByteArrayOutputStream() }.write(data) } }
        val id = create()
        call("play", mapOf("textureId" to id))
        val nodeA = mapOf("type" to "audio", "file_path" to a, "diff_time" to 0.0, "start_at" to 0.02)
        val nodeB = mapOf("type" to "audio", "file_path" to b, "diff_time" to 0.01, "start_at" to 0.0)
        // Each render waits 300 ms for the outputs of the tree to react.
        fun render(vararg nodes: Map<String, Any>) = call("updateTexture", mapOf("textureId" to id, "time" to 0.0, "text" to null, "mute" to false,
            "options" to mapOf("node" to mapOf("type" to "project", "nodes" to arrayListOf(*nodes)))), 300)

        render(nodeA, nodeB) // first sight only creates the outputs
        assertTrue(written.isEmpty())
        render(nodeA, nodeB)
        val end = System.currentTimeMillis() + 5000 // a busy machine may take longer than the render's wait
        // Idles in 10 ms steps until both files' PCM has been written or 5 s have passed.
        while (synchronized(written) { written.values.sumOf { it.size() } } < pcm(wavA).size + pcm(wavB).size && System.currentTimeMillis() < end) engine.idle(10)
        // Node a seeks to 0.0 + 0.02 s = 20000 µs, and node b to 0.01 + 0.0 s = 10000 µs.
        assertEquals(setOf(20000L, 10000L), SeekRecorder.seeks.toSet()) // diff_time + start_at
        // each file gets its own track, fed with its decoded PCM
        val trackA = written.entries.single { it.value.toByteArray().contentEquals(pcm(wavA)) }.key
        val trackB = written.entries.single { it.value.toByteArray().contentEquals(pcm(wavB)) }.key
        // Head positions count frames: 4410 is all of a's 100 ms at 44100 Hz, and 2205 is b's 50
        // ms.
        assertEquals(4410, trackA.playbackHeadPosition)
        assertEquals(2205, trackB.playbackHeadPosition)

        render(nodeA) // b left the tree: paused (its track flushed), a keeps playing
        assertEquals(0, trackB.playbackHeadPosition)
        assertEquals(4410, trackA.playbackHeadPosition)
        call("pause", mapOf("textureId" to id), 200)
        // Pausing flushes a's track too.
        assertEquals(0, trackA.playbackHeadPosition)
    }

    @Test
    @Config(shadows = [CodecReleases::class])
    fun anOutputDisposesBeforeItPlaysAndWhileItPlays() {
        AudioOutput(a).dispose() // never played: nothing is open yet
        // a device's write blocks while the track is full; here the first write holds the player 100 ms
        val writing = CountDownLatch(1)
        // The latch tells the test that a write is under way, and the 100 ms spin keeps the player
        // inside that write while dispose runs.
        ShadowAudioTrack.addAudioDataListener { _, _, _ ->
            if (writing.count > 0) { writing.countDown(); val end = System.nanoTime() + 100_000_000; while (System.nanoTime() < end) Thread.onSpinWait() }
        }
        val thrown = AtomicReference<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on player threads, such as the CodecReleases use-after-release check, land
        // here instead of vanishing; the finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.set(e) }
        try {
            val output = AudioOutput(a)
            output.play(0.0)
            assertTrue(writing.await(5, TimeUnit.SECONDS))
            output.dispose()
            // Leaves time for the held write to end and for the player to touch the codec again if
            // it does.
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // No thread died with an exception during or after the dispose.
        assertNull(thrown.get())
    }

    @Test
    fun waveformColumnsAndAudioDataComeFromTheFirstChannel() {
        val id = create()
        val channel = firstChannel(wavA)
        // asked before its file is loaded: nothing is posted, and later requests are still served
        call("getSamples", mapOf("textureId" to id, "filePath" to a, "width" to 12, "maxHeight" to 100.0), 200)
        assertNull(engine.event("newAudioSamples"))
        // Waits 1000 ms for the decode to finish before samples are asked for again.
        call("loadSamples", mapOf("textureId" to id, "filePath" to a), 1000)
        call("getSamples", mapOf("textureId" to id, "filePath" to a, "width" to 12, "maxHeight" to 100.0), 1000)

        // 4410 samples in 12 columns of 367 (6 left over); mean of three points, scaled to 100
        val step = channel.size / 12
        // The three absolute values are summed and integer-divided by 3 before scaling. For
        // example, 300, 600 and 900 at offsets 91, 183 and 275 of a 367-sample column give 600 ×
        // 100/32767 ≈ 1.83, cut to 1.
        val columns = (0 until 12).map { i ->
            val c = channel.subList(i * step, i * step + step)
            ((abs(c[step / 4]) + abs(c[step / 2]) + abs(c[step * 3 / 4])) / 3 * (100.0 / 32767)).toInt()
        }
        // The event carries the columns, the width that was asked for and the file's path.
        assertEquals(mapOf("samples" to columns, "width" to 12, "file_path" to a), engine.event("newAudioSamples")!!.arguments)
        // getAudioData answers the whole first channel, all 4410 samples.
        assertEquals(channel, call("getAudioData", mapOf("textureId" to id, "filePath" to a)).value)
    }

    @Test
    @Config(shadows = [CodecReleases::class])
    fun filesLoadedTogetherEachGetTheirOwnSamplesAndTheirDecodersAreReleased() {
        CodecReleases.released.set(0)
        val id = create()
        // There is no wait here, so b's load starts while a's may still be running.
        call("loadSamples", mapOf("textureId" to id, "filePath" to a))
        call("loadSamples", mapOf("textureId" to id, "filePath" to b), 1000)
        assertEquals(firstChannel(wavA), call("getAudioData", mapOf("textureId" to id, "filePath" to a)).value)
        assertEquals(firstChannel(wavB), call("getAudioData", mapOf("textureId" to id, "filePath" to b)).value)
        // Two releases, one for each file's decoder.
        assertEquals(2, CodecReleases.released.get())
    }

    @Test
    fun extraAudioWritesTheAudioTrackAndReportsBothPaths() {
        val id = create()
        val out = File(engine.context.cacheDir, "b-audio.mp4").path
        call("extraAudio", mapOf("textureId" to id, "filePath" to b, "audioPath" to out), 1000)

        // The written file holds exactly the PCM that the extractor served for b's track.
        assertArrayEquals(pcm(wavB), File(out).readBytes())
        assertEquals(mapOf("filePath" to b, "audioPath" to out), engine.event("extraAudioDone")!!.arguments)

        // a track whose format gives no max input size goes whole into the file too
        val c = File(engine.context.cacheDir, "c.wav").path
        // No file is needed at this path, because the extractor serves this format and data for
        // it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(c), MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm(wavB))
        val outC = File(engine.context.cacheDir, "c-audio.mp4").path
        call("extraAudio", mapOf("textureId" to id, "filePath" to c, "audioPath" to outC), 1000)
        assertArrayEquals(pcm(wavB), File(outC).readBytes())
        assertEquals(mapOf("filePath" to c, "audioPath" to outC), engine.event("extraAudioDone")!!.arguments)
    }

    @Test
    fun decodeImageFlipsTurnsByExifAndUnpacksRgbaOrAnswersNullForAMissingFile() {
        // A missing file gives a null answer, hence the nullable cast.
        fun decode(name: String) = call("decodeImage", mapOf("filePath" to "examples/$name")).value as Map<*, *>?
        val red = intArrayOf(255, 0, 0, 255); val green = intArrayOf(0, 255, 0, 255)
        val blue = intArrayOf(0, 0, 255, 255); val halfWhite = intArrayOf(255, 255, 255, 128)

        // two_rows.png: red, green over blue, half-transparent white; no EXIF, so only flipped
        val upright = decode("two_rows.png")!!
        assertEquals(listOf(2, 2), listOf(upright["width"], upright["height"]))
        // Rows come out bottom first. Alpha 128 sits beside colour bytes of 255, so the colours
        // are not premultiplied.
        assertArrayEquals(bytes(*blue, *halfWhite, *red, *green), upright["pixels"] as ByteArray)

        // rotated.png: 3x2, a red row over a blue one, EXIF orientation 6: turned 90° clockwise, then flipped
        val turned = decode("rotated.png")!!
        assertEquals(listOf(2, 3), listOf(turned["width"], turned["height"]))
        // Turning the red-over-blue 3×2 image clockwise gives three rows of blue then red. Since
        // all rows match, the flip leaves them as they are.
        assertArrayEquals(bytes(*blue, *red, *blue, *red, *blue, *red), turned["pixels"] as ByteArray)

        assertNull(decode("missing.png"))
    }

    @Test
    fun decodeImageDecodesOnTheDecodeThreadAndAnswersOnTheMainThread() {
        val decoder = ImageDecoder()
        val gate = CountDownLatch(1)
        // Blocks the decode thread so the request queues behind this task.
        decoder.decodeThreadHandler.post { gate.await() } // the decode thread is busy until the gate opens
        var answer: Map<*, *>? = null
        var answeredOn: Thread? = null
        decoder.decodeImage("examples/two_rows.png", mapOf(), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result as Map<*, *>; answeredOn = Thread.currentThread() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        engine.idle(200)
        // 200 ms of idling could not produce an answer while the decode thread was blocked.
        assertNull(answer) // the main thread did not decode it
        gate.countDown()
        val end = System.currentTimeMillis() + 5000
        // Idles until the answer reaches the main looper, for at most 5 s.
        while (answer == null && System.currentTimeMillis() < end) engine.idle(10)
        assertEquals(listOf(2, 2), listOf(answer!!["width"], answer!!["height"]))
        assertEquals(Looper.getMainLooper().thread, answeredOn)
    }

    @Test
    fun saveVideoToAlbumCopiesTheVideoIntoMediaStore() {
        val video = File(engine.context.cacheDir, "clip.mp4")
        // Any bytes can serve as the video, since only the copy is checked.
        video.writeBytes(pcm(wavB))
        // Robolectric has no media provider: it records inserts and answers <uri>/1 for the first;
        // that row's stream is ours
        val resolver = shadowOf(engine.context.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), saved)
        call("saveVideoToAlbum", mapOf("inputPath" to video.path))

        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.uri)
        val name = row.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        assertTrue(name.startsWith("video_") && name.endsWith(".mp4"))
        // A copy under the row's display name also lands beside the input file.
        assertArrayEquals(video.readBytes(), File(video.parent, name).readBytes())
        // The same bytes also went into the stream of the inserted row.
        assertArrayEquals(video.readBytes(), saved.toByteArray())
    }

    @Test
    fun mergeAudiosMixesClipsIntoAdtsAacOrAnswersNullForNone() {
        val clips = arrayListOf(
            mapOf("file_path" to a, "start_at" to 0.0, "duration" to 0.1, "delay" to 0.0, "volume" to 1.0),
            mapOf("file_path" to b, "start_at" to 0.0, "duration" to 0.05, "delay" to 0.2, "volume" to 0.5))
        // The answer is the path of the AAC file that was written.
        val aac = File(call("mergeAudios", mapOf("maxDuration" to 300000, "inputAudios" to clips)).value as String).readBytes()

        // The mix goes in 32 KiB chunks: a (with b silent) fills the first; b starts 0.2 s (35280
        // bytes) in, inside the second, where it is alone. 65536 PCM bytes make 128 frames of 512 +
        // 7 header bytes, then a header-only end frame.
        assertEquals(128 * 519 + 7, aac.size)
        // The output starts with the ADTS sync bytes.
        assertEquals(listOf(0xFF, 0xF9), listOf(aac[0].toInt() and 0xFF, aac[1].toInt() and 0xFF))
        // Dropping each frame's 7 header bytes rejoins 128 × 512 = 65536 PCM bytes.
        val mixed = (0 until 128).map { aac.copyOfRange(it * 519 + 7, it * 519 + 519) }.reduce { x, y -> x + y }
        // copyOf pads a's 17640 bytes with zeros, which is the silence after a ends at 0.1 s.
        assertArrayEquals(pcm(wavA).copyOf(32768), mixed.copyOf(32768)) // a mixed with silence is unchanged
        // b alone still takes its volume
        val samplesB = ByteBuffer.wrap(pcm(wavB)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val halfB = ByteBuffer.allocate(samplesB.limit() * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each sample is multiplied by 0.5 and truncated toward zero, so -3 gives -1.
        for (k in 0 until samplesB.limit()) halfB.putShort((samplesB[k] * 0.5).toInt().toShort())
        // The second chunk starts with 2512 zero bytes (35280 − 32768), then the halved b, then
        // zeros up to 32768 bytes.
        assertArrayEquals((ByteArray(35280 - 32768) + halfB.array()).copyOf(32768), mixed.copyOfRange(32768, 65536))

        // With no input clips the answer is null rather than a path.
        assertNull(call("mergeAudios", mapOf("maxDuration" to 100000, "inputAudios" to arrayListOf<Any>())).value)
    }

    @Test
    fun encodePcmToAacWithNothingQueuedEndsWithAnEmptyFile() {
        val out = File(engine.context.cacheDir, "empty.aac")
        // Setting decodeOver first means no PCM is coming, so encoding ends without writing a
        // frame.
        AudioMixer().apply { decodeOver = true }.encodePcmToAac("audio/mp4a-latm", out.path)
        assertEquals(0L, out.length())
    }
}
