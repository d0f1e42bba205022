// Stand-in for the Flutter embedding's BinaryMessenger (a host engine, not rebuilt): channels
// pass their handlers by channel name; calls pass as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the MethodCallHandler or StreamHandler of a channel; null removes it. */
    void setMessageHandler(String channel, Object handler);
}
