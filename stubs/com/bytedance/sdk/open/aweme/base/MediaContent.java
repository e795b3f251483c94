// Stand-in for the Douyin Open SDK's MediaContent (the SDK is not served here).
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public VideoObject mMediaObject;
}
