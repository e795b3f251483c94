/*
 * Renders a tree of media nodes with OpenGL ES, either onto a Flutter SurfaceTexture or onto a
 * video encoder's input surface, and sends render events back to Dart over a method channel. All
 * GL work runs on a dedicated render HandlerThread, which callers reach through executeSync
 * (blocking) or executeTask (posted), while audio work runs on a second thread through
 * audioPlayHandler. The constructor starts both threads and blocks until initRender has created
 * the root EGL context, published it in ShareContextHolder for startVideoRender to share, and set
 * up the RenderWorker. For each frame, renderFrame walks options["node"] with processNode, which
 * stores a texture id from loadTexture and its caches on every node and effect, then passes the
 * annotated tree to the worker and presents it. dispose frees the GL objects on the render thread
 * before it quits both threads.
 */
package texture.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.EGL14
import android.opengl.GLES32
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Semaphore
import egl.ShareContextHolder

/**
 * The options map must hold Int "width" and "height" and a Double "dpr"; init casts them directly,
 * so any other type throws ClassCastException.
 */
class TextureRender   constructor(options:Map<String, Any>,  surfaceTexture: SurfaceTexture?, textureId: Long, renderToVideo: Boolean = false) {
    /**
     * Bound in init to the looper of the thread that constructs this object; it turns messages
     * carrying a "name" string into method-channel calls.
     */
    lateinit var handler: Handler
    private var renderHandler: Handler
    private var audioPlayHandler: Handler
    /**
     * Every GL call must run on this thread, because the EGL contexts are made current here.
     */
    var renderThread = HandlerThread("texture_render.openglRender")
    var audioPlayThread = HandlerThread("texture_render.audioPlayThread")

    var target: String = "video"
    /**
     * Holds either "playing" or "pause"; audio rendering and video seeking read it.
     */
    var status: String = "pause" //playing pause
    
    var options: Map<String, Any>
    var width: Int
    var height: Int
    var screenScale = 1.0f
    var surfaceTexture: SurfaceTexture? = null
    var textureId: Long
    var renderToVideo: Boolean = false
    var time: Double = 0.0
    var ready = false
    var disposed = false
    /**
     * Size in physical pixels, set in initRender as logical size times dpr, e.g. 360 * 3.0 = 1080.
     */
    var glWidth = 0
    var glHeight = 0

    var maxTextureSize = 0
    var frameTexture = IntArray(1)
    /**
     * GL texture ids keyed only by file path, so the flags of the first load decide the cached
     * texture.
     */
    var assetTextures: MutableMap<String, Int> = mutableMapOf()
    /**
     * For each frames directory, the frame number whose texture is currently held in
     * imagesTextures.
     */
    var assetTexturesFrames: MutableMap<String, Int> = mutableMapOf()

    var imagesTextures: MutableMap<String, Int> = mutableMapOf()
    var videoOutputs: MutableMap<String, VideoOutput> = mutableMapOf()
    var audios: ArrayList<Map<String, Any>>? = null
    lateinit var worker: RenderWorker

    lateinit var audioRender: AudioRender


    lateinit var eglEnv: EglEnv


    lateinit var context: Context
    lateinit var methodChannel: MethodChannel
    lateinit var videoRender: VideoRender

    /**
     * A cache hit ignores nearest and flip: a path loaded once with flip=true returns that same
     * texture later when flip=false is asked for.
     */
    fun getTextureByPath(filePath: String, nearest: Boolean = true, flip:Boolean = true): Int {
        var textureId = assetTextures[filePath]
        if (textureId == null) {
            textureId = loadTextureFromPath(filePath, nearest, flip)
            assetTextures[filePath] = textureId
        }
        return textureId
    }

    fun getVideoInfo(filePath: String): MutableMap<String, Any> = getVideoInfo(context, filePath)

