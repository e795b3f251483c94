// Stand-in for the Flutter embedding's BinaryMessenger (the engine is not served here).
// The engine side gets every call that a MethodChannel sends, already decoded, and keeps each
// channel's handler to deliver Dart's calls to.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's send takes an encoded ByteBuffer rather than a method name and arguments.
     */
    void send(String channel, String method, Object arguments);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
