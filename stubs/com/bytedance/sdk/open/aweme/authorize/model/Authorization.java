// Stand-in for the Douyin Open SDK's Authorization (the SDK is not served here).
package com.bytedance.sdk.open.aweme.authorize.model;

public class Authorization {
    public static class Request {
        public String scope;
        public String state;
    }
}
