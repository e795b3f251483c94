/*
 * Packs a float array into a direct buffer that GL calls can read.
 */
package texture.render

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object FloatBufferUtils {
    /**
     * A direct buffer in native order, as glVertexAttribPointer reads it, positioned at 0.
     */
    fun toFloatBuffer(data: FloatArray): FloatBuffer {
        // Four bytes per float, so 12 floats take 48 bytes.
        val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(data)
        // put leaves the position at the end, and rewinding makes readers start at the first
        // float.
        buffer.position(0)
        return buffer
    }
}
