// Stand-in for Flutter's BinaryMessenger. No Dart side runs here: the messenger keeps the
// handler set on each channel name, so that whoever plays the Dart side can call a method
// handler or listen through a stream handler directly.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodCallHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodCallHandlers.get(channel);
    }

    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return streamHandlers.get(channel);
    }
}
