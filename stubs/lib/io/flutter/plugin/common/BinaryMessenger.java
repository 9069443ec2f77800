// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which no registry serves.
// Channels deliver in-process: each channel registers its handler here by name, and the host looks it up.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
}
