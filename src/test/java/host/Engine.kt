/*
 * The plug-ins see Engine as both their messenger and their texture registry. init attaches both
 * plug-ins with one binding, setMethodCallHandler keeps each channel's handler, and send records
 * every event the plug-ins emit. call drives one handler and then pumps the main looper until an
 * answer arrives, so answers posted back to the main thread are seen. Device state must be set
 * before the calls: setUp, addMedia and installPackage write Robolectric's shadows, which the
 * plug-ins then read as the platform.
 */
package host

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import app.share.SharePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import texture.render.TextureRenderPlugin
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The engine's part, under Robolectric: a messenger that keeps (and logs) every event, a texture
 * registry, both plug-ins attached with the application context and an activity, and the device
 * state (media, installed packages) put into Robolectric's shadows. The host example and the tests
 * drive the plug-ins through it.
 */
class Engine(private val log: (String) -> Unit = {}) : BinaryMessenger, TextureRegistry {
    class Event(val channel: String, val method: String, val arguments: Any?)
    // kind is one of success, error, notImplemented, blocked or none.
    class Answer(val kind: String, val value: Any?)

    val context = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = mutableListOf<Event>()
    val textureRender = TextureRenderPlugin()
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private var nextTextureId = 0L

    init {
        val binding = FlutterPlugin.FlutterPluginBinding(context, this, this)
        textureRender.onAttachedToEngine(binding)
        val share = SharePlugin()
        share.onAttachedToEngine(binding)
        // Only getActivity is given, and it returns the activity built above.
        share.onAttachedToActivity(object : ActivityPluginBinding {
            override fun getActivity() = this@Engine.activity
        })
    }

