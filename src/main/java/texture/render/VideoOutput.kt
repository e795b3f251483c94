/*
 * Frames are kept in a map sorted by time. getFrameAt takes the latest frame at or before the
 * given time and loads its file through TextureLoader with nearest filtering. It holds that single
 * texture until a different frame is asked for. The info map is read on first use, and all texture
 * work needs a current GL context on the calling thread.
 */
package texture.render

import android.opengl.GLES32
import java.util.TreeMap

/**
 * A video asset whose frames are handed in as image files (addFrame) and drawn as GL textures.
 * Its info is the file's metadata, as TextureRender.getVideoInfo reads it.
 */
class VideoOutput(val filePath: String, val width: Int, val height: Int, val renderToVideo: Boolean) {
    private var info: Map<String, Any>? = null
    /**
     * Sorted by time so floorEntry works, and adding the same time again replaces its path.
     */
    private val frames = TreeMap<Double, String>()
    private var framePath: String? = null
    private var texture = 0

    fun load() {
        info = TextureRender.getVideoInfo(AppContextHolder.Instance.getContext(), filePath)
    }

    fun getInfo(): Map<String, Any> {
        if (info == null) load()
        return info!!
    }

    fun getDuration(): Double {
        // Throws if the info has no Double under "duration".
        return getInfo()["duration"] as Double
    }

    fun addFrame(time: Double, framePath: String) {
        frames[time] = framePath
    }

    // Frames come from addFrame, so there is no decoder to move or stop: getFrameAt finds the frame.
    fun seek(time: Double, status: String) {
    }

    fun pause() {
    }

    /**
     * The texture of the frame handed in nearest at or before time, or null before the first one.
     * One texture is kept, and it is reloaded only when the frame changes.
     */
    fun getFrameAt(time: Double): Int? {
        // With frames at 0.0 and 0.5, time 0.3 picks 0.0 and time 0.5 picks 0.5, while -0.1
        // returns null.
        val path = frames.floorEntry(time)?.value ?: return null
        if (path != framePath) {
            release()
            // A failed load keeps 0 with framePath set, so it is not retried until the frame
            // changes.
            texture = TextureLoader.fileToTexture(path, true)
            framePath = path
        }
        return texture
    }

    fun getFrame(filePath: String, time: Double): Int {
        // The filePath parameter is not read, and 0 stands for "no frame".
        return getFrameAt(time) ?: 0
    }

    fun release() {
        if (texture != 0) GLES32.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0
        // Clearing framePath makes the next getFrameAt load its frame again.
        framePath = null
    }
}
