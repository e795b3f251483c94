/*
 * Replays a JSON calls file against the Engine under Robolectric. The whole spec first sets device
 * state; then, for each call, its listed packages are installed before the call is printed and
 * made, so the call can see them. Every answer and event reaches stdout through the Engine's print
 * callback.
 */
package host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The host example: Robolectric is Android's host here, and Engine does the engine's part. It
 * reads the calls file named by -Dcalls (device state, then each call: channel, method, arguments,
 * optional waitMs, timeoutMs and packages to install first), makes each call and prints every answer and event.
 * Run: mvn -q test -Dtest=Host -Dcalls=examples/calls.json
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        val spec = JSONObject(File(System.getProperty("calls", "examples/calls.json")).readText())
        val engine = Engine { println(it) }
        engine.setUp(spec)
        val calls = spec.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            // A call with no install array installs nothing.
            val install = call.optJSONArray("install") ?: JSONArray()
            for (j in 0 until install.length()) engine.installPackage(install.getString(j))
            println("call ${call.getString("method")} ${Engine.show(Engine.plain(call.opt("arguments")))}")
            // Channel defaults to texture_render, waitMs to 0 and timeoutMs to 10000. The
            // arguments pass through Engine.plain here just as in the printout above.
            engine.call(call.optString("channel", "texture_render"), call.getString("method"), Engine.plain(call.opt("arguments")),
                call.optLong("waitMs", 0), call.optLong("timeoutMs", 10000))
        }
    }
}
