// Stand-in for the Flutter embedding's BinaryMessenger: method calls are passed as objects, not
// encoded, and send is the Dart side's entry.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a call from the Dart side; a channel without a handler is not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Handler runs synchronously here; Flutter delivers Dart's messages asynchronously on the
        // main thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
