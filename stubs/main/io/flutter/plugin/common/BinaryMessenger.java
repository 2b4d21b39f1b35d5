// Stand-in for Flutter's BinaryMessenger, carrying method calls in process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call of the platform's to the Dart side. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