    companion object {
        // Reads metadata with a blocking MediaMetadataRetriever; each !! throws
        // NullPointerException if the file lacks that key.
        fun getVideoInfo(context: Context, filePath: String): MutableMap<String, Any> {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, Uri.fromFile(File(filePath)))
            // The retriever reports milliseconds, so 12500 becomes 12.5 seconds.
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                    .toLong() / 1000.0
            val rotation =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!
                    .toInt()
            val width =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                    .toDouble()
            val height =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                    .toDouble()

            // Frames per second come from the frame count over the duration, truncated: 300 frames
            // / 12.5 s = 24.
            val frameRate =
                ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)!!
                    .toInt()) / duration).toInt()

            retriever.release()
            val info: MutableMap<String, Any> = mutableMapOf()
            info["duration"] = duration
            info["width"] = width
            info["height"] = height
            info["fps"] = frameRate

            // Rotated videos swap the reported sizes, so a 1920x1080 clip with rotation 90 is
            // returned as width 1080, height 1920.
            if (rotation == 90 || rotation == 270) {
                info["width"] = height
                info["height"] = width
            }
            return info
        }
    }

    init {
        this.options = options
        this.width = options["width"] as Int
        this.height = options["height"] as Int
        this.screenScale = (options["dpr"] as Double).toFloat()
        this.surfaceTexture  = surfaceTexture
        this.textureId = textureId
        this.renderToVideo = renderToVideo
        this.renderThread.start()
        this.renderHandler = Handler(renderThread.looper)
        this.audioPlayThread.start()
        this.audioPlayHandler = Handler(audioPlayThread.looper)


        // The no-argument Handler uses the constructing thread's looper, so the constructor must
        // run on a thread that has one.
        this.handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                System.out.println(" handleMessage.... ")
                val data = msg.data
                val callName = data.getString("name")
                if (callName != null) {

                    when (callName) {


                        "pngComplete" -> {
                            val sourcePath =
                                data.getString("filepath")
                            // A fresh channel object is built per message, under the same channel
                            // name that initRender uses for methodChannel.
                            val methodChannel = MethodChannel(
                                AppContextHolder.Instance.getMessenger(),
                                "com.futouapp.vcvp/event_1"
                            )
                            val arguments: MutableMap<String, Any> = mutableMapOf()
                            arguments["filepath"] = sourcePath!!
                            methodChannel.invokeMethod("exportPngDone", arguments)

                        }

                        "complete" -> {
                            val sourcePath =
                                data.getString("output")

                            val methodChannel = MethodChannel(
                                AppContextHolder.Instance.getMessenger(),
                                "com.futouapp.vcvp/event_1"
                            )

                            val arguments: MutableMap<String, Any> = mutableMapOf()
                            arguments["videoPath"] = sourcePath!!
                            methodChannel.invokeMethod("videoWithAudioDone", arguments)
                        }

                        "newVideoFrame" -> {
                            // This branch uses the lateinit methodChannel field, so such a message
                            // must not arrive before initRender has finished; missing frameData or
                            // filePath throws on !!.
                            val frameData =
                                data.getByteArray("frameData")
                            val filepath =
                                data.getString("filePath")
                            val frame =
                                data.getInt("frame")
                            val format =
                                data.getInt("format")
                            val time =
                                data.getDouble("time")
                            val arguments:MutableMap<String, Any> = mutableMapOf()
                            arguments["frameData"] = frameData!!
                            arguments["frame"] = frame
                            arguments["time"] = time
                            arguments["file_path"] = filepath!!
                            arguments["format"] = format;
                            methodChannel.invokeMethod("newVideoFrame", arguments)


                        }
                    }
                }
            }
        }
        // The constructor waits here until GL setup finishes, and any exception from initRender is
        // rethrown to the constructor's caller.
        executeSync {
            this.initRender()
        }

    }

    fun bitmapToTexture(bitmap: Bitmap, nearest: Boolean = true): Int  {
        return TextureLoader.uploadBitmap(bitmap, nearest)
    }

    fun flipBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val matrix = Matrix()
        // A -1 y scale flips the image upside down; createBitmap with filter=true returns a new
        // bitmap and leaves the source unchanged.
        matrix.setScale(1f, -1f) // 将图片垂直镜像
        // 将原始 bitmap 的所有像素重新映射到新的 bitmap
        val flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        return flippedBitmap
    }

    fun loadTextureFromPath(filePath: String, nearest: Boolean, flip: Boolean): Int {
        return TextureLoader.imageToTexture(filePath, nearest, flip)
    }

    fun initRender() {

        val appContextHolder = AppContextHolder.Instance
        context = appContextHolder.getContext()

        glWidth = (this.width * screenScale).toInt()
        glHeight = (this.height * screenScale).toInt()

        Log.v(
                "OPENGLRENDER",
                "screenScale: $screenScale width: $width height: $height"
        )
        this.worker = RenderWorker(width, height, screenScale)
        audioRender = AudioRender()

        // The renderer's own context, current on this thread, is the one later contexts share.
        surfaceTexture?.setDefaultBufferSize(glWidth, glHeight)
        eglEnv = EglEnv()
        // EGL_NO_CONTEXT makes this the root context, sharing with nothing.
        eglEnv.create(EGL14.EGL_NO_CONTEXT)
        eglEnv.makeCurrent(surfaceTexture)
        // startVideoRender and initWorker read this same "shareContext" key.
        ShareContextHolder.put("shareContext", eglEnv.context)
        initWorker()
        checkGlError("opengl render setup")
        // Assigned just before ready is set, so "newVideoFrame" messages need initialization to be
        // complete.
        methodChannel = MethodChannel(appContextHolder.getMessenger(), "com.futouapp.vcvp/event_1")
        this.ready = true

    }

    /**
     * glGetError returns only one pending error flag per call; throwing inside executeSync sends
     * the exception to the blocked caller.
     */
    fun checkGlError(op: String) {
        val error = GLES32.glGetError()
        if (error != GLES32.GL_NO_ERROR) {
            Log.e("ES20_ERROR", "$op: glError $error")
            throw RuntimeException("$op: glError $error")
        }
    }

    fun startVideoRender(target:String, filePath: String, options: Map<String, Any>) {
        this.target = target
        // The new EglEnv replaces the field, so later renderFrame presents and swapBuffers go to
        // the encoder's input surface instead of the SurfaceTexture.
        executeSync {

            val shareContext = ShareContextHolder.get("shareContext")
            this.videoRender = VideoRender(options)
            eglEnv = EglEnv()
            // Sharing the root context keeps textures already loaded in the caches usable in this
            // context; !! throws if the holder has been cleared by dispose.
            eglEnv.create(shareContext!!)
            eglEnv.makeCurrent(videoRender.inputSurface)

            eglEnv.setup()

            this.videoRender.start(target, filePath)
        }
    }


    /**
     * Must run on the render thread, where a context is current. assetTexturesFrames keeps its
     * entries, while the cleared imagesTextures makes getPngFrameTexture load afresh on its next
     * call.
     */
    fun releaseTextures() {

        videoOutputs.forEach { (key, value) ->
            value.release()
        }
        videoOutputs.clear()
        assetTextures.forEach { (key, value) ->
            val texturesIds = intArrayOf(value)
            GLES32.glDeleteTextures(1, texturesIds, 0)
        }
        assetTextures.clear()
        imagesTextures.forEach { (key, value) ->
            GLES32.glDeleteTextures(1, intArrayOf(value), 0)
        }
        imagesTextures.clear()
    }

    fun checkAssetType(args: Map<String, Any>) {
        when(args["asset_type"] as String) {

            "video" ->  {}

            "lut" ->   {}

            "image" ->  {}

        }
    }

    /**
     * Blocks until the frame has been drawn; it returns true unless renderFrame throws, in which
     * case the exception reaches the caller instead.
     */
    fun renderFrameAsync(time: Double, frame: Int, mute: Boolean): Boolean {
        executeSync {
            this.renderFrame(time,frame, mute)
        }
        return true
    }

    fun getVideoFrameAt(filePath: String, time: Double): Int {
        return getVideoOutput(filePath).getFrame(
            filePath,
            time
        )
    }

    fun initWorker(){
        val shareContext = ShareContextHolder.get("shareContext")
        println( " shareContext: $shareContext"+ " ----------------- texturerender ")
        worker.setup( )
    }


    fun renderFrame( time: Double, frame: Int, mute:Boolean) {

        // Framebuffer 0 is the surface of the EGL context current on this thread.
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0)
        GLES32.glClearColor(0f, 0f, 0f, 0f)
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT or GLES32.GL_DEPTH_BUFFER_BIT or GLES32.GL_STENCIL_BUFFER_BIT)

        // The tree in options is annotated in place, so the worker reads the texture, time and
        // effects entries processNode just wrote.
        val node = options["node"] as MutableMap<String, Any>
        processNode(node, time)
        this.worker.render(node, time, null)
        // glFinish waits for every queued GL command before errors are checked and the buffer is
        // presented.
        GLES32.glFinish()
        checkGlError("update texture 01")

        if (target == "video") {
            // Presentation time is in nanoseconds: 1.5 s becomes 1_500_000_000.
            eglEnv.setPresentTime((time * 1000 * 1000 * 1000).toLong())
            eglEnv.swapBuffers()

            // When mute is true, only the video frame is presented and drainFrameAt is skipped.
            if(!mute) this.setVideoTime(time)

        } else {
            this.setVideoTime(time)
        }

    }

    fun dispose() {
        Log.v("OpenGLRender", " opengl render dispose ")
        // The GL deletes run on the render thread, where the context is current. quit then drops
        // any tasks still queued.
        executeSync {
            this.worker.dispose()
            this.releaseTextures()
        }
        // Both threads quit only after executeSync has returned, so the GL cleanup has already
        // run.
        this.renderThread.quit()
        this.audioPlayThread.quit()
        this.audioRender.dispose()

        ShareContextHolder.clear()
        disposed = true
    }


    /**
     * Returns a new list, so callers may change it without touching eglEnv.
     */
    fun getEglIds():  MutableList<Long> {

        val ids = mutableListOf<Long>()
        ids.addAll(eglEnv.getIds())
       return ids
    }

    /**
     * Loads the VideoOutput only when this call creates it; an entry already made by
     * getVideoOutput is returned without calling load.
     */
    fun getAssetInfo(args: Map<String, Any>): Map<String, Any>{
        val assetId =args["file_path"] as String
        var videoOutput = this.videoOutputs[assetId]

        if (videoOutput == null) {
            videoOutput = VideoOutput(
                assetId,
                width,
                height,
                renderToVideo
            )
            this.videoOutputs[assetId] = videoOutput
           videoOutput.load()
        }

        return  videoOutput.getInfo()

    }

    /**
     * Blocks the caller until the task has run on the render thread. Calling it from the render
     * thread never returns, because the task waits behind the running message. If the task throws,
     * the caller gets its exception.
     */
    fun executeSync (task: () -> Unit) {
        // Zero permits make acquire block until the posted task releases one.
        val semaphore = Semaphore(0)
        var error: Throwable? = null
        this.renderHandler.post {
            try { task() } catch (e: Throwable) { error = e }
            semaphore.release()
        }

        // The release/acquire pair also makes the error written on the render thread visible here.
        semaphore.acquire()
        error?.let { throw it }
    }
    /**
     * Fire-and-forget: the caller does not wait, and an exception thrown by the task is not passed
     * back to it.
     */
    fun executeTask (task: () -> Unit) {
        this.renderHandler.post {  task()
        }
    }
    /**
     * glWidth, glHeight, screenScale and the VideoOutputs already in the cache keep their old
     * sizes; only objects created later see the new width and height.
     */
    fun updateOptions(options: Map<String, Any>, renderToVideo: Boolean = false){
        this.options = options
          this.width = options["width"] as Int
        this.height = options["height"] as Int
        this.renderToVideo = renderToVideo
    }

    /**
     * Always records time, but starts audio rendering only when the output is not being rendered
     * to video.
     */
    fun updateTexture(options: Map<String, Any>, time: Double, text: Map<String, Any>?, mute:Boolean) {
        this.time = time
        if(!this.renderToVideo){
            updateTextureAsync(options, time, text, mute)
        }
    }

    fun updateTextureAsync(opt: Map<String, Any>, time: Double, text: Map<String, Any>?, mute:Boolean) {

            // Runs on the audio thread; the text and mute arguments are not used, and status is
            // read there at run time.
            audioPlayHandler.post {
                val node        = opt["node"]
               val options = node as MutableMap<String, Any>
                audioRender.render(options, time, this.status)
            }

    }

    /**
     * Frames whose time is past the video's duration are dropped.
     */
    fun addVideoFrame(filePath: String, time: Double, framePath: String){
        val videoOutput = getVideoOutput(
            filePath
        )
        if (time <= videoOutput.getDuration()) {
            videoOutput.addFrame(time, framePath)
        }

    }

    fun setVideoTime(time: Double) {
        // drainFrameAt takes microseconds: 2.0 s becomes 2_000_000.
        this.videoRender.drainFrameAt((time * 1000 * 1000).toLong())
    }

    fun getVideoFrameTexture(filePath: String, options: Map<String, Any>): Int {
        val videoOutput = getVideoOutput(
            filePath
        )
        val frame = options["frame"] as Int
        val fps = options["fps"] as Int

        // Frame number over fps gives seconds, e.g. frame 45 at fps 30 is 1.5 s.
        val time = frame * (1/ fps.toDouble())
        videoOutput.seek(time, this.status)
        val frameTexture = videoOutput.getFrameAt(time)
        // 0 is returned when getFrameAt has no frame for that time.
        return frameTexture ?: 0
    }

    /**
     * Holds one texture per frames directory, read from "<dir>/frames/<frame>.png", e.g. frame 12
     * of "/a" is "/a/frames/12.png".
     */
    fun getPngFrameTexture(filePath: String, frame: Int): Int {

        var texture = imagesTextures[filePath]
        if(texture == null){
            texture = TextureLoader
                .fileToTexture("$filePath/frames/${frame}.png", true)
            this.assetTexturesFrames[filePath] = frame
            this.imagesTextures[filePath] = texture
        }
        val preFrame = this.assetTexturesFrames[filePath]

        // A change of frame deletes the old texture before loading the new one, so only one frame
        // per directory stays in GPU memory; the first load records its frame, so it is not loaded
        // twice.
        if(preFrame == null || preFrame != frame){

            val texturesIds = intArrayOf(texture)
            GLES32.glDeleteTextures(1, texturesIds, 0)
            texture = TextureLoader
                .fileToTexture("$filePath/frames/${frame}.png", true)
            this.assetTexturesFrames[filePath] = frame
            this.imagesTextures[filePath] = texture
        }
        return texture
    }


    /**
     * Runs on the calling thread and replies to Dart as soon as the data is ready.
     */
    fun getAudioData(filePath: String, result: MethodChannel.Result) {

        val audioData = audioRender.getWaveFormData(filePath)
        result.success(audioData);

    }

    /**
     * Posted to the audio thread; nothing is returned to the caller here.
     */
    fun getSamples(filePath: String, width: Int, maxHeight: Double) {
        audioPlayHandler.post {
            audioRender.getSamples(filePath, width, maxHeight)
        }
    }


    /**
     * Creates and caches the output without calling load; getAssetInfo is the only method in this
     * class that calls load.
     */
    fun getVideoOutput(filePath: String): VideoOutput {

        var videoOutput = this.videoOutputs[filePath]
        if (videoOutput == null) {
            videoOutput = VideoOutput(
                filePath,
                width,
                height,
                renderToVideo
            )
            this.videoOutputs[filePath] = videoOutput
        }
        return videoOutput
    }

    //Get the video file, render a frame of the video on a texture, or generate a texture from an image file.
    fun loadTexture(options: Map<String, Any>): Int {

        // Audio and path nodes have no texture, and a missing "type" throws on the String cast.
        if (options["type"] as String == "audio" ) return 0
        if (options["type"] as String == "path") return 0

        var textureId = 0

        val filePath: String?
        val flip:Boolean

        // "texture_path" takes priority and is loaded unflipped, while "file_path" is loaded
        // flipped.
        if(options["texture_path"] != null){
            filePath  = options["texture_path"] as String
            flip = false
        }else{
            filePath  = options["file_path"] as? String
            flip = true
        }
        if (filePath == null) return 0
        var texturesFrames =  false
         if( options["frames_texture"]  != null){
             texturesFrames  = options["frames_texture"] as Boolean
         }

         // Video nodes take their texture from the decoded frame; frame sequences use
         // "frames_path" and "frame", not the path chosen above.
         if( options["type"] as  String == "video"){
             textureId = getVideoFrameTexture(filePath, options)
         }else{
             if(texturesFrames){
                 textureId = getPngFrameTexture(options["frames_path"] as  String, options["frame"] as  Int)
             }else{
                 textureId = getTextureByPath(filePath, nearest = true, flip = flip)
             }
         }
        return textureId
    }


    // Get the textures of each node(asset)
    fun processNode(node: MutableMap<String, Any>, time: Double) {

        // frameData nodes are skipped together with their whole subtree.
        val type = node["type"] as String


        if(type == "frameData"){
            return
        }

        val textureId = loadTexture(node)

        node["texture"] = textureId
        node["time"] = time


        val effects = processEffects(node, time)

        node["effects"] = effects
        // Recurses depth-first into children, annotating them in place with the same time.
        if (node["nodes"] != null) {
            val nodes = node["nodes"] as ArrayList<MutableMap<String, Any>>
            if (nodes.size != 0) {

                for (_node in nodes) {
                    processNode(_node, time)
                }
            }

        }

}

    /**
     * Each effect map is written in place with its texture, and the returned list holds those same
     * maps.
     */
    fun processEffects(options: Map<String, Any>, time: Double): ArrayList<Map<String, Any>> {

        val effects = options["effects"] as ArrayList<Map<String, Any>>?
        val effectsObject: ArrayList<Map<String, Any>> = ArrayList()

        if (effects == null) return effectsObject
        for (effect in effects) {
            val option = effect as MutableMap<String, Any>
            val textureId = loadTexture(option)
            option["texture"] = textureId
            effectsObject.add(option)
        }
        return effectsObject
    }

    // Get textures of each node(scene)
    fun processNodes(options: Map<String, Any>, time: Double): ArrayList<Map<String, Any>> {
        val nodesObject: ArrayList<Map<String, Any>> = ArrayList()
            val nodes = options["nodes"] as ArrayList<Map<String, Any>>
            for (_node in nodes) {
                val node = _node as MutableMap<String, Any>
                val type = _node["type"] as String
                if(type == "frameData"){
                    continue
                }
                val textureId = loadTexture(_node)

                // A 0 texture is only logged; the node is still added with texture 0.
                if(textureId == 0){
                   println( " texture is 0 " )
                    System.out.println( " type: ${_node["type"]} url: ${_node["url"]} " )
                }
                node["texture"] = textureId
                node["time"] = time



                val effects = processEffects(node, time)
                node["effects"] = effects
                if (_node["nodes"] != null) node["nodes"] = processNodes(_node, time)
                nodesObject.add(node)
            }
        return nodesObject

    }

    /**
     * Blocks the caller until videoRender.complete returns, passing it the handler created in
     * init.
     */
    fun startRecording(arguments: ArrayList<Map<String, Any>>?){
        executeSync {
            videoRender.complete(arguments, handler)
            // Runs on the render thread after recording completes, where the GL context is current.
            releaseTextures()
        }

    }

    /**
     * Output pausing runs on the calling thread, but audio pausing is posted to the audio thread.
     */
    fun pause(){
        status = "pause"
        this.videoOutputs.forEach { (key, value) ->
           value.pause()
        }
        audioPlayHandler.post (object : Runnable {

            override fun run() {
                audioRender.pause()
            }})

    }

    /**
     * Only changes status; audio rendering and video seeks read the new value on their next call.
     */
    fun play(){
        status = "playing"
    }

}
