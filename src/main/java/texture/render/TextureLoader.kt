/*
 * Passes !nearest on to Helper. When nearest is set, it then sets both filters to GL_NEAREST on
 * the texture that Helper left bound. Every call needs a current GL context on the calling thread.
 */
package texture.render

import android.graphics.Bitmap
import android.opengl.GLES30

/**
 * Image files and bitmaps as GL textures, through Helper. nearest gives unfiltered pixels (no
 * mipmaps); flip mirrors the image vertically.
 */
object TextureLoader {
    fun uploadBitmap(bitmap: Bitmap, nearest: Boolean): Int {
        return filtered(Helper.bitmapToTexture(bitmap, true, !nearest), nearest)
    }

    /**
     * Returns 0 for a missing or undecodable file, as Helper.imageToTexture does.
     */
    fun imageToTexture(filePath: String, nearest: Boolean, flip: Boolean): Int {
        return filtered(Helper.imageToTexture(filePath, true, !nearest, flip), nearest)
    }

    fun fileToTexture(filePath: String, nearest: Boolean): Int {
        // Files loaded here are never flipped.
        return imageToTexture(filePath, nearest, false)
    }

    // Helper leaves the new texture bound, so its filters can be set here.
    private fun filtered(texture: Int, nearest: Boolean): Int {
        // 0 marks a failed upload, and it is passed back without touching GL state.
        if (texture != 0 && nearest) {
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        }
        return texture
    }
}
