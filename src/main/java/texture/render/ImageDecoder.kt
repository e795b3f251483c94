/*
 * Decodes an image file on its own background thread into packed RGBA bytes and answers a Flutter
 * method call with them. decodeImage runs decodeImageThread on the decode thread's looper through
 * a coroutine dispatcher. That work applies the EXIF rotation and a vertical flip, unpacks the
 * pixels with getPixels, and then switches to the main thread to reply. dispose stops the thread.
 */
package texture.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Handler
import android.os.HandlerThread
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageDecoder {
    /**
     * It is started in init before its looper is read for decodeThreadHandler, because a
     * HandlerThread has no looper until it runs.
     */
    var decodeThread: HandlerThread = HandlerThread("texture_render.decodeThread")
    var decodeThreadHandler: Handler
    private val scope = MainScope()

    init {
        decodeThread.start()
        decodeThreadHandler = Handler(decodeThread.looper)
    }

    fun decodeImage(filePath: String, args: Map<String, Any>, result: MethodChannel.Result) {
        // The decode runs on the decode thread; result is answered on the main thread.
        scope.launch(decodeThreadHandler.asCoroutineDispatcher()) {
            decodeImageThread(filePath, args, result)
        }
    }

    /**
     * Answers result on the main thread, as Flutter requires. The answer is null when the file is
     * missing or undecodable, and otherwise a map with the rotated image's width, height and
     * pixels.
     */
    suspend fun decodeImageThread(filePath: String, args: Map<String, Any>, result: MethodChannel.Result) {
        var retMap = mutableMapOf<String, Any>()
        val file = File(filePath)
        if (!file.exists()) {
            println("imageToTexture  filePath is not exists ")
            println(filePath)
            withContext(Dispatchers.Main) { result.success(null) }
            return
        }
        val options = BitmapFactory.Options()
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
        if (bitmap == null) {
            println("imageToTexture  bitmap is null ")
            println(filePath)
            withContext(Dispatchers.Main) { result.success(null) }
            return
        }
        val ei = ExifInterface(filePath)
        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        var rotateDegree: Int = 0
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateDegree = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateDegree = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateDegree = 270
            else -> {}
        }

        // Flip vertically, then apply the EXIF rotation
        val matrix = Matrix()
        // preRotate puts the rotation ahead of the flip already in the matrix, so pixels are
        // rotated first and then mirrored. The flip applies even at 0 degrees, so a new bitmap is
        // always made.
        matrix.postScale(1.0f, -1.0f)
        matrix.preRotate(rotateDegree.toFloat())
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        retMap["width"]  = rotatedBitmap.width
        retMap["height"] = rotatedBitmap.height
        retMap["pixels"] = getPixels(rotatedBitmap)
        bitmap.recycle()
        rotatedBitmap.recycle()

        withContext(Dispatchers.Main) {
            result.success(retMap)
        }
    }

    fun dispose() {
        // quit stops the looper without running anything still queued, so decodes that have not
        // started are dropped.
        decodeThread.quit()
    }

    // Unpacks the bitmap's ARGB pixels into an RGBA byte array
    fun getPixels(bitmap: Bitmap): ByteArray {
        // The output is width*height*4 bytes, with rows from top to bottom. toByte keeps the low
        // eight bits, so channels above 127 turn negative: 0x80FF4020 gives R=-1, G=64, B=32,
        // A=-128.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val pixelByte = ByteArray(bitmap.width * bitmap.height * 4)
        var offset = 0
        for (pixel in pixels) {
            val r = Color.red(pixel).toByte()
            val b = Color.blue(pixel).toByte()
            val g = Color.green(pixel).toByte()
            val a = Color.alpha(pixel).toByte()

            pixelByte[offset] = r
            pixelByte[offset + 1] = g
            pixelByte[offset + 2] = b
            pixelByte[offset + 3] = a

            offset += 4
        }
        return pixelByte
    }
}
