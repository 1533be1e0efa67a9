/*
 * Connects Dart to the native view. On attach it opens the method channel, makes itself the
 * handler, and registers the view factory under its view type name. Each incoming call is routed
 * to the factory's latest view. Lip-sync playback start and end are reported back to Dart over the
 * same channel. Because the plugin itself is the playback listener, those reports also pass
 * through the latest view's UI thread.
 */
package com.telvifen.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

public class Live2DPlatformViewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, AudioPlayer.OnPlaybackListener {

    private MethodChannel mChannel;
    private Live2DPlatformViewFactory mFactory;

    /**
     * Records app pause messages so that onAppResumed resumes the view only after a recorded
     * pause. It starts as true.
     */
    private boolean mIsPaused = true;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mChannel = new MethodChannel(binding.getBinaryMessenger(), "com.telvifen.sdk/flutter_live2d");
        mChannel.setMethodCallHandler(this);
        mFactory = new Live2DPlatformViewFactory(StandardMessageCodec.INSTANCE, mChannel);
        binding.getPlatformViewRegistry().registerViewFactory("com.telvifen.sdk/android_view", mFactory);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String methodName = call.method;
        // Before the first view is created, or once the latest one is disposed, no view can take
        // the call.
        Live2DPlatformView platformView = mFactory.mPlatformView;
        if (platformView == null || platformView.mDisposed) {
            result.error("NO_VIEW", "No Live2D view", null);
            return;
        }
        Live2DView live2DView = (Live2DView) platformView.getView();
        if (methodName.equals("touchEvent")) {
            String eventName = (String) call.argument("eventName");
            // The coordinates must be sent as Dart doubles, since they are cast to Double before
            // being narrowed to float.
            double pointX = (Double) call.argument("pointX");
            double pointY = (Double) call.argument("pointY");
            live2DView.touchEvent(eventName, (float) pointX, (float) pointY);
        } else if (methodName.equals("loadModel")) {
            String directory = (String) call.argument("directory");
            String fileName = (String) call.argument("fileName");
            live2DView.loadModel(directory, fileName);
        } else if (methodName.equals("setBackground")) {
            String path = (String) call.argument("path");
            live2DView.setBackground(path);
        } else if (methodName.equals("playMotion")) {
            String group = (String) call.argument("group");
            // index and priority must be sent as Dart ints, which arrive here as Integer.
            int index = (Integer) call.argument("index");
            int priority = (Integer) call.argument("priority");
            live2DView.playMotion(group, index, priority);
        } else if (methodName.equals("stopPlayMotion")) {
            live2DView.stopPlayMotion();
        } else if (methodName.equals("playExpression")) {
            String name = (String) call.argument("name");
            live2DView.playExpression(name);
        } else if (methodName.equals("playSoundWithLipSync")) {
            String path = (String) call.argument("path");
            // The plugin is the playback listener, so the ready and end events for this sound
            // reach Dart.
            live2DView.playSoundWithLipSync(path, this);
        } else if (methodName.equals("stopSoundWithLipSync")) {
            live2DView.stopSoundWithLipSync();
        } else if (methodName.equals("onAppPaused")) {
            live2DView.onPause();
            mIsPaused = true;
        } else if (methodName.equals("onAppResumed")) {
            // Repeated resume messages therefore call the view's onResume at most once per
            // recorded pause.
            if (mIsPaused) {
                live2DView.onResume();
            }
            mIsPaused = false;
        } else if (methodName.equals("onAppInactive")) {
        } else {
            Log.e("methodName", " not implemented");
            // Returns here so the result is answered only once. Every other recognized call,
            // including onAppInactive, falls through to success.
            result.notImplemented();
            return;
        }
        result.success(null);
    }

    @Override
    public void onPlayBackReady(AudioPlayer audioPlayer) {
        // Posted through the latest view so that the channel is called on the main thread.
        mFactory.mPlatformView.getView().post(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onPlayBackReady", null);
            }
        });
    }

    @Override
    public void onPlaybackEnd(AudioPlayer audioPlayer) {
        mFactory.mPlatformView.getView().post(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onPlaybackEnd", null);
            }
        });
    }
}
