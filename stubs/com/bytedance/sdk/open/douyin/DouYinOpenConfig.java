// Stand-in for the Douyin Open SDK's DouYinOpenConfig (the SDK is not served here).
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
    public final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
