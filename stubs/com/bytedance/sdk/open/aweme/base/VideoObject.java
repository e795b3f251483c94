// Stand-in for the Douyin Open SDK's VideoObject (the SDK is not served here).
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