    override fun send(channel: String, method: String, arguments: Any?) {
        // Taken under the list's lock because event() reads the list under the same lock.
        synchronized(events) { events.add(Event(channel, method, arguments)) }
        log("event $channel $method ${show(arguments)}")
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        // Ids count up from 0 in creation order, and each id also serves as the GL texture name
        // the SurfaceTexture is built with.
        val id = nextTextureId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun surfaceTexture() = texture
            override fun id() = id
            override fun release() = texture.release()
        }
    }

    // The latest event for that method, or null if there is none.
    fun event(method: String): Event? = synchronized(events) { events.lastOrNull { it.method == method } }

    /**
     * Makes one call, then runs the main looper until it is answered and waitMs more have passed.
     * A call still blocked after timeoutMs is interrupted and answers "blocked".
     */
    fun call(channel: String, method: String, arguments: Any?, waitMs: Long = 0, timeoutMs: Long = 10000): Answer {
        val answer = AtomicReference<Answer?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer.set(Answer("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer.set(Answer("error", "$errorCode $errorMessage"))
            override fun notImplemented() = answer.set(Answer("notImplemented", null))
        }
        val caller = Thread.currentThread()
        val inCall = AtomicBoolean(true)
        // Sleeps for timeoutMs, then interrupts the caller if it is still inside onMethodCall, so
        // a blocking wait there ends in InterruptedException.
        val watchdog = Thread {
            try { Thread.sleep(timeoutMs); if (inCall.get()) caller.interrupt() } catch (e: InterruptedException) {}
        }
        watchdog.start()
        try {
            handlers[channel]!!.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: InterruptedException) {
            // Only the watchdog's interrupt lands here.
            answer.set(Answer("blocked", "no answer after $timeoutMs ms"))
        } catch (e: Exception) {
            // Any other throw, such as a !! on a missing argument, becomes an error answer instead
            // of propagating to the caller.
            e.printStackTrace(); answer.set(Answer("error", e.toString()))
        } finally {
            // inCall is cleared first so a late watchdog does not interrupt the caller. The
            // watchdog is then woken so it ends. Thread.interrupted clears any interrupt that
            // still reached this thread, so later sleeps in idle are not cut short.
            inCall.set(false)
            watchdog.interrupt()
            Thread.interrupted()
        }
        // A second window of timeoutMs for answers sent after the handler returned. With the
        // default, that allows up to 10 s in the call and up to 10 s more here.
        val end = System.currentTimeMillis() + timeoutMs
        while (answer.get() == null && System.currentTimeMillis() < end) idle(10)
        idle(waitMs)
        // "none" when nothing answered in time.
        val done = answer.get() ?: Answer("none", null)
        log("answer $method: ${done.kind} ${show(done.value)}")
        return done
    }

    /** Runs the main looper's tasks for about ms milliseconds, as the engine's thread would. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // A do-while, so with ms 0 the looper still runs once, without sleeping.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (ms > 0) Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    fun installPackage(name: String) {
        val info = PackageInfo()
        info.packageName = name
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = name
        shadowOf(context.packageManager).installPackage(info)
    }

    /**
     * A media file on the device: the WAV's PCM as its audio track (with the format keys the code
     * reads), and metadata (duration, width, height, frame_count, rotation) by path and by file Uri.
     */
    fun addMedia(path: String, wav: File?, metadata: Map<String, Any?>) {
        val file = File(path)
        file.absoluteFile.parentFile.mkdirs()
        if (wav != null) {
            val bytes = wav.readBytes()
            // Copies the WAV to path unless it already is that file.
            if (wav.absoluteFile != file.absoluteFile) file.writeBytes(bytes)
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The channel count sits at byte 22 and the sample rate at byte 24 of the standard
            // little-endian WAV header.
            val channels = header.getShort(22).toInt()
            val rate = header.getInt(24)
            val pcm = pcmOf(bytes)
            val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
            // Counts the samples as 16-bit, so 44100 Hz stereo gives 1411200.
            format.setInteger("bitrate", rate * channels * 16)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, pcm.size)
            // In microseconds: the byte count over 2 times channels gives frames, which are then
            // multiplied by 1000000 and divided by rate. For example, 176400 bytes of 44100 Hz
            // stereo make 44100 frames, which gives 1000000.
            format.setLong(MediaFormat.KEY_DURATION, pcm.size / (2L * channels) * 1_000_000 / rate)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm)
        } else if (!file.exists()) {
            // Without a WAV, an empty file is made so that the path exists; an existing file is
            // left alone.
            file.createNewFile()
        }
        val keys = mapOf(
            "duration" to MediaMetadataRetriever.METADATA_KEY_DURATION,
            "width" to MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            "height" to MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            "frame_count" to MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT,
            "rotation" to MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
        )
        for ((name, value) in metadata) {
            // Names outside the five keys throw.
            val key = keys[name] ?: throw IllegalArgumentException("unknown metadata $name")
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value.toString())
            // Also keyed by the file Uri, so a retriever given a Uri finds the same values as one
            // given the path.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(file)), key, value.toString())
        }
    }

    /** The device state a calls file gives: "packages" to install and "media" files. */
    fun setUp(spec: JSONObject) {
        // A missing list counts as empty.
        val packages = spec.optJSONArray("packages") ?: JSONArray()
        for (i in 0 until packages.length()) installPackage(packages.getString(i))
        val media = spec.optJSONArray("media") ?: JSONArray()
        for (i in 0 until media.length()) {
            val item = media.getJSONObject(i)
            // Media without "wav" get an empty file.
            val wav = if (item.has("wav")) File(item.getString("wav")) else null
            @Suppress("UNCHECKED_CAST")
            addMedia(item.getString("path"), wav, (plain(item.optJSONObject("metadata") ?: JSONObject()) as Map<String, Any?>))
        }
    }

    companion object {
        /** The bytes of a WAV file's data chunk. */
        fun pcmOf(wav: ByteArray): ByteArray {
            val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            // Chunks start after the 12-byte RIFF header. Each chunk is a 4-byte id, a 4-byte
            // little-endian size and then its data.
            var at = 12
            // A 16-byte "fmt " chunk at 12 moves the search to 12 + 8 + 16 = 36. If there is no
            // data chunk, the search runs past the end and throws.
            while (String(wav, at, 4) != "data") at += 8 + buffer.getInt(at + 4)
            // The data begins 8 bytes after its id.
            return wav.copyOfRange(at + 8, at + 8 + buffer.getInt(at + 4))
        }

        /** JSON as the engine's codec hands it to Android: maps, ArrayLists, Int/Double/String. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWithTo(HashMap<String, Any?>()) { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
            // JSON null becomes Kotlin null.
            JSONObject.NULL -> null
            else -> value
        }

        /**
         * Text for the log: byte arrays are shown by size, strings that name a file get the file's
         * length, and lists are cut to 12 items, so a list of 20 prints its first 12 and then ",
         * ... 20 in all]".
         */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "bytes[${value.size}]"
            is String -> if (File(value).isFile) "$value (${File(value).length()} bytes)" else value
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.take(12).joinToString(", ", "[", if (value.size > 12) ", ... ${value.size} in all]" else "]") { show(it) }
            else -> value.toString()
        }
    }
}
