/*
 * Drives the texture_render channel through the host Engine under Robolectric. It checks the
 * render lifecycle, metadata answers, node texture loading, VideoOutput's frame cache, merging
 * video with audio, and PNG export. Media comes from addMedia metadata, PNG files under examples,
 * and tracks registered on the shadow extractor. SurfaceEncoder records the order in which the
 * encoder and its input surface are freed. GreenBottomFrame fixes what glReadPixels returns, so
 * the exported image's orientation can be checked.
 */
package texture.render

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.GLES20
import android.view.Surface
import egl.ShareContextHolder
import host.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class TextureRenderPluginTest {
    /** An encoder with an input surface, as a device's video/avc encoder has; it records what is freed. */
    @Implements(MediaCodec::class)
    class SurfaceEncoder : ShadowMediaCodec() {
        /**
         * Kept per shadow instance, not shared, so a test reads it through Shadow.extract on the
         * codec it cares about.
         */
        val freed = mutableListOf<String>()

        /**
         * Built on SurfaceTexture(0).
         */
        @Implementation
        protected fun createInputSurface(): Surface = object : Surface(SurfaceTexture(0)) {
            // Overridden so that freeing the surface is only recorded.
            override fun release() { freed.add("surface") }
        }

        @Implementation
        protected fun release() { freed.add("encoder") }
    }

    /** glReadPixels reads a frame whose bottom row (GL's first) is green and the rows above it black. */
    @Implements(GLES20::class)
    class GreenBottomFrame : ShadowGLES20() {
        companion object {
            @JvmStatic @Implementation
            fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
                // Each pixel is four RGBA bytes, with -1 standing for 255. put advances the
                // buffer, so the first width pixels, GL's bottom row, are green and every later
                // pixel is black.
                for (i in 0 until width * height) (pixels as ByteBuffer).put(if (i < width) byteArrayOf(0, -1, 0, -1) else byteArrayOf(0, 0, 0, -1))
            }
        }
    }

    private val engine = Engine()
    private val dir = engine.context.cacheDir
    private val clip = File(dir, "clip.mp4").path

    /**
     * Arguments are copied into a mutable HashMap and sent with waitMs 0.
     */
    private fun call(method: String, arguments: Map<String, Any?>, timeoutMs: Long = 10000) =
        engine.call("texture_render", method, HashMap(arguments), 0, timeoutMs)

    private fun create(): Long {
        val options = hashMapOf<String, Any>("width" to 360, "height" to 640, "dpr" to 2.0)
        return call("create", mapOf("options" to options, "renderToVideo" to false)).value as Long
    }

    private fun png(name: String) = File("examples/$name").absolutePath

    @Test
    fun createUpdatePlayPauseAndDispose() {
        // Each Engine numbers textures from 0, one more per create.
        assertEquals(0L, create())
        assertEquals(1L, create())
        val render = engine.textureRender.renders[1L]!!
        assertNotNull(ShareContextHolder.get("shareContext"))
        // getEglIds answers a list of three ids for the render.
        assertEquals(3, (call("getEglIds", mapOf("textureId" to 1)).value as List<*>).size)
        call("updateOptions", mapOf("textureId" to 1, "options" to mapOf("width" to 100, "height" to 50)))
        assertEquals(100, render.width)
        call("play", mapOf("textureId" to 1))
        assertEquals("playing", render.status)
        call("pause", mapOf("textureId" to 1))
        assertEquals("pause", render.status)
        call("dispose", mapOf("textureId" to 1))
        assertNull(engine.textureRender.renders[1L])
        // Dispose ends the render's audio play thread, and join waits up to 2 s for it.
        render.audioPlayThread.join(2000)
        assertFalse(render.audioPlayThread.isAlive)
        assertNull(ShareContextHolder.get("shareContext"))
        // A method the plugin does not know gets notImplemented, not an error.
        assertEquals("notImplemented", call("noSuchMethod", mapOf()).kind)
    }

    @Test
    fun videoAndAssetInfoComeFromMetadata() {
        engine.addMedia(clip, null, mapOf("duration" to 2000, "width" to 640, "height" to 360, "frame_count" to 50, "rotation" to 90))
        val upright = File(dir, "upright.mp4").path
        engine.addMedia(upright, null, mapOf("duration" to 4000, "width" to 640, "height" to 360, "frame_count" to 100, "rotation" to 0))
        // Rotation 90 turns 640×360 into 360×640. fps is frame_count over seconds, 50 / 2.0 = 25.
        // Milliseconds come back as seconds.
        val rotated = mapOf("duration" to 2.0, "width" to 360.0, "height" to 640.0, "fps" to 25)
        assertEquals(rotated, call("getVideoInfo", mapOf("filePath" to clip)).value)
        // Rotation 0 keeps the size, and 100 frames over 4 s is again 25 fps.
        assertEquals(mapOf("duration" to 4.0, "width" to 640.0, "height" to 360.0, "fps" to 25), call("getVideoInfo", mapOf("filePath" to upright)).value)
        create()
        // getAssetInfo, keyed by file_path and a texture id, answers the same as getVideoInfo.
        assertEquals(rotated, call("getAssetInfo", mapOf("textureId" to 0, "file_path" to clip)).value)
    }

    @Test
    fun renderFrameLoadsTheTexturesOfEachNodeType() {
        engine.addMedia(clip, null, mapOf("duration" to 2000, "width" to 640, "height" to 360, "frame_count" to 50, "rotation" to 0))
        create()
        // Gives the clip two frames, at 1.0 s and 3.0 s, each read from a PNG.
        call("addVideoFrame", mapOf("textureId" to 0, "filePath" to clip, "time" to 1.0, "framePath" to png("rotated.png")))
        call("addVideoFrame", mapOf("textureId" to 0, "filePath" to clip, "time" to 3.0, "framePath" to png("red_green.png")))
        val image = hashMapOf<String, Any>("type" to "image", "file_path" to png("red_green.png"),
            "effects" to arrayListOf(hashMapOf<String, Any>("type" to "image", "file_path" to png("rotated.png"))))
        val video = hashMapOf<String, Any>("type" to "video", "file_path" to clip, "frame" to 30, "fps" to 25)
        val frames = hashMapOf<String, Any>("type" to "image", "file_path" to "x", "frames_texture" to true,
            "frames_path" to File("examples/frames").absolutePath, "frame" to 1)
        val audio = hashMapOf<String, Any>("type" to "audio", "file_path" to clip)
        val frameData = hashMapOf<String, Any>("type" to "frameData")
        val node = hashMapOf<String, Any>("type" to "project", "nodes" to arrayListOf(image, video, frames, audio, frameData))
        call("updateOptions", mapOf("textureId" to 0, "options" to mapOf("width" to 360, "height" to 640, "node" to node)))
        // The draw throws here (the nodes lack layout keys) and the caller gets the error; processNode has
        // loaded every texture first.
        assertEquals("error", call("renderFrame", mapOf("textureId" to 0, "time" to 1.2, "frame" to 30, "mute" to false), 1500).kind)
        // Texture names are written back into the node maps. Image, video, frames and the image's
        // effect each get a distinct non-zero name, while audio gets 0 and frameData gets none.
        val loaded = listOf(image, video, frames, (image["effects"] as List<*>)[0] as Map<*, *>).map { it["texture"] as Int }
        assertTrue(loaded.all { it != 0 })
        assertEquals(4, loaded.toSet().size)
        assertEquals(0, audio["texture"])
        assertNull(frameData["texture"])
        // renderFrame writes its time into the project node.
        assertEquals(1.2, node["time"])
    }

    @Test
    fun videoOutputKeepsOneTextureOfTheFrameAtOrBeforeATime() {
        engine.addMedia(clip, null, mapOf("duration" to 2000, "width" to 640, "height" to 360, "frame_count" to 50, "rotation" to 0))
        val output = VideoOutput(clip, 360, 640, false)
        assertEquals(2.0, output.getDuration(), 0.0)
        output.addFrame(0.5, png("red_green.png"))
        output.addFrame(1.0, png("rotated.png"))
        // getFrameAt returns the texture of the latest frame at or before the time. 0.4 comes
        // before the first frame at 0.5, so it gives null; 0.9 still falls on 0.5; 1.5 and 2.0
        // fall on 1.0.
        assertNull(output.getFrameAt(0.4))
        val first = output.getFrameAt(0.5)!!
        // getFrame with the clip path answers the same as getFrameAt.
        assertEquals(first, output.getFrame(clip, 0.9))
        val second = output.getFrameAt(1.5)!!
        assertNotEquals(first, second)
        assertEquals(second, output.getFrameAt(2.0))
        output.release()
        // release frees the kept texture, so the same time no longer yields that texture.
        assertNotEquals(second, output.getFrameAt(2.0))
    }

    @Test
    fun exportMergesVideoWithAudio() {
        create()
        val render = engine.textureRender.renders[0L]!!
        val video = File(dir, "output.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path
        val format = MediaFormat.createVideoFormat("video/avc", 360, 640)
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000)
        // The extractor serves a one-second video/avc track for the 3-byte file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format, byteArrayOf(1, 2, 3))
        val result = File(dir, "result.mp4").path
        // With no audio path, the result carries only the video's bytes.
        VideoMixer(render.handler).mergeVideoAndAudios(result, video, null, 1_000_000)
        // Runs what the render's handler posted, including the done event, before the event is
        // read.
        engine.idle(0)
        assertEquals(result, engine.event("videoWithAudioDone")!!.arguments.let { (it as Map<*, *>)["videoPath"] })
        assertEquals(listOf<Byte>(1, 2, 3), File(result).readBytes().toList())
    }

    @Test
    @Config(shadows = [SurfaceEncoder::class, GreenBottomFrame::class])
    fun pngExportSavesTheFrameUprightAtEvenSizeAndFreesTheEncoder() {
        // renderToVideo true gives the render a video encoder, which the SurfaceEncoder shadow
        // backs here.
        val id = call("create", mapOf("options" to hashMapOf<String, Any>("width" to 5, "height" to 3, "dpr" to 1.0), "renderToVideo" to true)).value
        val png = File(dir, "export.png").path
        call("startVideoRender", mapOf("textureId" to id, "target" to "png", "filePath" to png, "options" to mapOf("width" to 5, "height" to 3)))
        // With a png target, startRecording saves one read frame and posts exportPngDone, whose
        // path key is filepath.
        call("startRecording", mapOf("textureId" to id, "arguments" to null))
        assertEquals(png, (engine.event("exportPngDone")!!.arguments as Map<*, *>)["filepath"])
        val bitmap = BitmapFactory.decodeFile(png)
        // 5×3 comes out as 4×2, because each side is rounded down to even.
        assertEquals(listOf(4, 2), listOf(bitmap.width, bitmap.height))
        // The green row that GL reads first ends up at the bottom, y = 1, so the frame was flipped
        // upright.
        assertEquals(listOf(Color.BLACK, Color.GREEN), listOf(bitmap.getPixel(0, 0), bitmap.getPixel(0, 1)))
        // The encoder is released before its input surface.
        assertEquals(listOf("encoder", "surface"), Shadow.extract<SurfaceEncoder>(engine.textureRender.renders[id]!!.videoRender.codec).freed)
    }
}
