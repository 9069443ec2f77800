// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine), which no registry serves.
// It holds the in-process messenger and the plugins; no Dart runs here.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor);
    }

    @NonNull
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }
}
