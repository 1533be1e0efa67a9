package com.telvifen.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

import j5.a_2;

import q5.j_2;
import q5.k_2;
import q5.n_2;

/**
 * Routes every method call to the Live2DView of the factory's latest platform view. It is also the
 * listener for all lip sync playback events.
 */
public class Live2DPlatformViewPlugin implements a_2, k_2.c_2, AudioPlayer.OnPlaybackListener {

    private k_2 mChannel;
    private Live2DPlatformViewFactory mFactory;

    /**
     * Starts true so the first onAppResumed resumes the view. A resume without a pause in between
     * is ignored.
     */
    private boolean mIsPaused = true;

    @Override
    public void onAttachedToEngine(@NonNull a_2.b_2 binding) {
        mChannel = new k_2(binding.b(), "com.telvifen.sdk/flutter_live2d");
        mChannel.e(this);
        mFactory = new Live2DPlatformViewFactory(n_2.a, mChannel);
        binding.d().a("com.telvifen.sdk/android_view", mFactory);
    }

    @Override
    public void onDetachedFromEngine(@NonNull a_2.b_2 binding) {
        mChannel.e(null);
    }

    @Override
    public void onMethodCall(@NonNull j_2 call, @NonNull k_2.d_2 result) {
        String methodName = call.a;
        // Requires a platform view to have been created already, because mPlatformView is used
        // without a check.
        Live2DView live2DView = (Live2DView) mFactory.mPlatformView.getView();
        if (methodName.equals("touchEvent")) {
            String eventName = (String) call.a("eventName");
            // Coordinates must arrive as Double values, and index and priority as Integer values.
            // Otherwise the casts or unboxing throw.
            double pointX = (Double) call.a("pointX");
            double pointY = (Double) call.a("pointY");
            live2DView.touchEvent(eventName, (float) pointX, (float) pointY);
        } else if (methodName.equals("loadModel")) {
            String directory = (String) call.a("directory");
            String fileName = (String) call.a("fileName");
            live2DView.loadModel(directory, fileName);
        } else if (methodName.equals("setBackground")) {
            String path = (String) call.a("path");
            live2DView.setBackground(path);
        } else if (methodName.equals("playMotion")) {
            String group = (String) call.a("group");
            int index = (Integer) call.a("index");
            int priority = (Integer) call.a("priority");
            live2DView.playMotion(group, index, priority);
        } else if (methodName.equals("stopPlayMotion")) {
            live2DView.stopPlayMotion();
        } else if (methodName.equals("playExpression")) {
            String name = (String) call.a("name");
            live2DView.playExpression(name);
        } else if (methodName.equals("playSoundWithLipSync")) {
            String path = (String) call.a("path");
            // Passing this plugin as listener means ready and end events are forwarded for every
            // lip sync sound.
            live2DView.playSoundWithLipSync(path, this);
        } else if (methodName.equals("stopSoundWithLipSync")) {
            live2DView.stopSoundWithLipSync();
        } else if (methodName.equals("onAppPaused")) {
            // Also stops all audio through GLRenderer.pause.
            live2DView.onPause();
            mIsPaused = true;
        } else if (methodName.equals("onAppResumed")) {
            if (mIsPaused) {
                live2DView.onResume();
            }
            mIsPaused = false;
        } else if (methodName.equals("onAppInactive")) {
        } else {
            Log.e("methodName", " not implemented");
            result.c();
        }
    }

    @Override
    public void onPlayBackReady(AudioPlayer audioPlayer) {
        // Posted to the view so mChannel is used on the UI thread, whichever thread the player
        // reports from.
        mFactory.mPlatformView.getView().post(new Runnable() {
            @Override
            public void run() {
                mChannel.c("onPlayBackReady", null);
            }
        });
    }

    @Override
    public void onPlaybackEnd(AudioPlayer audioPlayer) {
        mFactory.mPlatformView.getView().post(new Runnable() {
            @Override
            public void run() {
                mChannel.c("onPlaybackEnd", null);
            }
        });
    }
}
