// Stand-in for the Flutter embedding (io.flutter.*): Dart creates platform views with "create"
// and disposes them with "dispose" on the channel "flutter/platform_views"; each view goes into
// the activity's window in a container of its own.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's controller draws views through virtual displays or hybrid composition and also handles
 * resize, touch and direction calls, but this stub only puts each view full-window over the
 * activity's content and answers every other method notImplemented.
 */
public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;

    public PlatformViewsController(BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            if ("dispose".equals(call.method)) {
                PlatformView view = views.remove(call.<Integer>argument("id"));
                if (view == null) {
                    throw new IllegalStateException("Trying to dispose a platform view with unknown id: " + call.argument("id"));
                }
                View container = (View) view.getView().getParent();
                view.dispose();
                ((ViewGroup) container.getParent()).removeView(container);
                result.success(null);
                return;
            }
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
            // The width, height and direction that Flutter sends with create are ignored here.
            PlatformView view = factory.create(activity, id, args);
            FrameLayout container = new FrameLayout(activity);
            container.addView(view.getView());
            activity.addContentView(container, new ViewGroup.LayoutParams(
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
