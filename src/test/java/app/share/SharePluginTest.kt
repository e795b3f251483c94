/*
 * Runs SharePlugin under Robolectric. A stub messenger keeps each channel's handler, the plugin is
 * attached to the application and to a built activity, and every test calls the "app.share"
 * handler directly. Douyin counts as present once its package is installed in the shadow package
 * manager. A login or share that Douyin handles shows up as the next intent the shadow activity
 * recorded.
 */
package app.share

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SharePluginTest {
    /**
     * The package name that installDouyin makes present.
     */
    private val douyin = "com.ss.android.ugc.aweme"
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private lateinit var activity: Activity

    private class Answer : MethodChannel.Result {
        /**
         * "none" means no result method ran, which tells it apart from success(null).
         */
        var value: Any? = "none"
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        /**
         * Only the error code is kept.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    @Before
    fun attach() {
        // The factory's config is process-wide and outlives each test's sandbox state.
        DouYinOpenApiFactory::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, null)
        val messenger = object : BinaryMessenger {
            override fun send(channel: String, method: String, arguments: Any?) {}
            override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) { handlers[channel] = handler }
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = SharePlugin()
        // Passes no texture registry, since SharePlugin does not use one.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, null))
        plugin.onAttachedToActivity { activity }
    }

    /**
     * Throws NullPointerException if the plugin registered no handler for "app.share".
     */
    private fun call(method: String, args: Any? = null): Answer =
        Answer().also { handlers["app.share"]!!.onMethodCall(MethodCall(method, args), it) }

    private fun installDouyin() {
        val info = PackageInfo().apply {
            packageName = douyin
            applicationInfo = ApplicationInfo().apply { packageName = douyin }
        }
        shadowOf(activity.packageManager).installPackage(info)
    }

    @Test
    fun isInstalledFollowsThePackage() {
        assertEquals(false, call("isInstalled").value)
        installDouyin()
        assertEquals(true, call("isInstalled").value)
    }

    @Test
    fun loginBeforeRegisterFails() {
        // The exception leaves onMethodCall because SharePlugin does not catch it.
        assertThrows(IllegalStateException::class.java) { call("login", mapOf("scope" to "user_info", "state" to "s1")) }
    }

    @Test
    fun loginHandsScopeAndStateToDouyin() {
        assertNull(call("register", mapOf("appid" to "key1")).value)
        val args = mapOf("scope" to "user_info", "state" to "s1")
        // Registered but not installed, so login answers false.
        assertEquals(false, call("login", args).value)
        installDouyin()
        assertEquals(true, call("login", args).value)
        // Pops the intent that login started.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(douyin, intent.`package`)
        assertEquals("key1", intent.getStringExtra("client_key"))
        assertEquals("user_info", intent.getStringExtra("scope"))
        assertEquals("s1", intent.getStringExtra("state"))
    }

    @Test
    fun shareHandsMediaStateAndHashtagToDouyin() {
        call("register", mapOf("appid" to "key1"))
        installDouyin()
        val media = arrayListOf("/sdcard/a.mp4", "/sdcard/b.mp4")
        // share answers null, and its arguments come back as extras on the launched intent.
        assertNull(call("share", mapOf("media" to media, "state" to "s2", "hashtag" to "cats")).value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(media, intent.getStringArrayListExtra("media_paths"))
        assertEquals("s2", intent.getStringExtra("state"))
        // A single hashtag arrives as a one-element list.
        assertEquals(arrayListOf("cats"), intent.getStringArrayListExtra("hashtags"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // notImplemented sets the flag and leaves value untouched.
        assertTrue(call("logout").notImplemented)
    }
}
