/*
 * Turns image data into OpenGL ES 2D textures, and builds a 2D transform matrix from a map of
 * numbers. imageToTexture decodes a file, can correct its EXIF rotation and flip it, then passes
 * the bitmap to bitmapToTexture, which uploads it and recycles it. pixelsToTexture uploads a raw
 * RGBA byte array the same way. The texture calls need a current GL context on the calling thread,
 * and they leave the new texture bound.
 */
package texture.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.opengl.GLES30.*
import android.opengl.GLUtils.texImage2D
import java.io.File
import java.nio.ByteBuffer

class Helper {

    companion object {
        /**
         * Returns the new texture name and recycles the bitmap after the upload, so the caller
         * must not use the bitmap again. Mipmap generation follows the same flag as the trilinear
         * min filter. A mipmapped min filter with no generated levels would leave the texture
         * incomplete.
         */
        fun bitmapToTexture(bitmap: Bitmap, tranform:Boolean = true, mipmap : Boolean = true): Int {
            val textureId = IntArray(1)
            glGenTextures(1, textureId, 0)

            var retTextureId = textureId[0]
            glBindTexture(GL_TEXTURE_2D, retTextureId)

            if (mipmap) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
            } else {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            }
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

            texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)

            if (mipmap) {
                glGenerateMipmap(GL_TEXTURE_2D)
            }

            bitmap.recycle()

            return retTextureId
        }

        /**
         * Each of x, y, rotate, scaleX, scaleY and scale must hold a Double, or the cast throws.
         * The first two translations cancel. A point is then rotated by -rotate degrees about the
         * origin, scaled by scaleX*scale and scaleY*scale, and moved by (x, y)*screenScale.
         * Example: with x=10, y=20, screenScale=2, rotate=90 and all scales 1, the point (1,0)
         * goes to (0,-1) and then to (20,39).
         */
        fun calc3x3Matrix(args: Map<String, Any>, screenScale: Float): Matrix {
            val tranMatrix = Matrix()
            val rotateCenterX = (args["x"] as Double).toFloat() * screenScale
            val rotateCenterY = (args["y"] as Double).toFloat()* screenScale
            tranMatrix.postTranslate(rotateCenterX, rotateCenterY)
            val rotateDegree = (args["rotate"] as Double).toFloat()
            tranMatrix.postTranslate(-rotateCenterX, -rotateCenterY)
            tranMatrix.postRotate(-rotateDegree)
            val scaleX = args["scaleX"] as Double
            val scaleY = args["scaleY"] as Double
            val scale = args["scale"] as Double
            tranMatrix.postScale((scaleX * scale).toFloat(), (scaleY * scale).toFloat())
            tranMatrix.postTranslate(rotateCenterX, rotateCenterY )

            return tranMatrix
        }

        /**
         * Returns 0, which glGenTextures never hands out, when the file is missing or cannot be
         * decoded. When transform is false, both the EXIF orientation and flip are ignored.
         */
        fun imageToTexture(filePath: String, transform:Boolean, mipmap : Boolean = true, flip: Boolean = false): Int {
            val file = File(filePath)
            if (!file.exists()) {
                println("imageToTexture  filePath is not exists ")
                println(filePath)
                return 0
            }
            val options = BitmapFactory.Options()
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            if (bitmap == null) {
                println("imageToTexture  bitmap is null ")
                println(filePath)
                return 0
            }
            if (!transform) {
                return  bitmapToTexture(bitmap, transform, mipmap)
            }
            val ei = ExifInterface(filePath)
            val orientation: Int = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            var rotateDegree = 0
            // Only the three pure rotations are honoured; mirrored or transposed EXIF orientations
            // fall through to 0 degrees.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateDegree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateDegree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateDegree = 270
                else -> {}
            }

            // preRotate followed by postScale rotates each pixel first and then mirrors it
            // vertically. A 90 or 270 degree turn swaps the sides, so a 4000x3000 photo becomes
            // 3000x4000.
            if (rotateDegree != 0 || flip) {
                // create a matrix object
                val matrix = Matrix()
                // set rotation angle
                matrix.preRotate(rotateDegree.toFloat())
                // flip mirrors the rotated image vertically
                if (flip) matrix.postScale(1f, -1f)
                // create a rotated bitmap
                val adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The source is freed here because bitmapToTexture recycles only the adjusted copy
                // it receives.
                bitmap.recycle()
                return  bitmapToTexture(adjustedBitmap, transform, mipmap)
            }
            return  bitmapToTexture(bitmap, transform, mipmap)
        }

        /**
         * pixels must hold width*height*4 bytes in row-major RGBA order, the layout that
         * ImageDecoder.getPixels produces. Mipmaps are always generated to match the trilinear min
         * filter.
         */
        fun pixelsToTexture(pixels: ByteArray, width: Int, height: Int) : Int{
            val textureId = IntArray(1)
            glGenTextures(1, textureId, 0)

            var retTextureId = textureId[0]
            glBindTexture(GL_TEXTURE_2D, retTextureId)

            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height,  0, GL_RGBA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels))
            glGenerateMipmap(GL_TEXTURE_2D)

            return retTextureId
        }
    }
}
