// Stand-in for the Douyin Open SDK's Share (the SDK is not served here).
package com.bytedance.sdk.open.aweme.share;

import java.util.ArrayList;

import com.bytedance.sdk.open.aweme.base.MediaContent;

public class Share {
    public static class Request {
        public MediaContent mMediaContent;
        public String mState;
        public ArrayList<String> mHashTagList;
        public String callerLocalEntry;
    }
}
