// Stand-in for the Douyin Open SDK's DouYinOpenApi (the SDK is not served here).
// Each request is handed to the Douyin app by an Intent aimed at its package, carrying the
// request's contents as extras; the answer is whether the app was there to take it.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.share.Share;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = DOUYIN_PACKAGE + ".AUTHORIZE";
    public static final String ACTION_SHARE = DOUYIN_PACKAGE + ".SHARE";

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean authorize(Authorization.Request request) {
        Intent intent = new Intent(ACTION_AUTHORIZE)
                .putExtra("client_key", clientKey)
                .putExtra("scope", request.scope)
                .putExtra("state", request.state);
        return send(intent);
    }

    public boolean share(Share.Request request) {
        Intent intent = new Intent(ACTION_SHARE)
                .putExtra("client_key", clientKey)
                .putStringArrayListExtra("media_paths", request.mMediaContent.mMediaObject.mVideoPaths)
                .putExtra("state", request.mState)
                .putStringArrayListExtra("hashtags", request.mHashTagList)
                .putExtra("caller_local_entry", request.callerLocalEntry);
        return send(intent);
    }

    private boolean send(Intent intent) {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(intent.setPackage(DOUYIN_PACKAGE));
        return true;
    }
}
