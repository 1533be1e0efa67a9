package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Flutter writes this class for the app: it registers the app's plugins with the
 * engine, and FlutterFragmentActivity.configureFlutterEngine calls it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.telvifen.sdk.Live2DPlatformViewPlugin());
    }
}
