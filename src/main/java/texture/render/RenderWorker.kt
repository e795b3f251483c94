/*
 * Renders a tree of layer maps with OpenGL ES 3.2 into offscreen frame buffers, then onto the
 * default frame buffer. First, setup creates the quad vertex buffers and a fixed set of frame
 * buffers. After that, render walks the layer tree through renderNode, handleLayer and drawLayer.
 * Each layer is drawn into a scratch buffer, run through its effect shaders by alternating between
 * two effect buffers, and composited into its parent's buffer. Blend and effect layers rewrite
 * what their parent already holds. The shared buffers, the transformed flag and the attribute slot
 * fields are reused across layers, so calls must run one at a time on the thread that owns the GL
 * context.
 */
package texture.render

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES32
import android.opengl.Matrix
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Holds the logical canvas size and the factor that turns it into pixels. Every GL call here
 * assumes the context is current on the calling thread. setup must run before any draw, because
 * the vertex buffers are lateinit and the frame buffer ids start out as zero.
 */
class RenderWorker(
    var width: Int,
    var height: Int,
    var screenScale: Float
) {
    /**
     * Quad pair for drawing to the default frame buffer. The corners are in triangle-strip order
     * (bottom-left, bottom-right, top-left, top-right). Texture v is 1 at the bottom, so the image
     * is flipped relative to the FBO quad.
     */
    lateinit var vertexBuffer: FloatBuffer
    lateinit var textureBuffer: FloatBuffer
    /**
     * Quad pair used by onRenderFrameData; setupVBO4FD fills it with the same values as the
     * default-frame-buffer pair.
     */
    lateinit var vertexBuffer4FD: FloatBuffer
    lateinit var textureBuffer4FD: FloatBuffer
    /**
     * Quad pair for offscreen drawing, with the same corners but v set to 0 at the bottom. A
     * texture rendered into a frame buffer is therefore sampled upright. renderTexture, the effect
     * passes and most compositing use this pair.
     */
    lateinit var vertexBuffer4FBO: FloatBuffer
    lateinit var textureBuffer4FBO: FloatBuffer
    /**
     * In render, chooses between the FXAA program and a plain copy for the final draw to the
     * default frame buffer.
     */
    var enableFXAA = false

    /**
     * Set to true by handlePass when an effect shader declares scaleMatrix, and reset by
     * handleLayer at the start of every layer. While it is true, later passes report glWidth and
     * glHeight as the Texture0 size. drawWithMatix then composites with an identity matrix instead
     * of calcMatrixNoScale.
     */
    var transformed = false

    /**
     * Attribute locations last written by drawTextureWithMatix or drawWithMatix. Both methods
     * query them again before use, so they carry no state from one draw to the next.
     */
    var _positionSlot = 0
    var _textureSlot = 0

    /**
     * Pixel size of the canvas, set once in init. The target, middle, transition and nodes buffers
     * use this size. It is also the viewport for compositing a layer into its parent.
     */
    var glWidth = 0
    var glHeight = 0

    /**
     * Twice glWidth and glHeight, set by setup. The node, path, text and effect buffers and every
     * intermediate pass buffer use this size. Under the projection used by calcMatrix, a buffer of
     * this size spans twice the logical canvas in each direction.
     */
    var bufferWidth = 0
    var bufferHeight = 0

    /**
     * Alternating pair for effect chains. handleEffects writes even-numbered effects to buffer 0
     * and odd ones to buffer 1, so an effect never samples the texture it is writing into.
     */
    var _effectFrameBuffer0  = IntArray(1)
    var _effectFrameBuffer1  = IntArray(1)
    var _effectFrameBufferTexture0 = IntArray(1)
    var _effectFrameBufferTexture1 = IntArray(1)

    /**
     * Scratch pair for blend layers. handleBlendLayer draws the layer into the first buffer and
     * the blended result into the second, then copies the result back to the parent.
     */
    var middleFrameBuffer     = IntArray(1)
    var middleFrameBufferTexture     = IntArray(1)
    var middleFrameBuffer2     = IntArray(1)
    var middleFrameBufferTexture2    = IntArray(1)

    /**
     * Scratch buffers for path, text and other single layers. Each one is reused for every layer
     * of its kind, so drawNodeLayer consumes its texture before the next such layer overwrites it.
     */
    var pathFrameBuffer    = IntArray(1)
    var pathFrameBufferTexture    = IntArray(1)

    var textFrameBuffer    = IntArray(1)
    var textFrameBufferTexture    = IntArray(1)

    var nodeFrameBuffer    = IntArray(1)
    var nodeFrameBufferTexture    = IntArray(1)

    var nodesFrameBuffer    = IntArray(1)
    var nodesFrameBufferTexture    = IntArray(1)


    /**
     * Root buffer for a frame. renderFrame draws the whole tree into it, and render then copies
     * its texture to the screen.
     */
    var targetFrameBuffer    = IntArray(1)
    var targetFrameBufferTexture    = IntArray(1)

    /**
     * Scratch output where drawEffectLayer runs an effect layer's shader before drawing the result
     * back into the parent.
     */
    var targetFrameBuffer2    = IntArray(1)
    var targetFrameBufferTexture2    = IntArray(1)

    /**
     * Pair created at canvas size by setupTransitionFBO and deleted by dispose.
     */
    var _transitionFrameBuffer0 = IntArray(1)
    var _transitionFrameBufferTexture0= IntArray(1)
    var _transitionFrameBuffer1 = IntArray(1)
    var _transitionFrameBufferTexture1= IntArray(1)

    /**
     * Compiles and caches shader programs; getProgramByName and getProgramByPath delegate to it.
     */
    var openGLProgram = ShaderProgramCache()

    /**
     * Converts the logical size to pixels by truncating. For example, 360 x 640 at scale 3.0 gives
     * 1080 x 1920, and 101 x 101 at 1.5 gives 151 x 151 (151.5 truncated).
     */
    init {
        glWidth = (width * screenScale).toInt()
        glHeight = (height * screenScale).toInt()
    }

    /**
     * Draws texture as a full quad into whatever frame buffer is bound. With isFBO true it uses
     * the FBO quad, where vertex (-1,-1) samples v = 0. With isFBO false it uses the
     * default-frame-buffer quad, where the same vertex samples v = 1, which flips the image. A
     * null matrix means identity.
     */
    fun renderTexture(
        texture: Int,
        matrix: FloatArray?,
        isFBO: Boolean = true
    ) {
        val usedVertexBuffer: FloatBuffer
        val usedTextureBuffer: FloatBuffer
        if (isFBO) {
            usedVertexBuffer = vertexBuffer4FBO
            usedTextureBuffer = textureBuffer4FBO
        } else {
            usedVertexBuffer = vertexBuffer
            usedTextureBuffer = textureBuffer
        }
        drawTexture(texture, usedVertexBuffer, usedTextureBuffer, matrix)
    }

    /**
     * Runs the layer's effect chain on texture and returns the texture holding the final result.
     * That is one of the two shared effect buffers, or the input itself when there are no effects.
     * The caller must use it before another effect chain runs.
     */
    fun onRender(target: Map<String, Any>, texture: Int, effects: ArrayList<Map<String, Any>>?, diff_time: Double, scriptResult: Map<String, Any>?): Int {
        var resultTexture = texture
        resultTexture = handleEffects(resultTexture, target, effects, diff_time)
        return resultTexture
    }


    /**
     * Draws the Int stored under the texture key into the bound frame buffer, using the frame-data
     * quad and an identity matrix. A missing key makes the cast throw.
     */
    fun onRenderFrameData(layerData: Map<String, Any>) {
        val texture = layerData["texture"] as Int
        drawTexture(texture, vertexBuffer4FD, textureBuffer4FD, null)

    }

    /**
     * Normalizes a position for the layerX uniform. It subtracts half the layer width from a value
     * read from the layer (0.0 if absent) and divides by the logical width. For a value of 200,
     * layer width 100 and width 400, the result is (200 - 50) / 400 = 0.375.
     */
    fun realcx(layer: Map<String, Any>): Double {
        val x = if (layer[""] != null) layer[""] as Double else 0.0
        return (x - (layer["width"] as Double) / 2) / width
    }


    /**
     * Works like realcx for the vertical axis, using the layer height and the logical height. A
     * value of 300, layer height 100 and height 640 give 250 / 640, about 0.39.
     */
    fun realcy(layer: Map<String, Any>): Double {
        val y = if (layer[""] != null) layer[""] as Double else 0.0
        return (y - (layer["height"] as Double) / 2) / height
    }

    /**
     * Renders one frame. The tree is drawn into targetFrameBuffer first; then the default frame
     * buffer (id 0) is bound, cleared with the same background, and given the target texture. No
     * viewport is set here, so the one set last by layer drawing stays in effect. Always returns
     * true.
     */
    fun render(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?): Boolean {
        renderFrame(layerData, diff_time, scriptResult)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0)
        clearBackground(scriptResult)
        val texture = targetFrameBufferTexture[0]
        // The FXAA path draws with the FBO quad. The plain path goes through renderTexture with
        // isFBO false and its flipped v. The two paths therefore sample the target in opposite
        // vertical order.
        if (enableFXAA) {
            renderWithFXAA(texture)
        } else {
            renderTargetFrameBuffer(texture)
        }
        return true
    }

    /**
     * Binds the root buffer and clears it to the script's background color, or to transparent
     * black when scriptResult is null. It then renders the root layer with the root buffer as both
     * destination and source.
     */
    fun renderFrame(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?) {
        val targetFramebuffer = targetFrameBuffer[0]
        bindFrameBuffer(targetFramebuffer)
        clearBackground(scriptResult)
        renderNode(targetFramebuffer, targetFrameBufferTexture[0], layerData, diff_time, scriptResult)
    }


    fun renderFrameData(layerData: Map<String, Any>) {
        onRenderFrameData(layerData)
    }



    /**
     * Renders one layer, after first rendering its children. Audio layers draw nothing. When the
     * nodes list is non-empty, a new canvas-size buffer is created and every child is rendered
     * into it in list order. The layer's texture entry is then replaced with that buffer's
     * texture, the layer itself is drawn into sourceFrameBuffer, and the child buffer is deleted.
     * Nesting allocates one such buffer per level of depth while the walk descends.
     */
    fun renderNode(sourceFrameBuffer: Int, sourceTexture: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?) {
        //render layer node
        val renderType = layerData["type"] as String
        if (renderType == "audio") {
            return
        }
        // The caller's map is written in place. The texture key is overwritten below and stays
        // changed after this call, so layerData must be a map whose put works at runtime.
        val effect_target = layerData as MutableMap<String, Any>
        var childFrameBuffer: IntArray? = null
        var childTexture: IntArray? = null
        if (layerData["nodes"] != null) {
            val nodes = layerData["nodes"] as ArrayList<Map<String, Any>>
            if (nodes.size >= 1) {
                // render the child nodes into their own frame buffer first
                val eft = createEffectFrameBuffer()
                childFrameBuffer = eft["frameBuffer"] as IntArray
                childTexture = eft["texture"] as IntArray
                for (_node in nodes) {
                    renderNode(childFrameBuffer[0], childTexture[0], _node, diff_time, scriptResult)
                }
                // From here on, the layer is drawn from its children's combined picture instead of
                // the texture it carried in.
                effect_target["texture"] = childTexture[0]
            }
        }
        drawNode(sourceFrameBuffer, sourceTexture, effect_target, diff_time, scriptResult)

        // Deleting only after drawNode matters, because the child texture is sampled while the
        // layer itself is composited.
        if (childFrameBuffer != null && childTexture != null) {
            GLES32.glDeleteFramebuffers(1, childFrameBuffer, 0)
            GLES32.glDeleteTextures(1, childTexture, 0)
        }
    }

    /**
     * Single entry point for per-layer drawing; it hands the call straight to handleLayer.
     */
    fun drawNode(sourceFrameBuffer: Int, sourceTexture: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?) {
        handleLayer(sourceFrameBuffer, sourceTexture, layerData, diff_time, scriptResult)
    }

    /**
     * Creates all persistent GL objects. bufferWidth and bufferHeight must be set before the
     * effect, node, path and text buffers are created, since those are sized from them. Each setup
     * step leaves its own frame buffer bound, so later draws must bind explicitly before drawing.
     */
    fun setup() {
        //setup frame_buffer/texture/render_buffer
        bufferWidth = glWidth * 2
        bufferHeight = glHeight * 2
        setupEffectFrameBuffer0()
        setupEffectFrameBuffer1()

        setupVBO()
        setupVBO4FBO()
        setupVBO4FD()

        setupTransitionFBO()

        setupMiddleFBO()
        setupMiddleFBO2()

        setupTargetFBO()
        setupTargetFBO2()

        setupPathFBO()

        setupTextFBO()

        setupNodeFBO()
        setupNodesFBO()
    }

    /**
     * Node scratch buffer at the doubled size, with linear filtering. The active texture unit
     * picked here does not affect later draws, which bind the texture to their own units.
     */
    fun setupNodeFBO() {
        GLES32.glGenFramebuffers(1, nodeFrameBuffer, 0)
        GLES32.glGenTextures(1, nodeFrameBufferTexture, 0)
        val glBufferWidth = bufferWidth
        val glBufferHeight = bufferHeight
        GLES32.glActiveTexture(GLES32.GL_TEXTURE9)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, nodeFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glBufferWidth, glBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, nodeFrameBuffer[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, nodeFrameBufferTexture[0], 0)
    }

    /**
     * Built like setupNodeFBO, but at the canvas size glWidth x glHeight.
     */
    fun setupNodesFBO() {
        GLES32.glGenFramebuffers(1, nodesFrameBuffer, 0)
        GLES32.glGenTextures(1, nodesFrameBufferTexture, 0)
        val nodesBufferWidth = glWidth
        val nodesBufferHeight = glHeight
        GLES32.glActiveTexture(GLES32.GL_TEXTURE9)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, nodesFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, nodesBufferWidth, nodesBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, nodesFrameBuffer[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, nodesFrameBufferTexture[0], 0)
    }

    /**
     * Adds the bitmap to the shared image collection through MediaStore, with fileName as the
     * title and "Image of " plus the name as the description. It needs a context from
     * AppContextHolder.
     */
    fun saveBitmapTofile(bmp:Bitmap, fileName: String) {
        MediaStore.Images.Media.insertImage(AppContextHolder.Instance.getContext().contentResolver, bmp,
            fileName, "Image of $fileName")
    }

    /**
     * Canvas-size buffer that receives a blend layer on its own before it is mixed with what lies
     * beneath it.
     */
    fun setupMiddleFBO() {
        GLES32.glGenFramebuffers(1, middleFrameBuffer, 0)
        GLES32.glGenTextures(1, middleFrameBufferTexture, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE11)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, middleFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA,
            GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, middleFrameBuffer[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, middleFrameBufferTexture[0], 0)
    }

    /**
     * Reads width x height pixels, using the logical size rather than the pixel size, from the
     * lower-left corner of the bound frame buffer. It writes them as a PNG into the public Movies
     * directory and also inserts the same bitmap into MediaStore. glReadPixels delivers rows
     * bottom-first, and they are copied as they are. The PNG quality argument has no effect
     * because PNG is lossless. The stream is closed in finally even when writing fails, and the
     * exception still propagates.
     */
    fun saveFrame(frameId: String) {
        val name = "${frameId}.png"
        val frameBufferSize = width * height * 4
        val pixelBuffer = ByteBuffer.allocateDirect(frameBufferSize)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        pixelBuffer.rewind()
        GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, pixelBuffer)
        var outputStream: BufferedOutputStream? = null
        try {
            val videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            outputStream = BufferedOutputStream(FileOutputStream("$videoPath/$name"))
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Rewinding makes the copy start at the first byte. The RGBA bytes from glReadPixels
            // match the in-memory byte order of ARGB_8888, so they are copied unchanged.
            pixelBuffer.rewind()
            bitmap.copyPixelsFromBuffer(pixelBuffer)
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
            saveBitmapTofile(bitmap, name)
            bitmap.recycle()
        } finally {
            outputStream?.close()
        }
    }

    /**
     * Canvas-size buffer that receives the blended result in handleBlendLayer before it is copied
     * back to the parent.
     */
    fun setupMiddleFBO2() {
        GLES32.glGenFramebuffers(1, middleFrameBuffer2, 0)
        GLES32.glGenTextures(1, middleFrameBufferTexture2, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE12)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, middleFrameBufferTexture2[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA,
            GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, middleFrameBuffer2[0])
        GLES32.glFramebufferTexture2D(
            GLES32.GL_FRAMEBUFFER,
            GLES32.GL_COLOR_ATTACHMENT0,
            GLES32.GL_TEXTURE_2D,
            middleFrameBufferTexture2[0],
            0
        )
    }

    /**
     * Works like saveFrame, but reads the doubled buffer size, which matches a bound node, path,
     * text or effect buffer. It writes into the app's external cache directory. A missing context
     * or cache directory throws through the !! operators.
     */
    fun saveFrame2(frameId: String) {
        val name = "${frameId}.png"
        val pixelBuffer = ByteBuffer.allocateDirect(bufferWidth * bufferHeight * 4)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        pixelBuffer.rewind()
        GLES32.glReadPixels(0, 0, bufferWidth, bufferHeight, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, pixelBuffer)
        var outputStream: BufferedOutputStream? = null
        try {
            val context: Context = AppContextHolder.Instance.getContext()!!
            val path = context.externalCacheDir!!.absolutePath

            outputStream = BufferedOutputStream(FileOutputStream("$path/$name"))
            val bitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)
            pixelBuffer.rewind()
            bitmap.copyPixelsFromBuffer(pixelBuffer)
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
            saveBitmapTofile(bitmap, name)
            bitmap.recycle()
        } finally {
            outputStream?.close()
        }
    }

    /**
     * Text buffer at the doubled size, with a combined 24-bit depth and 8-bit stencil renderbuffer
     * attached. The renderbuffer id is held only in a local; the object stays alive through its
     * attachment to the frame buffer.
     */
    fun setupTextFBO() {
        GLES32.glGenFramebuffers(1, textFrameBuffer, 0)
        GLES32.glGenTextures(1, textFrameBufferTexture, 0)
        val glBufferWidth = bufferWidth
        val glBufferHeight = bufferHeight
        GLES32.glActiveTexture(GLES32.GL_TEXTURE14)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, textFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glBufferWidth, glBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, textFrameBuffer[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, textFrameBufferTexture[0], 0)

        //setup depth/stencil render buffer
        val depthRenderbuffer = IntArray(1)
        GLES32.glGenRenderbuffers(1, depthRenderbuffer, 0)
        GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, depthRenderbuffer[0])
        GLES32.glRenderbufferStorage(GLES32.GL_RENDERBUFFER, GLES32.GL_DEPTH24_STENCIL8, glBufferWidth, glBufferHeight)
        GLES32.glFramebufferRenderbuffer(GLES32.GL_FRAMEBUFFER, GLES32.GL_DEPTH_STENCIL_ATTACHMENT, GLES32.GL_RENDERBUFFER, depthRenderbuffer[0])
        GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, 0)

    }

    /**
     * Path buffer, built exactly like the text buffer, with its own depth and stencil attachment.
     */
    fun setupPathFBO() {
        GLES32.glGenFramebuffers(1, pathFrameBuffer, 0)
        GLES32.glGenTextures(1, pathFrameBufferTexture, 0)
        val glBufferWidth = bufferWidth
        val glBufferHeight = bufferHeight
        GLES32.glActiveTexture(GLES32.GL_TEXTURE14)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, pathFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glBufferWidth, glBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, pathFrameBuffer[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, pathFrameBufferTexture[0], 0)

        //setup depth/stencil render buffer
        val depthRenderbuffer = IntArray(1)
        GLES32.glGenRenderbuffers(1, depthRenderbuffer, 0)
        GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, depthRenderbuffer[0])
        GLES32.glRenderbufferStorage(GLES32.GL_RENDERBUFFER, GLES32.GL_DEPTH24_STENCIL8, glBufferWidth, glBufferHeight)
        GLES32.glFramebufferRenderbuffer(GLES32.GL_FRAMEBUFFER, GLES32.GL_DEPTH_STENCIL_ATTACHMENT, GLES32.GL_RENDERBUFFER, depthRenderbuffer[0])
        GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, 0)
    }

    /**
     * Two canvas-size transition buffers. Here the filters are set before storage is allocated,
     * which GL accepts because both are state of the bound texture object.
     */
    fun setupTransitionFBO() {
        GLES32.glGenFramebuffers(1, _transitionFrameBuffer0, 0)
        GLES32.glGenTextures(1, _transitionFrameBufferTexture0, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE12)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, _transitionFrameBufferTexture0[0])
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, _transitionFrameBuffer0[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, _transitionFrameBufferTexture0[0], 0)

        GLES32.glGenFramebuffers(1, _transitionFrameBuffer1, 0)
        GLES32.glGenTextures(1, _transitionFrameBufferTexture1, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE14)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, _transitionFrameBufferTexture1[0])
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, _transitionFrameBuffer1[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, _transitionFrameBufferTexture1[0], 0)

    }

    /**
     * Root buffer at canvas size; render reads its texture for the final draw to the screen.
     */
    fun setupTargetFBO() {
        GLES32.glGenFramebuffers(1, targetFrameBuffer, 0)
        GLES32.glGenTextures(1, targetFrameBufferTexture, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, targetFrameBufferTexture[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA,
            GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, targetFrameBuffer[0])
        GLES32.glFramebufferTexture2D(
            GLES32.GL_FRAMEBUFFER,
            GLES32.GL_COLOR_ATTACHMENT0,
            GLES32.GL_TEXTURE_2D,
            targetFrameBufferTexture[0],
            0
        )
    }

    /**
     * Second canvas-size target, used by drawEffectLayer as a scratch output.
     */
    fun setupTargetFBO2() {
        GLES32.glGenFramebuffers(1, targetFrameBuffer2, 0)
        GLES32.glGenTextures(1, targetFrameBufferTexture2, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE11)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, targetFrameBufferTexture2[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA,
            GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, targetFrameBuffer2[0])
        GLES32.glFramebufferTexture2D(
            GLES32.GL_FRAMEBUFFER,
            GLES32.GL_COLOR_ATTACHMENT0,
            GLES32.GL_TEXTURE_2D,
            targetFrameBufferTexture2[0],
            0
        )
    }

    /**
     * First effect buffer of the alternating pair, at the doubled size. Clamp-to-border with a
     * transparent border color makes samples outside [0, 1] return transparent black instead of
     * repeating the edge pixels.
     */
    fun setupEffectFrameBuffer0() {
        val glBufferWidth = bufferWidth
        val glBufferHeight = bufferHeight
        GLES32.glGenFramebuffers(1, _effectFrameBuffer0, 0)
        GLES32.glGenTextures(1, _effectFrameBufferTexture0, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, _effectFrameBufferTexture0[0])
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glBufferWidth, glBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_BORDER)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_BORDER)
        GLES32.glTexParameterfv(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_BORDER_COLOR, FloatBufferUtils.toFloatBuffer(floatArrayOf(0f, 0f, 0f, 0f)))
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, _effectFrameBuffer0[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, _effectFrameBufferTexture0[0], 0)

    }

    /**
     * Copies the root texture to the bound default frame buffer, using the flipped quad and no
     * transform.
     */
    fun renderTargetFrameBuffer(texture: Int) {
        renderTexture(texture, null, false)
    }

    /**
     * Second effect buffer, built identically to the first, so alternating between them keeps size
     * and sampling the same.
     */
    fun setupEffectFrameBuffer1() {
        val glBufferWidth = bufferWidth
        val glBufferHeight = bufferHeight
        // 帧缓冲
        GLES32.glGenFramebuffers(1, _effectFrameBuffer1, 0)
        // 纹理
        GLES32.glGenTextures(1, _effectFrameBufferTexture1, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, _effectFrameBufferTexture1[0])
        // 清空该纹理
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glBufferWidth, glBufferHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_BORDER)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_BORDER)
        GLES32.glTexParameterfv(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_BORDER_COLOR, FloatBufferUtils.toFloatBuffer(floatArrayOf(0f, 0f, 0f, 0f)))
        // config framebuffer
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, _effectFrameBuffer1[0])
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0, GLES32.GL_TEXTURE_2D, _effectFrameBufferTexture1[0], 0)

    }



    /**
     * Returns a compiled program looked up by name in the shared cache.
     */
    fun getProgramByName(name: String): Int {
        return openGLProgram.getProgramByName(name)
    }

    /**
     * Returns a program from the shared cache for a pair of vertex and fragment shader paths.
     */
    fun getProgramByPath(vsh_path: String, fsh_path: String): Int {
        return openGLProgram.getProgramByPath(vsh_path, fsh_path)
    }

    /**
     * Default-frame-buffer quad. The positions cover the full clip square in triangle-strip order;
     * texture v is 1 at the bottom edge and 0 at the top.
     */
    fun setupVBO() {
        val vertices = floatArrayOf(
            // Order of coordinates: X, Y, Z
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
        )
        vertexBuffer = FloatBufferUtils.toFloatBuffer(vertices)

        val textureVertices = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
        textureBuffer = FloatBufferUtils.toFloatBuffer(textureVertices)
    }


    /**
     * Frame-data quad with the same values as setupVBO, kept as separate buffers for
     * onRenderFrameData.
     */
    fun setupVBO4FD() {
        val vertices = floatArrayOf(
            // Order of coordinates: X, Y, Z
            -1.0f, -1.0f, 0f,
            1.0f, -1.0f, 0f,
            -1.0f, 1.0f, 0f,
            1.0f, 1.0f, 0f
        )
        vertexBuffer4FD = FloatBufferUtils.toFloatBuffer(vertices)

        val textureVertices = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
        textureBuffer4FD = FloatBufferUtils.toFloatBuffer(textureVertices)
    }

    /**
     * FBO quad with the same positions, but v is 0 at the bottom. This matches GL's bottom-left
     * texture origin, so images sampled from frame buffers stay upright.
     */
    fun setupVBO4FBO() {
        val vertices = floatArrayOf(
            // Order of coordinates: X, Y, Z
            -1.0f, -1.0f, 0f,
            1.0f, -1.0f, 0f,
            -1.0f, 1.0f, 0f,
            1.0f, 1.0f, 0f

        )
        vertexBuffer4FBO = FloatBufferUtils.toFloatBuffer(vertices)

        val textureVertices = floatArrayOf(
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
        )
        textureBuffer4FBO = FloatBufferUtils.toFloatBuffer(textureVertices)
    }

    /**
     * Binds a frame buffer id as both the draw and the read target; id 0 is the default frame
     * buffer.
     */
    fun bindFrameBuffer(frameBuffer: Int) {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, frameBuffer)
    }


    /**
     * Builds the transform that drawEffectLayer uses to place an effect result. The projection
     * spans plus and minus half the logical size, and the quad is scaled by half the size times
     * scale. At scale 1.0 the quad exactly fills the viewport; at scale 0.5 it covers the middle
     * half in each axis. The quad is then rotated by rotate degrees about its center and
     * translated by two values read from the map, giving projection x translate x rotate x scale.
     */
    fun calcEffectMatrix(layer: Map<String, Any>): FloatArray {
        var projection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        val viewWidthHalf = (width / 2.0).toFloat()
        val viewHeightHalf = (height / 2.0).toFloat()
        Matrix.orthoM(projection, 0, -viewWidthHalf, viewWidthHalf, -viewHeightHalf, viewHeightHalf, -10f, 10f)
        var m1 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        val texScale = if (layer["scale"] != null) (layer["scale"] as Double).toFloat() else 1.0f
        Matrix.scaleM(m1, 0, (width * texScale / 2.0).toFloat(), (texScale * height / 2.0).toFloat(), 1f)

        var m2 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        //rotation
        val angle = if (layer["rotate"] != null) (layer["rotate"] as Double).toFloat() else 0f
        Matrix.rotateM(m2, 0, angle, 0f, 0f, 1f)

        var m3 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        val textureScreenX = if (layer[""] != null) (layer[""] as Double).toFloat() else 0f
        val textureScreenY = if (layer[""] != null) (layer[""] as Double).toFloat() else 0f
        Matrix.translateM(m3, 0, textureScreenX, textureScreenY, 0f)

        var mx = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        Matrix.multiplyMM(mx, 0, m3, 0, m2, 0)
        Matrix.multiplyMM(mx, 0, mx, 0, m1, 0)
        Matrix.multiplyMM(mx, 0, projection, 0, mx, 0)
        return mx
    }


    /**
     * Transform for group and project layers drawn into a node buffer. The projection covers
     * bufferWidth / screenScale, about twice the logical width, so a doubled buffer holds the
     * canvas in its middle with a margin on every side. A project layer takes the full logical
     * size and stays at the origin. Other layers use their own size and are moved by a position
     * read from the map minus half the canvas. Rotation, in degrees, happens about a pivot offset
     * from the center by the anchor.
     */
    fun calcGroupMatrix(layer: Map<String, Any>): FloatArray {
        var projection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        var layerViewWidth = bufferWidth / screenScale
        var layerViewHeight = bufferHeight / screenScale
        val viewWidthHalf = (layerViewWidth / 2).toFloat()
        val viewHeightHalf = (layerViewHeight / 2).toFloat()
        Matrix.orthoM(projection, 0, -viewWidthHalf, viewWidthHalf, -viewHeightHalf, viewHeightHalf, -10f, 10f)


        var m1 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        var layerWidth: Double
        var layerHeight: Double
        if ((layer["type"] as String) == "project") {
            layerWidth = width.toDouble()
            layerHeight = height.toDouble()
        } else {
            layerWidth = (layer["width"] as Double)
            layerHeight = (layer["height"] as Double)
        }
        Matrix.scaleM(
            m1,
            0,
            (layerWidth / 2).toFloat(),
            (layerHeight / 2).toFloat(),
            1f
        )

        var m2 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        // Anchors default to the center. anchorY is read only when anchorX is present, and in that
        // case it must be present too.
        var anchorX = 0.5
        var anchorY = 0.5
        if (layer["anchorX"] != null) {
            anchorX = layer["anchorX"] as Double
            anchorY = layer["anchorY"] as Double
        }
        // Pivot offset in scaled units: half the layer size times the anchor's distance from 0.5,
        // with y negated. Layer width 200 and anchorX 1.0 give dx = 100 * 0.5 = 50; anchorY 0.0
        // gives dy = 0.5 times half the height.
        val dx = ((anchorX - 0.5) * (layerWidth / 2).toFloat())
        val dy = (-(anchorY - 0.5) * (layerHeight / 2).toFloat())
        val angle = if (layer["rotate"] != null) layer["rotate"] as Double else 0.0


        // Translating, rotating, then translating back rotates the quad about the pivot instead of
        // its own center.
        Matrix.translateM(m2, 0, dx.toFloat(), dy.toFloat(), 0f)
        Matrix.rotateM(m2, 0, angle.toFloat(), 0f, 0f, 1f)
        Matrix.translateM(m2, 0, (-dx).toFloat(), (-dy).toFloat(), 0f)

        var layerX = if (layer[""] != null) layer[""] as Double else 0.0
        var layerY = if (layer[""] != null) layer[""] as Double else 0.0
        if ((layer["type"] as String) != "project") {
            layerX -= width / 2.0
            layerY -= height / 2.0
        } else {
            layerX = 0.0
            layerY = 0.0
        }
        var m3 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        Matrix.translateM(m3, 0, layerX.toFloat(), layerY.toFloat(), 0f)



        var tmpMatrix1X = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        // The matrices combine right to left: the unit quad is scaled to the layer size, rotated
        // about the pivot, moved into place and then projected.
        Matrix.multiplyMM(tmpMatrix1X, 0, m3, 0, m2, 0)
        Matrix.multiplyMM(tmpMatrix1X, 0, tmpMatrix1X, 0, m1, 0)
        Matrix.multiplyMM(tmpMatrix1X, 0, projection, 0, tmpMatrix1X, 0)
        return tmpMatrix1X
    }



    /**
     * Transform for ordinary layers drawn into a node buffer. width, height, anchorX, anchorY,
     * rotate and the two position entries must all be Doubles in the map, or a cast fails.
     * translateX and translateY are optional fractions of the layer size; for a layer 100 wide,
     * translateX 0.5 moves it 50 units to the right.
     */
    fun calcMatrix(layer: Map<String, Any>): FloatArray {
        var projection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        // With width 360 and screenScale 3, bufferWidth is 2160, so this span is 720 units and the
        // projection runs from -360 to 360. That gives three buffer pixels per logical unit,
        // matching screenScale.
        var layerViewWidth = bufferWidth / screenScale
        var layerViewHeight = bufferHeight / screenScale
        val viewWidthHalf = (layerViewWidth / 2).toFloat()
        val viewHeightHalf = (layerViewHeight / 2).toFloat()
        Matrix.orthoM(projection, 0, -viewWidthHalf, viewWidthHalf, -viewHeightHalf, viewHeightHalf, -10f, 10f)

        var tmpMatrix = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        val layerWidth = layer["width"] as Double
        val layerHeight = layer["height"] as Double

        Matrix.scaleM(
            tmpMatrix,
            0,
            (layerWidth / 2).toFloat(),
            (layerHeight / 2).toFloat(),
            1f
        )
        var anchorX = layer["anchorX"] as Double
        var anchorY = layer["anchorY"] as Double

        var tmpMatrix1 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        val dx = ((layerWidth / 2).toFloat() * (anchorX - 0.5))
        val dy = ((-(anchorY - 0.5)) * (layerHeight / 2).toFloat())
        Matrix.translateM(tmpMatrix1, 0, dx.toFloat(), dy.toFloat(), 0f)
        Matrix.rotateM(
            tmpMatrix1,
            0,
            (layer["rotate"] as Double).toFloat(),
            0f,
            0f,
            1f
        )
        Matrix.translateM(tmpMatrix1, 0, (-dx).toFloat(), (-dy).toFloat(), 0f)

        var left = (layer[""] as Double).toFloat()
        val top = (layer[""] as Double).toFloat()
        val translateX = if (layer["translateX"] != null) (layer["translateX"] as Double) else 0.0
        val translateY = if (layer["translateY"] != null) (layer["translateY"] as Double) else 0.0
        left += (translateX * layerWidth).toFloat()
        val vertical = top + (translateY * layerHeight).toFloat()

        // Subtracting half the canvas places a position of width / 2 at x = 0, the center of the
        // projection.
        val screenX = left - width / 2.0
        val screenY = vertical - height / 2.0

        var tmpMatrix1X = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        Matrix.translateM(tmpMatrix1X, 0, screenX.toFloat(), screenY.toFloat(), 0f)

        var m = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        // The order matters: m = projection x translate x (pivot rotation) x scale, so scaling
        // happens first, in the layer's own frame.
        Matrix.multiplyMM(m, 0, tmpMatrix1X, 0, tmpMatrix1, 0)
        Matrix.multiplyMM(m, 0, m, 0, tmpMatrix, 0)
        Matrix.multiplyMM(m, 0, projection, 0, m, 0)
        return m
    }

    /**
     * Transform for compositing a doubled-size buffer back into a canvas-size viewport. The
     * projection spans about plus and minus the logical size, and the quad is scaled by the full
     * span, so its corners reach clip coordinates of ±2. With glWidth 1080 and bufferWidth 2160,
     * the texture's 2160 pixels spread over 4 clip units and the 1080-pixel viewport over 2. The
     * middle half of the buffer therefore lands pixel for pixel on the canvas. The two middle
     * matrices stay identity.
     */
    fun calcMatrixNoScale(layer: Map<String, Any>): FloatArray {
        var projection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        var layerViewWidth = bufferWidth / screenScale
        var layerViewHeight = bufferHeight / screenScale
        val viewWidthHalf = (layerViewWidth / 2).toFloat()
        val viewHeightHalf = (layerViewHeight / 2).toFloat()
        Matrix.orthoM(projection, 0, -viewWidthHalf, viewWidthHalf, -viewHeightHalf, viewHeightHalf, -10f, 10f)

        var tmpMatrix = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        val layerWidth = bufferWidth / screenScale
        val layerHeight = bufferHeight / screenScale
        Matrix.scaleM(tmpMatrix, 0, layerWidth.toFloat(), layerHeight.toFloat(), 1f)

        var tmpMatrix1 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        var tmpMatrix1X = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        var m = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        Matrix.multiplyMM(m, 0, tmpMatrix1X, 0, tmpMatrix1, 0)
        Matrix.multiplyMM(m, 0, m, 0, tmpMatrix, 0)
        Matrix.multiplyMM(m, 0, projection, 0, m, 0)
        return m
    }

    /**
     * Works like calcMatrix, but with rotation fixed at 0, so the pivot translations cancel and
     * the result is projection x translate x scale. handlePass sends it as scaleMatrix. The map
     * passed in must hold width, height, anchorX, anchorY and the position entries as Doubles.
     */
    fun calcScaleMatrix(layer: Map<String, Any>): FloatArray {
        var projection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        var layerViewWidth = bufferWidth / screenScale
        var layerViewHeight = bufferHeight / screenScale
        val viewWidthHalf = (layerViewWidth / 2).toFloat()
        val viewHeightHalf = (layerViewHeight / 2).toFloat()
        Matrix.orthoM(projection, 0, -viewWidthHalf, viewWidthHalf, -viewHeightHalf, viewHeightHalf, -10f, 10f)

        var tmpMatrix = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        val layerWidth = layer["width"] as Double
        val layerHeight = layer["height"] as Double
        Matrix.scaleM(tmpMatrix, 0, (layerWidth / 2).toFloat(), (layerHeight / 2).toFloat(), 1f)

        var anchorX = layer["anchorX"] as Double
        var anchorY = layer["anchorY"] as Double

        var tmpMatrix1 = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        val dx = ((layerWidth / 2).toFloat() * (anchorX - 0.5))
        val dy = ((-(anchorY - 0.5)) * (layerHeight / 2).toFloat())
        Matrix.translateM(tmpMatrix1, 0, dx.toFloat(), dy.toFloat(), 0f)
        Matrix.rotateM(tmpMatrix1, 0, 0f, 0f, 0f, 1f)
        Matrix.translateM(tmpMatrix1, 0, (-dx).toFloat(), (-dy).toFloat(), 0f)

        var left = (layer[""] as Double).toFloat()
        val top = (layer[""] as Double).toFloat()
        val translateX = if (layer["translateX"] != null) (layer["translateX"] as Double) else 0.0
        val translateY = if (layer["translateY"] != null) (layer["translateY"] as Double) else 0.0
        left += (translateX * layerWidth).toFloat()
        val vertical = top + (translateY * layerHeight).toFloat()

        val screenX = left - width / 2.0
        val screenY = vertical - height / 2.0


        var tmpMatrix1X = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        Matrix.translateM(tmpMatrix1X, 0, screenX.toFloat(), screenY.toFloat(), 0f)

        var m = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )

        Matrix.multiplyMM(m, 0, tmpMatrix1X, 0, tmpMatrix1, 0)
        Matrix.multiplyMM(m, 0, m, 0, tmpMatrix, 0)
        Matrix.multiplyMM(m, 0, projection, 0, m, 0)
        return m
    }

    /**
     * Checks to see if a GLES32 error has been raised.
     */
    fun checkGlError(op: String) {
        val error = GLES32.glGetError()
        if (error != GLES32.GL_NO_ERROR) {
            val msg = op + ": glError " + error
            Log.e("ES20_ERROR", msg)
            throw RuntimeException(msg)
        }
    }

    /**
     * With a script result, clears color and depth to its backgroundColor at full opacity.
     * backgroundColor is a list of three numbers from 0 to 255; for example, [51, 102, 153] gives
     * (0.2, 0.4, 0.6, 1.0). Without a script result, clears to transparent black. A non-null
     * scriptResult with no backgroundColor throws on the cast. The stencil buffer is not cleared.
     */
    fun clearBackground(scriptResult: Map<String, Any>?) {
        // clear canvas
        if (scriptResult != null) {
            val backgroundColor = scriptResult["backgroundColor"] as ArrayList<Any>
            GLES32.glClearColor(
                (backgroundColor[0] as Number).toDouble().div(255f).toFloat(),
                ((backgroundColor[1] as Number).toDouble().div(255f)).toFloat(),
                ((backgroundColor[2] as Number).toDouble().div(255f)).toFloat(),
                1.0f
            )
            GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT or GLES32.GL_DEPTH_BUFFER_BIT)
        } else {
            GLES32.glClearColor(
                0f,
                0f,
                0f,
                0.0f
            )
            GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT or GLES32.GL_DEPTH_BUFFER_BIT)
        }


    }

    fun convertToBuffer(data: FloatArray) {
        val buffer = FloatBuffer.allocate(data.size * 4)
        buffer.put(data)
        buffer.position(0)
    }

    /**
     * Reads the logical-size region of the bound frame buffer into a new bitmap, which the caller
     * owns and should recycle. Rows arrive bottom-first, as in saveFrame.
     */
    fun currentFrameToBitmap(): Bitmap {
        val buf = ByteBuffer.allocate(width * height * 4)
        GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, buf)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buf)
        return bitmap
    }

    /**
     * Sets the standard alpha-over blend factors; they take effect only while GL_BLEND is enabled.
     */
    fun defaultBlend() {
        GLES32.glBlendFunc(GLES32.GL_SRC_ALPHA, GLES32.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Deletes the transition, effect, middle and target buffers and their textures; the context
     * that created them must be current.
     */
    fun dispose() {
        GLES32.glDeleteFramebuffers(1, _transitionFrameBuffer0, 0)
        GLES32.glDeleteTextures(1, _transitionFrameBufferTexture0, 0)
        GLES32.glDeleteFramebuffers(1, _transitionFrameBuffer1, 0)
        GLES32.glDeleteTextures(1, _transitionFrameBufferTexture1, 0)

        GLES32.glDeleteFramebuffers(1, _effectFrameBuffer0, 0)
        GLES32.glDeleteTextures(1, _effectFrameBufferTexture0, 0)
        GLES32.glDeleteFramebuffers(1, _effectFrameBuffer1, 0)
        GLES32.glDeleteTextures(1, _effectFrameBufferTexture1, 0)

        GLES32.glDeleteFramebuffers(1, middleFrameBuffer, 0)
        GLES32.glDeleteTextures(1, middleFrameBufferTexture, 0)

        GLES32.glDeleteFramebuffers(1, middleFrameBuffer2, 0)
        GLES32.glDeleteTextures(1, middleFrameBufferTexture2, 0)

        GLES32.glDeleteFramebuffers(1, targetFrameBuffer, 0)
        GLES32.glDeleteTextures(1, targetFrameBufferTexture, 0)

        GLES32.glDeleteFramebuffers(1, targetFrameBuffer2, 0)
        GLES32.glDeleteTextures(1, targetFrameBufferTexture2, 0)
    }

    /**
     * Draws an effect layer, which transforms what its parent holds so far. Every caller passes
     * the texture attached to sourceFrameBuffer as sourceTexture. That texture is first run
     * through the effect into targetFrameBuffer2, or copied there unchanged when the checked
     * entries are missing. Only then is the parent cleared and the result drawn back, placed by
     * calcEffectMatrix when a script_result entry exists. Clearing the parent before reading it
     * would lose its content.
     */
    fun drawEffectLayer(sourceFrameBuffer: Int, sourceTexture: Int, scriptResult: Map<String, Any>, diff_time: Double, layerData: Map<String, Any>?) {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, targetFrameBuffer2[0])
        clearBackground(null)
        // The size reported to the Texture0Width and Texture0Height uniforms is the canvas in
        // pixels.
        val target = mapOf(
            "width" to glWidth.toDouble(),
            "height" to glHeight.toDouble()
        )
        if ((scriptResult[""] != null) && (scriptResult["" ] != null)) {
            handleEffect(target, scriptResult, sourceTexture, targetFrameBuffer2[0], targetFrameBufferTexture2[0], diff_time)
        }else {
            renderTexture(sourceTexture, null)
        }
        bindFrameBuffer(sourceFrameBuffer)
        clearBackground(null)
        val effectMatrix = if (scriptResult["script_result"] != null) calcEffectMatrix(scriptResult["script_result"] as Map<String, Any>) else null
        renderTexture(targetFrameBufferTexture2[0], effectMatrix)

    }

    /**
     * Clears the node buffer to transparent, sets the viewport to the doubled size, and draws the
     * group's texture into it using calcGroupMatrix. Returns the node texture, which stays valid
     * until the next layer reuses the node buffer.
     */
    fun drawGroupLayerFBO(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean): Int {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, nodeFrameBuffer[0])
        clearBackground(null)
        GLES32.glViewport(0, 0, bufferWidth, bufferHeight)
        drawTextureWithMatix(layerData)
        return nodeFrameBufferTexture[0]
    }

    /**
     * Effect layers rewrite the parent; all other types draw their own content. For effect layers,
     * the layer map is passed in drawEffectLayer's scriptResult position, so passes and
     * script_result are read from the layer itself.
     */
    fun drawLayer(sourceFrameBuffer: Int, sourceTexture: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean) {
        val type = layerData["type"] as String
        if (type == "effect") {
            drawEffectLayer(sourceFrameBuffer, sourceTexture, layerData, diff_time, scriptResult)
        } else {
            drawNodeLayer(sourceFrameBuffer, layerData, diff_time, scriptResult, flipY)
        }
    }

    /**
     * Renders one content layer in three steps. It draws the layer into the scratch buffer for its
     * kind at the doubled size, then runs its effect list. Finally it binds the parent, restores
     * the canvas-size viewport and composites with drawWithMatix. Resetting the viewport matters
     * because the scratch draw changed it.
     */
    fun drawNodeLayer(sourceFrameBuffer: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean) {
        val type = layerData["type"] as String
        val texture = if (type == "path") {
            val pathTexture = drawSvgLayerFBO(layerData, diff_time, scriptResult, flipY)
            // Throws if any GL error is pending, including errors left by earlier calls.
            checkGlError(" drawSvgLayerFBO fail.... ")
            pathTexture
        } else if (type == "text") {
            drawTextLayerFBO(layerData, diff_time, scriptResult, flipY)
        } else if (type != "group" && type != "project") {
            drawNodeLayerFBO(layerData, diff_time, scriptResult, flipY)
        } else {
            drawGroupLayerFBO(layerData, diff_time, scriptResult, flipY)
        }
        // A null or empty list skips effects, and the scratch texture is composited directly.
        val effects = layerData["effects"] as ArrayList<Map<String, Any>>?
        val resultTexture = if (effects != null && effects.size != 0) onRender(layerData, texture, effects, diff_time, scriptResult) else texture
        bindFrameBuffer(sourceFrameBuffer)
        GLES32.glViewport(0, 0, glWidth, glHeight)
        drawWithMatix(layerData, resultTexture)
    }

    /**
     * Same steps as drawGroupLayerFBO; for these layer types, drawTextureWithMatix picks
     * calcMatrix.
     */
    fun drawNodeLayerFBO(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean): Int {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, nodeFrameBuffer[0])
        clearBackground(null)
        GLES32.glViewport(0, 0, bufferWidth, bufferHeight)
        drawTextureWithMatix(layerData)
        return nodeFrameBufferTexture[0]
    }

    /**
     * Binds and clears the path buffer at the doubled size and returns its texture for
     * compositing.
     */
    fun drawSvgLayerFBO(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean): Int {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, pathFrameBuffer[0])
        clearBackground(null)
        GLES32.glViewport(0, 0, bufferWidth, bufferHeight)
        return pathFrameBufferTexture[0]
    }

    /**
     * Binds and clears the text buffer at the doubled size and returns its texture for
     * compositing.
     */
    fun drawTextLayerFBO(layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, flipY: Boolean): Int {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, textFrameBuffer[0])
        clearBackground(null)
        GLES32.glViewport(0, 0, bufferWidth, bufferHeight)
        return textFrameBufferTexture[0]
    }



    /**
     * Composites a layer with a blend mode. First the layer is drawn on its own into the cleared
     * middle buffer. The blend program then combines it, as Texture0, with the parent's current
     * texture, as Texture1, into middleFrameBuffer2. Finally the parent is cleared and the blended
     * picture is copied back. The parent must be read before it is cleared, and this order ensures
     * that.
     */
    fun handleBlendLayer(sourceFrameBuffer: Int, sourceTexture: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?, blendMode: Int) {
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, middleFrameBuffer[0])
        clearBackground(null)

        drawLayer(middleFrameBuffer[0], middleFrameBufferTexture[0], layerData, diff_time, scriptResult, true)
        bindFrameBuffer(middleFrameBuffer2[0])
        clearBackground(null)
        drawWithBlend(middleFrameBufferTexture[0], sourceTexture, blendMode)
        bindFrameBuffer(sourceFrameBuffer)
        clearBackground(null)
        renderTexture(middleFrameBufferTexture2[0], null)
    }

    /**
     * Draws texture with a progress value of time / 0.6, capped at 1. Time 0.3 gives 0.5 and 0.9
     * gives 1.0; negative times pass through unchanged.
     */
    fun handleDemo(texture: Int, frameBuffer: Int, time: Double) {
        val program = getProgramByName("")
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, frameBuffer)

        GLES32.glUseProgram(program)

        val positionSlot = GLES32.glGetUniformLocation(program, "Texture0")
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        GLES32.glUniform1i(positionSlot, 10)
        val progress = (time / 0.6).toFloat()
        val aProgress = if (progress > 1) 1f else progress
        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "progress"), aProgress)

        val mPositionHandle = GLES32.glGetAttribLocation(program, "Position")
        val mTextureCoordinatesHandle = GLES32.glGetAttribLocation(program, "TextureCoords")

        GLES32.glEnableVertexAttribArray(mPositionHandle)
        GLES32.glEnableVertexAttribArray(mTextureCoordinatesHandle)

        // Prepare the coordinate data
        vertexBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(mPositionHandle, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer4FBO)

        // Prepare the texture coordinate data
        textureBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(
            mTextureCoordinatesHandle,
            2,
            GLES32.GL_FLOAT,
            false,
            0,
            textureBuffer4FBO
        )

        // Draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)

    }

    /**
     * Draws a texture through a named program into the bound frame buffer. Positions and texture
     * coordinates go directly to attribute locations 0 and 1, so the program must place Position
     * and TextureCoords there. The texture is sampled from unit 10, and a null matrix becomes
     * identity.
     */
    fun drawTexture(texture: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer, matrix: FloatArray?) {
        val shaderProgram = getProgramByName("")
        // Tell OpenGL to use this program
        GLES32.glUseProgram(shaderProgram)

        // Bind main target texture
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        val positionSlot = GLES32.glGetUniformLocation(shaderProgram, "Texture0")
        GLES32.glUniform1i(positionSlot, 10)

        // Bind main matrix
        val viewProjection = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
        val matrixSlot = GLES32.glGetUniformLocation(shaderProgram, "matrix")
        GLES32.glUniformMatrix4fv(matrixSlot, 1, false, matrix ?: viewProjection, 0)

        GLES32.glEnableVertexAttribArray(0)
        GLES32.glEnableVertexAttribArray(1)
        // Prepare the coordinate data
        vertexBuffer.position(0)
        GLES32.glVertexAttribPointer(0, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer)

        // Prepare the texture coordinate data
        textureBuffer.position(0)
        GLES32.glVertexAttribPointer(1, 2, GLES32.GL_FLOAT, false, 0, textureBuffer)

        // Draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)

    }

    /**
     * An effect without passes runs as a single pass straight into frameBuffer; an effect with
     * passes goes through handlePasses.
     */
    fun handleEffect(target: Map<String, Any>, scriptResult: Map<String, Any>, texture: Int, frameBuffer: Int, frameTexture: Int, diff_time: Double) {
        val passes = scriptResult["passes"]
        if (passes == null) {
            handlePass(target, scriptResult, texture, frameBuffer, frameTexture, diff_time, null)
        }else {
            handlePasses(target, scriptResult, texture, frameBuffer, frameTexture, diff_time)
        }
    }


    /**
     * Draws a layer's own texture into the bound scratch buffer. Sprite layers use the sprite
     * program and need frameJson plus Double texture_width and texture_height entries. These are
     * sent as the sheet size and a frame's position and size. Other layers use the transition
     * program. Opacity is fixed at 1 here because drawWithMatix applies the layer's opacity when
     * compositing. Group and project layers use calcGroupMatrix; all others use calcMatrix.
     */
    fun drawTextureWithMatix(layer: Map<String, Any>) {
        val layerType = layer["type"] as String
        val texture = layer["texture"] as Int

        val spriteProgram = if (layerType == "sprite") getProgramByName("glsl-sprite") else getProgramByName("glsl-transition")
        GLES32.glUseProgram(spriteProgram)
        if (layerType == "sprite") {
            val frame = layer["frameJson"] as Map<String, Any>
            val frameWidth = frame[""] as Double
            val frameHeight = frame[""] as Double
            val textureWidth = frame[""] as Double
            val textureHeight = frame[""] as Double

            val texture_width = layer["texture_width"] as Double
            val texture_height = layer["texture_height"] as Double

            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "TextureWidth"), texture_width.toFloat())
            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "TextureHeight"), texture_height.toFloat())
            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "FrameX"), textureWidth.toFloat())
            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "FrameY"), textureHeight.toFloat())
            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "FrameWidth"), frameWidth.toFloat())
            GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "FrameHeight"), frameHeight.toFloat())
        }

        // Bind main target texture
        GLES32.glActiveTexture(GLES32.GL_TEXTURE8)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        GLES32.glUniform1i(GLES32.glGetUniformLocation(spriteProgram, "Texture0"), 8)

        GLES32.glUniform1f(GLES32.glGetUniformLocation(spriteProgram, "opacity"), 1.0f)


        // Bind main matrix
        val matrixSlot = GLES32.glGetUniformLocation(spriteProgram, "matrix")

        val m = if ((layerType == "group") || (layerType == "project")) calcGroupMatrix(layer) else calcMatrix(layer)

        GLES32.glUniformMatrix4fv(matrixSlot, 1, false, m, 0)

        _positionSlot = GLES32.glGetAttribLocation(spriteProgram, "Position")
        _textureSlot = GLES32.glGetAttribLocation(spriteProgram, "TextureCoords")
        GLES32.glEnableVertexAttribArray(_positionSlot)
        GLES32.glEnableVertexAttribArray(_textureSlot)

        var vertexBufferData = vertexBuffer4FBO
        var textureBufferData = textureBuffer4FBO

        vertexBufferData.position(0)
        GLES32.glVertexAttribPointer(_positionSlot, 3, GLES32.GL_FLOAT, false, 0, vertexBufferData)
        textureBufferData.position(0)
        GLES32.glVertexAttribPointer(_textureSlot, 2, GLES32.GL_FLOAT, false, 0, textureBufferData)
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)

    }

    /**
     * Applies effects in list order, alternating output buffers. Effect 0 writes to buffer 0;
     * effect 1 reads buffer 0 and writes buffer 1; effect 2 reads buffer 1 and writes buffer 0,
     * and so on. With three effects, the result is buffer 0's texture. Each effect's time comes
     * from its own diff_time entry, which must be a Double.
     */
    fun handleEffects(sourceTexture: Int, target: Map<String, Any>, effects: ArrayList<Map<String, Any>>?, diff_time: Double): Int {
        var resultTexture = sourceTexture
        if (effects != null && effects.size > 0) {
            // ping-pong between the two effect frame buffers
            for (i in effects.indices) {
                val effect = effects[i]
                if (i % 2 == 0) {
                    handleEffect(target, effect, resultTexture, _effectFrameBuffer0[0], _effectFrameBufferTexture0[0], effect["diff_time"] as Double)
                    resultTexture = _effectFrameBufferTexture0[0]
                } else {
                    handleEffect(target, effect, resultTexture, _effectFrameBuffer1[0], _effectFrameBufferTexture1[0], effect["diff_time"] as Double)
                    resultTexture = _effectFrameBufferTexture1[0]
                }
            }
        }
        return resultTexture
    }

    /**
     * Combines two textures with the program chosen by name. texture0 goes on unit 13 as Texture0,
     * texture1 on unit 14 as Texture1, and the blend mode is passed as an int uniform for the
     * shader to interpret.
     */
    fun drawWithBlend(texture0: Int, texture1: Int, blend: Int) {
        val shaderProgram = getProgramByName("")
        // Tell OpenGL to use this program
        GLES32.glUseProgram(shaderProgram)

        // Bind main target texture
        GLES32.glActiveTexture(GLES32.GL_TEXTURE13)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture0)
        val positionSlot = GLES32.glGetUniformLocation(shaderProgram, "Texture0")
        GLES32.glUniform1i(positionSlot, 13)

        GLES32.glActiveTexture(GLES32.GL_TEXTURE14)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture1)
        val texture1Slot = GLES32.glGetUniformLocation(shaderProgram, "Texture1")
        GLES32.glUniform1i(texture1Slot, 14)

        GLES32.glUniform1i(GLES32.glGetUniformLocation(shaderProgram, "blend"), blend)

        val position = GLES32.glGetAttribLocation(shaderProgram, "Position") // position
        val textureCoordinates = GLES32.glGetAttribLocation(shaderProgram, "TextureCoords")
        GLES32.glEnableVertexAttribArray(position)
        GLES32.glEnableVertexAttribArray(textureCoordinates)

        // Prepare the coordinate data
        vertexBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(position, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer4FBO)

        // Prepare the texture coordinate data
        textureBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(textureCoordinates, 2, GLES32.GL_FLOAT, false, 0, textureBuffer4FBO)

        // Draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Resets transformed for each layer, then draws the layer plainly when blend is 0 or absent,
     * and through handleBlendLayer otherwise. If present, blend must be an Int; any other number
     * type fails the cast.
     */
    fun handleLayer(sourceFrameBuffer: Int, sourceTexture: Int, layerData: Map<String, Any>, diff_time: Double, scriptResult: Map<String, Any>?) {
        val blend = layerData["blend"] as Int? ?: 0
        transformed = false
        if (blend == 0) {
            drawLayer(sourceFrameBuffer, sourceTexture, layerData, diff_time, scriptResult, false)
        } else {
            handleBlendLayer(sourceFrameBuffer, sourceTexture, layerData, diff_time, scriptResult, blend)
        }
    }

    /**
     * Composites a processed layer texture into the bound parent buffer with the transition
     * program. It applies the layer's opacity (1.0 by default) and calcMatrixNoScale, or identity
     * when an effect's scaleMatrix has already placed the layer. Path and text textures use the
     * default-frame-buffer quad with its flipped v; all other types use the FBO quad.
     */
    fun drawWithMatix(layerData: Map<String, Any>, texture: Int) {
        val layerType = layerData["type"] as String
        val program = getProgramByName("glsl-transition")
        GLES32.glUseProgram(program)

        // Bind main target texture
        GLES32.glActiveTexture(GLES32.GL_TEXTURE8)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        val positionSlot = GLES32.glGetUniformLocation(program, "Texture0")
        GLES32.glUniform1i(positionSlot, 8)

        // Set opacity
        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "opacity"), if (layerData["opacity"] != null) (layerData["opacity"] as Double).toFloat() else 1.0f)


        // Set main matrix
        val matrixSlot = GLES32.glGetUniformLocation(program, "matrix")
        val m = calcMatrixNoScale(layerData)
        GLES32.glUniformMatrix4fv(
            matrixSlot, 1, false,
            if (transformed) floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            ) else m, 0
        )

        _positionSlot = GLES32.glGetAttribLocation(program, "Position")

        _textureSlot = GLES32.glGetAttribLocation(program, "TextureCoords")
        GLES32.glEnableVertexAttribArray(_positionSlot)
        GLES32.glEnableVertexAttribArray(_textureSlot)
        var vertexBufferData = vertexBuffer4FBO
        var textureBufferData = textureBuffer4FBO
        if ((layerType == "path") || (layerType == "text")) {
            vertexBufferData = vertexBuffer
            textureBufferData = textureBuffer
        }
        vertexBufferData.position(0)
        GLES32.glVertexAttribPointer(_positionSlot, 3, GLES32.GL_FLOAT, false, 0, vertexBufferData)
        textureBufferData.position(0)
        GLES32.glVertexAttribPointer(_textureSlot, 2, GLES32.GL_FLOAT, false, 0, textureBufferData)
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)
    }



    /**
     * Runs one shader pass of an effect into frameBuffer. It clears the output and builds the
     * effect's program from two paths in the map. It then lists the program's active uniforms into
     * a name-to-location map and sets only the uniforms found there, so each effect shader
     * receives just the inputs it declares. Texture0 must be declared. GL reports array uniforms
     * with a [0] suffix, so lookups match only that exact name.
     */
    fun handlePass(target: Map<String, Any>, effect: Map<String, Any>, texture: Int, frameBuffer: Int, frameTexture: Int, diff_time: Double, extendOption: Map<String, Any>?) {
        // bind frame buffer for draw target to frameTexture
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, frameBuffer)
        clearBackground(null)
        val program = getProgramByPath(effect[""] as String, effect["" ] as String)

        GLES32.glUseProgram(program)
        val a_Position = GLES32.glGetAttribLocation(program, "Position")
        val a_TextureCoords = GLES32.glGetAttribLocation(program, "TextureCoords")
        GLES32.glEnableVertexAttribArray(a_Position)
        GLES32.glEnableVertexAttribArray(a_TextureCoords)

        // read uniforms info from effect shaders.
        val params = IntArray(2)
        GLES32.glGetProgramiv(program, GLES32.GL_ACTIVE_ATTRIBUTES, params, 0)
        GLES32.glGetProgramiv(program, GLES32.GL_ACTIVE_UNIFORMS, params, 1)
        val uniformCount = params[1]
        val nameWritten = IntArray(2)

        val uniforms: MutableMap<String, Int> = LinkedHashMap()
        for (i in 0 until uniformCount) {
            val name = GLES32.glGetActiveUniform(program, i, nameWritten, 0, nameWritten, 1)
            val position = GLES32.glGetUniformLocation(program, name)
            uniforms[name] = position
        }

        // The input goes on unit 10, an optional extra effect texture on unit 11, and a previous
        // pass's target on unit 13. These units must not collide with one another.
        val uniformTexture0 = uniforms["Texture0"] as Int
        val tid = 10
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        GLES32.glUniform1i(uniformTexture0, tid)
        val uniformTexture1 = uniforms["Texture1"]
        if (uniformTexture1 != null) {
            if (effect["texture"] != null) {
                GLES32.glActiveTexture(GLES32.GL_TEXTURE11)
                GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, effect["texture"] as Int)
                GLES32.glUniform1i(uniformTexture1, tid + 1)
            }
        }

        // When an earlier pass of the same layer has set transformed, the reported size switches
        // to the canvas in pixels. The flag is set further down, so it does not affect the pass
        // that sets it.
        val uniformTexture0Width = uniforms["Texture0Width"]
        if (uniformTexture0Width != null) {
            var texture0Width = target["width"] as Double
            if (transformed) {
                texture0Width = glWidth.toDouble()
            }
            GLES32.glUniform1f(uniformTexture0Width, texture0Width.toFloat())
        }

        val uniformTexture0Height = uniforms["Texture0Height"]
        if (uniformTexture0Height != null) {
            var texture0Height = target["height"] as Double
            if (transformed) {
                texture0Height = glHeight.toDouble()
            }
            GLES32.glUniform1f(uniformTexture0Height, texture0Height.toFloat())
        }

        val uniformTexture1Width = uniforms["Texture1Width"]
        if (uniformTexture1Width != null) {
            GLES32.glUniform1f(uniformTexture1Width, (effect["width"] as Double).toFloat())
        }

        val uniformTexture1Height = uniforms["Texture1Height"]
        if (uniformTexture1Height != null) {
            GLES32.glUniform1f(uniformTexture1Height, (effect["height"] as Double).toFloat())
        }

        // Here the screen size means the doubled buffer size.
        val uniformScreenWidth = uniforms["ScreenWidth"]
        if (uniformScreenWidth != null) {
            GLES32.glUniform1f(uniformScreenWidth, bufferWidth.toFloat())
        }

        val uniformScreenHeight = uniforms["ScreenHeight"]
        if (uniformScreenHeight != null) {
            GLES32.glUniform1f(uniformScreenHeight, bufferHeight.toFloat())
        }

        val uniformTime = uniforms["time"]
        if (uniformTime != null) {
            GLES32.glUniform1f(uniformTime, diff_time.toFloat())
        }

        // duration has no default, like Texture1Width, Texture1Height and acScaleVelocity. If the
        // shader declares it, the effect or target map must hold a Double for it.
        val uniformDuration = uniforms["duration"]
        if (uniformDuration != null) {
            GLES32.glUniform1f(uniformDuration, (effect["duration"] as Double).toFloat())
        }

        val uniformAcLayerToScreen = uniforms["acLayerToScreen"]
        if (uniformAcLayerToScreen != null) {
            val m = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            )
            GLES32.glUniformMatrix4fv(uniformAcLayerToScreen, 1, false, m, 0)
        }

        // Marks the layer as already placed. Until handleLayer resets the flag, drawWithMatix
        // composites with identity and later passes report the canvas pixel size.
        val uniformScaleMatrix = uniforms["scaleMatrix"]
        if (uniformScaleMatrix != null) {
            val m = calcScaleMatrix(target)
            GLES32.glUniformMatrix4fv(uniformScaleMatrix, 1, false, m, 0)
            transformed = true

        }

        val uniformLayerAngle = uniforms["layerAngle"]
        if (uniformLayerAngle != null) {
            val layerAngle = if (target["rotate"] != null) (target["rotate"] as Double) else 0.0
            GLES32.glUniform1f(uniformLayerAngle, layerAngle.toFloat())
        }

        val uniformLayerX = uniforms["layerX"]
        if (uniformLayerX != null) {
            val layerX = if ((target[""]) != null) realcx(target) else 0.0
            GLES32.glUniform1f(uniformLayerX, layerX.toFloat())
        }

        val uniformLayerY = uniforms["layerY"]
        if (uniformLayerY != null) {
            val layerY = if ((target[""]) != null) realcy(target) else 0.0
            GLES32.glUniform1f(uniformLayerY, layerY.toFloat())
        }

        val uniformLayerW = uniforms["layerW"]
        if (uniformLayerW != null) {
            val layerWidth = (target["width"] as Double)
            GLES32.glUniform1f(uniformLayerW, (layerWidth / width).toFloat())
        }
        val uniformLayerH = uniforms["layerH"]
        if (uniformLayerH != null) {
            val layerHeight = (target["height"] as Double)
            GLES32.glUniform1f(uniformLayerH, (layerHeight / height).toFloat())
        }

        val uniformAcScaleVelocity = uniforms["acScaleVelocity"]
        if (uniformAcScaleVelocity != null) {
            val scaleVelocity = target["scaleVelocity"] as Double
            GLES32.glUniform1f(uniformAcScaleVelocity, scaleVelocity.toFloat())
        }

        val uniformAcAngularVelocity = uniforms["acAngularVelocity"]
        if (uniformAcAngularVelocity != null) {
            val rotateVelocity = if ((target["rotateVelocity"]) != null) (target["rotateVelocity"] as Double) else 0.0
            GLES32.glUniform1f(uniformAcAngularVelocity, rotateVelocity.toFloat())
        }

        val uniformAcVelocityX = uniforms["acVelocityX"]
        if (uniformAcVelocityX != null) {
            val velocityX = if ((target["velocityX"]) != null) (target["velocityX"] as Double) else 0.0
            GLES32.glUniform1f(uniformAcVelocityX, velocityX.toFloat())
        }

        val uniformAcVelocityY = uniforms["acVelocityY"]
        if (uniformAcVelocityY != null) {
            val velocityY = if ((target["velocityY"]) != null) (target["velocityY"] as Double) else 0.0
            GLES32.glUniform1f(uniformAcVelocityY, velocityY.toFloat())
        }

        // acPass gives the shader the pass index. target binds the previous pass's output on unit
        // 13, under the uniform name that pass declared.
        if (extendOption != null) {
            extendOption.forEach {
                if (it.key == "acPass") {
                    // 对uniform变量传递一个pass location
                    if (uniforms[it.key] != null) {
                        GLES32.glUniform1i(uniforms[it.key] as Int, (it.value as Int))
                    }
                } else if (it.key == "target") {
                    val value = it.value as Map<String, Any>
                    val targetName = value["name"] as String
                    val targetTexture = value["texture"] as Int
                    if (uniforms[targetName] != null) {
                        val location = uniforms[targetName] as Int
                        GLES32.glActiveTexture(GLES32.GL_TEXTURE13)
                        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, targetTexture)
                        GLES32.glUniform1i(location, 13)
                    }
                }
            }
        }
        // Both maps are required, even when empty. Every option key must also have a type entry,
        // or the cast throws before the uniform check. An unknown type throws only when the shader
        // declares that uniform.
        val keyFrameAnimationOptions = effect["keyFrameAnimationOptions"] as Map<String, Any>
        val keyFrameAnimationOptionTypes = effect["keyFrameAnimationOptionTypes"] as Map<String, Any>
        keyFrameAnimationOptions.forEach { (key, value) ->
            val optionType = keyFrameAnimationOptionTypes[key] as String
            if (uniforms[key] != null) {
                val location = uniforms[key] as Int
                when (optionType) {
                    "double" -> {
                        GLES32.glUniform1f(location, (value as Double).toFloat())
                    }

                    "color" -> {
                        // Colors are 0 to 255 channels with alpha forced to 1; for example, [255,
                        // 128, 0] becomes (1.0, about 0.502, 0.0, 1.0).
                        val param = value as List<Double>
                        val colorValue = floatArrayOf(0f, 0f, 0f, 1f)
                        colorValue[0] = param[0].toFloat() / 255
                        colorValue[1] = param[1].toFloat() / 255
                        colorValue[2] = param[2].toFloat() / 255
                        colorValue[3] = 1.0f
                        GLES32.glUniform4fv(location, 1, colorValue, 0)
                    }

                    "bool" -> {
                        // Bool options arrive as Doubles and are sent as a float uniform, the same
                        // way double options are.
                        GLES32.glUniform1f(location, (value as Double).toFloat())
                    }

                    else -> {
                        throw IllegalArgumentException("type: $optionType is not support")
                    }
                }
            }
        }

        vertexBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(a_Position, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer4FBO)

        // Prepare the texture coordinate data
        textureBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(
            a_TextureCoords,
            2,
            GLES32.GL_FLOAT,
            false,
            0,
            textureBuffer4FBO
        )

        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)
    }


    /**
     * Creates a canvas-size buffer and texture, which the caller owns and must delete; renderNode
     * uses it to hold a layer's children.
     */
    fun createEffectFrameBuffer(): Map<String, IntArray> {
        val frameBuffer  = IntArray(1)
        val frameBufferTexture = IntArray(1)
        // 帧缓冲
        GLES32.glGenFramebuffers(1, frameBuffer, 0)
        // 纹理
        GLES32.glGenTextures(1, frameBufferTexture, 0)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE9)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, frameBufferTexture[0])

        // 清空该纹理
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, glWidth, glHeight, 0, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        // config framebuffer
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, frameBuffer[0])
        GLES32.glFramebufferTexture2D(
            GLES32.GL_FRAMEBUFFER,
            GLES32.GL_COLOR_ATTACHMENT0,
            GLES32.GL_TEXTURE_2D,
            frameBufferTexture[0],
            0
        )
        return mapOf("frameBuffer" to frameBuffer, "texture" to frameBufferTexture)

    }

    /**
     * Runs an effect's passes in order. Every pass uses the effect's own shader pair and samples
     * the same input texture. Passes differ only by the acPass index and by the target entry that
     * names the previous pass's output. All but the last pass draw into fresh doubled-size
     * buffers, and the last draws into frameBuffer; the fresh buffers are deleted at the end. An
     * empty list draws nothing into frameBuffer.
     */
    fun handlePasses(target: Map<String, Any>, effect: Map<String, Any>, texture: Int, frameBuffer: Int, frameTexture: Int, diff_time: Double) {

        val passes = effect["passes"] as ArrayList<Map<String, Any>>

        var extendOption = LinkedHashMap<String, Any>()
        var lastIndex = passes.size - 1
        var intermediateFBO = ArrayList<IntArray>()
        var intermediateTexture = ArrayList<IntArray>()
        // the previous pass's target name and texture are handed to the next pass
        var passTarget: String? = null
        var passTexture: IntArray? = null
        // Worked order for three passes A, B and C. A gets acPass 0 and no target. B gets acPass
        // 1, plus A's output under A's target name when A named one. C gets acPass 2 and B's
        // output, and draws into frameBuffer. Because extendOption is reused, a target entry stays
        // in place for later passes until a new one replaces it.
        for (index in 0 until passes.size) {
            val map = passes[index]
            extendOption["acPass"] = index
            if (passTarget != null && passTexture != null) {
                extendOption["target"] = mapOf(
                    "name" to passTarget,
                    "texture" to passTexture[0]
                )
            }
            // The name is read after this pass's entry has been built, so it describes this pass's
            // output for the next pass.
            passTarget = map["target"] as? String
            if (index < lastIndex){
                var frameBufferMap = createFrameBuffer()
                val targetFBO = frameBufferMap["frameBuffer"] as IntArray
                passTexture = frameBufferMap["texture"] as IntArray
                intermediateFBO.add(targetFBO)
                intermediateTexture.add(passTexture)
                handlePass(target, effect, texture, targetFBO[0], passTexture[0], diff_time, extendOption)
            }else {
                handlePass(target, effect, texture, frameBuffer, frameTexture, diff_time, extendOption)
            }
        }
        intermediateFBO.forEach {
            GLES32.glDeleteFramebuffers(1, it, 0)
        }
        intermediateTexture.forEach {
            GLES32.glDeleteTextures(1, it, 0)
        }

    }

    /**
     * Creates a doubled-size buffer and texture, owned by the caller; handlePasses uses it for
     * intermediate pass outputs.
     */
    fun createFrameBuffer(): Map<String, IntArray> {
        val frameBuffer  = IntArray(1)
        val frameBufferTexture = IntArray(1)
        // 帧缓冲
        GLES32.glGenFramebuffers(1, frameBuffer, 0)
        // 纹理
        GLES32.glGenTextures(1, frameBufferTexture, 0)


        GLES32.glActiveTexture(GLES32.GL_TEXTURE9)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, frameBufferTexture[0])

        // 清空该纹理
        GLES32.glTexImage2D(
            GLES32.GL_TEXTURE_2D,
            0,
            GLES32.GL_RGBA,
            bufferWidth,
            bufferHeight,
            0,
            GLES32.GL_RGBA,
            GLES32.GL_UNSIGNED_BYTE,
            null
        )
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR)
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR)
        // config framebuffer
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, frameBuffer[0])
        GLES32.glFramebufferTexture2D(
            GLES32.GL_FRAMEBUFFER,
            GLES32.GL_COLOR_ATTACHMENT0,
            GLES32.GL_TEXTURE_2D,
            frameBufferTexture[0],
            0
        )
        return mapOf("frameBuffer" to frameBuffer, "texture" to frameBufferTexture)

    }

    /**
     * Draws a transition between two textures into whatever frame buffer is bound, so callers must
     * bind one first. The program comes from two paths in trans. Texture0, Texture1 and progress
     * must be declared, and Texture10 as well when trans carries a texture. progress defaults to
     * 1.0, and each call prints it to standard output. Positions and coordinates go directly to
     * attribute locations 0 and 1.
     */
    fun handleTransition(current: Int, target: Int, trans: Map<String, Any>, duration: Double) {
        val vs = trans[""] as String
        val fs = trans[""] as String
        val program = getProgramByPath(vs, fs)
        println("progress: ${trans["progress"]}  trans ")
        val progressValue = if (trans["progress"] != null) trans["progress"] as Double else 1.0

        GLES32.glUseProgram(program)
        // read uniforms info from effect shaders.
        val params = IntArray(2)
        GLES32.glGetProgramiv(program, GLES32.GL_ACTIVE_ATTRIBUTES, params, 0)
        GLES32.glGetProgramiv(program, GLES32.GL_ACTIVE_UNIFORMS, params, 1)
        val uniformCount = params[1]
        val size = IntArray(2)

        val uniformTextures: MutableMap<String, Int> = LinkedHashMap()
        for (i in 0 until uniformCount) {
            val name = GLES32.glGetActiveUniform(program, i, size, 0, size, 1)
            uniformTextures[name] = GLES32.glGetUniformLocation(program, name)
        }

        val texture0Slot = uniformTextures["Texture0"] as Int
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, current)
        GLES32.glUniform1i(texture0Slot, 0)


        val texture1Slot = uniformTextures["Texture1"] as Int
        GLES32.glActiveTexture(GLES32.GL_TEXTURE1)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, target)
        GLES32.glUniform1i(texture1Slot, 1)

        if ((trans["texture"] != null)) {
            val transTexture = trans["texture"] as Int
            val position = uniformTextures["Texture10"] as Int
            GLES32.glActiveTexture(GLES32.GL_TEXTURE2)
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, transTexture)
            GLES32.glUniform1i(position, 2)
        }

        val uniformProgress = uniformTextures["progress"] as Int
        GLES32.glUniform1f(uniformProgress, progressValue.toFloat())

        val mPositionHandle = 0
        val mTextureCoordinatesHandle = 1

        GLES32.glEnableVertexAttribArray(mPositionHandle)
        GLES32.glEnableVertexAttribArray(mTextureCoordinatesHandle)


        // Prepare the coordinate data
        vertexBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(mPositionHandle, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer4FBO)

        // Prepare the texture coordinate data
        textureBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(
            mTextureCoordinatesHandle,
            2,
            GLES32.GL_FLOAT,
            false,
            0,
            textureBuffer4FBO
        )

        // Draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)

    }

    /**
     * Final antialiasing draw. It samples the root texture on unit 10 through the FBO quad and
     * passes the canvas pixel size as the frameBufSize uniform.
     */
    fun renderWithFXAA(texture: Int) {
        val program = getProgramByName("")
        GLES32.glUseProgram(program)
        GLES32.glActiveTexture(GLES32.GL_TEXTURE10)
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture)
        GLES32.glUniform1i(GLES32.glGetUniformLocation(program, "Texture0"), 10)
        val frameBufSize = floatArrayOf(glWidth.toFloat(), glHeight.toFloat())
        GLES32.glUniform2fv(GLES32.glGetUniformLocation(program, "frameBufSize"), 1, frameBufSize, 0)
        val position = GLES32.glGetAttribLocation(program, "Position")
        val textureCoordinates = GLES32.glGetAttribLocation(program, "TextureCoords")
        GLES32.glEnableVertexAttribArray(position)
        GLES32.glEnableVertexAttribArray(textureCoordinates)
        vertexBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(position, 3, GLES32.GL_FLOAT, false, 0, vertexBuffer4FBO)
        textureBuffer4FBO.position(0)
        GLES32.glVertexAttribPointer(textureCoordinates, 2, GLES32.GL_FLOAT, false, 0, textureBuffer4FBO)
        GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4)
    }
}
