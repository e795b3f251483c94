/*
 * onMethodCall finds the renderer named by "textureId" and then runs the branch for the method.
 * create takes a SurfaceTexture entry from Flutter's registry and stores that entry and its
 * TextureRender under the entry's id. dispose removes both and releases the entry, so a renderer
 * lives from create to dispose. getVideoInfo, getAudioInfo, saveVideoToAlbum and mergeAudios need
 * no renderer; saveVideoToAlbum and mergeAudios build a new mixer for each call.
 */
package texture.render

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/**
 * The plug-in class Flutter's engine calls. On attach it hands the application context and the
 * messenger to AppContextHolder; each call on the "texture_render" channel goes to its job's
 * method. Calls on a renderer name it by "textureId", the id that create answered.
 */
class TextureRenderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var textureRegistry: TextureRegistry
    /**
     * Keyed by the same ids as renders, and each entry is kept only so it can be released on
     * dispose.
     */
    private val entries = mutableMapOf<Long, TextureRegistry.SurfaceTextureEntry>()
    val renders = mutableMapOf<Long, TextureRender>()
    /**
     * Built on the first decodeImage call and reused after that.
     */
    private val imageDecoder by lazy { ImageDecoder() }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AppContextHolder.Instance.setContext(binding.applicationContext)
        AppContextHolder.Instance.setMessenger(binding.binaryMessenger)
        textureRegistry = binding.textureRegistry
        MethodChannel(binding.binaryMessenger, "texture_render").setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "texture_render").setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Read as Number because the codec may give either Int or Long. An absent id is null, and
        // renders[null] is null.
        val textureId = call.argument<Number>("textureId")?.toLong()
        // For an unknown or disposed id, render is null, and each render!! below throws
        // NullPointerException out of onMethodCall.
        val render = renders[textureId]
        // Jobs that answer nothing give Unit, which goes back as null.
        val answer: Any? = when (call.method) {
            "create" -> {
                val entry = textureRegistry.createSurfaceTexture()
                entries[entry.id()] = entry
                // renderToVideo is false when the call does not give it.
                renders[entry.id()] = TextureRender(call.argument("options")!!, entry.surfaceTexture(), entry.id(), call.argument("renderToVideo") ?: false)
                entry.id()
            }
            "updateOptions" -> render!!.updateOptions(call.argument("options")!!, call.argument("renderToVideo") ?: false)
            "updateTexture" -> render!!.updateTexture(call.argument("options")!!, call.argument("time")!!, call.argument("text"), call.argument("mute") ?: false)
            "renderFrame" -> render!!.renderFrameAsync(call.argument("time")!!, call.argument("frame")!!, call.argument("mute") ?: false)
            "play" -> render!!.play()
            "pause" -> render!!.pause()
            "dispose" -> {
                render!!.dispose()
                // The renderer is disposed before its SurfaceTexture is released.
                renders.remove(textureId)
                entries.remove(textureId)?.release()
            }
            "getVideoInfo" -> TextureRender.getVideoInfo(AppContextHolder.Instance.getContext(), call.argument("filePath")!!)
            "getAssetInfo" -> render!!.getAssetInfo(call.arguments())
            "getAudioInfo" -> AudioRender.getAudioInfo(call.argument("filePath")!!)
            "addVideoFrame" -> render!!.addVideoFrame(call.argument("filePath")!!, call.argument("time")!!, call.argument("framePath")!!)
            "startVideoRender" -> render!!.startVideoRender(call.argument("target")!!, call.argument("filePath")!!, call.argument("options")!!)
            "startRecording" -> render!!.startRecording(call.argument("arguments"))
            "getEglIds" -> render!!.getEglIds()
            "loadSamples" -> render!!.audioRender.loadSamples(call.argument("filePath")!!)
            "getSamples" -> render!!.getSamples(call.argument("filePath")!!, call.argument("width")!!, call.argument("maxHeight")!!)
            "extraAudio" -> render!!.audioRender.extraAudio(call.argument("filePath")!!, call.argument("audioPath")!!)
            "saveVideoToAlbum" -> VideoMixer(Handler(Looper.getMainLooper())).saveVideoToAlbum(call.argument("inputPath")!!)
            // These answer through result themselves.
            "getAudioData" -> return render!!.getAudioData(call.argument("filePath")!!, result)
            "decodeImage" -> return imageDecoder.decodeImage(call.argument("filePath")!!, call.arguments(), result)
            "mergeAudios" -> return AudioMixer().mergeAudios(call.argument("inputAudios"), call.argument<Number>("maxDuration")!!.toLong()) { path -> result.success(path) }
            else -> return result.notImplemented()
        }
        // Only branches that did not return early reach this line. getAudioData, decodeImage and
        // mergeAudios answer through result themselves, and mergeAudios does so from its callback,
        // which may run after this method has returned.
        result.success(if (answer == Unit) null else answer)
    }
}
