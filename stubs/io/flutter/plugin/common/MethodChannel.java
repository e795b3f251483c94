// Stand-in for the Flutter embedding's MethodChannel (the engine is not served here).
// invokeMethod hands the call to the messenger; the host (engine) delivers incoming calls to the handler.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        // The call is passed on undecoded, unlike Flutter, which encodes it with the channel's
        // codec into a ByteBuffer.
        messenger.send(name, method, arguments);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
