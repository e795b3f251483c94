/*
 * Forwards each call on the "app.share" channel to a DouyinShare function and answers with its
 * return value, or with null for register and share. The companion fields are static, so every
 * instance reads and writes the same context and activity. The context is set when the engine
 * attaches. The activity follows the activity lifecycle and is null whenever none is attached.
 */
package app.share

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import app.douyin.DouyinShare

// Flutter side of sharing: answers the "app.share" channel and keeps the context and activity
// that DouyinShare works with.
class SharePlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    companion object {
        /**
         * Reading it before onAttachedToEngine has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        var activity: Activity? = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, "app.share").setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // A new channel object with the same name and messenger is enough to clear the handler
        // that was set on attach.
        MethodChannel(binding.binaryMessenger, "app.share").setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing required argument makes its !! throw NullPointerException out of this method,
        // rather than answering with an error.
        when (call.method) {
            "isInstalled" -> result.success(DouyinShare.isInstalled())
            "register" -> {
                DouyinShare.register(call.argument<String>("appid")!!)
                result.success(null)
            }
            "login" -> result.success(DouyinShare.login(call.argument<String>("scope")!!, call.argument<String>("state")!!))
            "share" -> {
                // The whole arguments map is handed on unchecked, so arguments that are not a map
                // throw ClassCastException here.
                DouyinShare.share(call.arguments as Map<String, Any>)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
