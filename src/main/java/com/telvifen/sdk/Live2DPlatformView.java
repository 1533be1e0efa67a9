/*
 * Wraps one Live2DView as a Flutter platform view and relays its finished-motion events to Dart
 * over the shared method channel. The plugin reads mDisposed so it stops sending calls to a view
 * that has been torn down.
 */
package com.telvifen.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

public class Live2DPlatformView implements PlatformView, OnLive2DEventListener {
    private Live2DView _glSurfaceView;
    public MethodChannel mChannel;
    public boolean mDisposed;

    public Live2DPlatformView(Context context, MethodChannel channel) {
        mChannel = channel;
        _glSurfaceView = new Live2DView(context);
        // onCreate must come first, because it creates the renderer that onResume then resumes.
        _glSurfaceView.onCreate();
        _glSurfaceView.onResume();
        _glSurfaceView.setOnLive2DEventListener(this);
    }

    @Override
    public View getView() {
        return _glSurfaceView;
    }

    @Override
    public void dispose() {
        // This view's listener is cleared first, so no motion events are posted during or after
        // teardown.
        _glSurfaceView.setOnLive2DEventListener(null);
        // Pause runs before destroy because onDestroy nulls the renderer, and onPause returns
        // early when there is no renderer.
        _glSurfaceView.onPause();
        _glSurfaceView.onDestroy();
        ((ViewGroup) _glSurfaceView.getParent()).removeAllViews();
        mDisposed = true;
    }

    @Override
    public void onMotionFinished(String motionName, int index, int priority) {
        if (mChannel != null) {
            // Posted to the view's UI thread because method channel calls must be made on the
            // platform main thread. An index of 3 and a priority of 2 arrive in Dart as the
            // strings "3" and "2".
            _glSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>() {{
                        put("motionName", motionName);
                        put("index", String.valueOf(index));
                        put("priority", String.valueOf(priority));
                    }};
                    mChannel.invokeMethod("onMotionFinished", map);
                }
            });
        }
    }
}
