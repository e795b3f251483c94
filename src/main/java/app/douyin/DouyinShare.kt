/*
 * Shares videos and requests authorization through the Douyin open SDK, on behalf of a plugin that
 * holds the Android context and activity. register must run first, because each login or share
 * call creates a fresh SDK API object from the globally initialised factory and binds it to the
 * current activity. A share call takes a loosely typed map and turns it into one video share
 * request.
 */
package app.douyin

import android.content.pm.PackageManager

import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

import app.share.SharePlugin

class DouyinShare {
    companion object {
        // Checks whether the Douyin app package is present on the device
        fun isInstalled(): Boolean {
            try {
                // The lookup throws NameNotFoundException when the package is absent, which the
                // catch turns into false.
                SharePlugin.context.packageManager.getApplicationInfo("com.ss.android.ugc.aweme", PackageManager.GET_UNINSTALLED_PACKAGES)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }
        }
        fun register(appid: String) {
            // This initialises factory-wide state that every later create call relies on.
            DouYinOpenApiFactory.init(DouYinOpenConfig(appid))
        }
        fun login(scope: String, state: String): Boolean {
            val douYinOpenApi: DouYinOpenApi = DouYinOpenApiFactory.create(SharePlugin.activity)
            val request: Authorization.Request = Authorization.Request()
            request.scope = scope
            request.state = state
            // The caller gets only the SDK's boolean from authorize, and state is passed through
            // unchanged.
            return douYinOpenApi.authorize(request)
        }
        fun share(args: Map<String, Any>) {
            val douYinOpenApi: DouYinOpenApi = DouYinOpenApiFactory.create(SharePlugin.activity)
            val request: Share.Request = Share.Request()

            val mediaContent: MediaContent = MediaContent()
            val video: VideoObject = VideoObject()
            // "media" is required and must be an ArrayList of strings, or this cast throws.
            video.mVideoPaths = args["media"] as ArrayList<String>
            mediaContent.mMediaObject = video

            request.mMediaContent = mediaContent
            // Optional keys are copied only when present, and each must hold a String.
            if (args["state"] != null) {
                request.mState = args["state"] as String
            }
            if (args["hashtag"] != null) {
                // A single hashtag string becomes a one-element list.
                request.mHashTagList = arrayListOf(args["hashtag"] as String);
            }
            if (args["callerLocalEntry"] != null) {
            request.callerLocalEntry = args["callerLocalEntry"] as String;
            }
            douYinOpenApi.share(request);
        }
    }
}
