// Stand-in for the Flutter embedding's MethodCall: a method name and its map of arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // A list argument gives null here; Flutter throws ClassCastException.
        return arguments instanceof Map ? ((Map<String, T>) arguments).get(key) : null;
    }
}
