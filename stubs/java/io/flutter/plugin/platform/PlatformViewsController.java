// Stand-in for the Flutter embedding (io.flutter.*): Dart creates platform views with "create"
// on the channel "flutter/platform_views"; the view goes into the activity's window.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;

    public PlatformViewsController(BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            if (!"create".equals(call.method)) {
                result.notImplemented();
                return;
            }
            int id = call.<Integer>argument("id");
            String viewType = call.argument("viewType");
            PlatformViewFactory factory = factories.get(viewType);
            if (factory == null) {
                throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
            }
            if (views.containsKey(id)) {
                throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
            }
            byte[] params = call.argument("params");
            Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
            PlatformView view = factory.create(activity, id, args);
            activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.put(id, view);
            result.success(id);
        });
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }
}
