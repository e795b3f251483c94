// Stand-in for the Douyin Open SDK's DouYinOpenApiFactory (the SDK is not served here).
// init keeps the app's config; create builds an API for an activity and needs init first.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;

    public static void init(DouYinOpenConfig openConfig) {
        config = openConfig;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (config == null) {
            throw new IllegalStateException("DouYinOpenApiFactory.init must be called before create");
        }
        return new DouYinOpenApi(activity, config.clientKey);
    }
}
