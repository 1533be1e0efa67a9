/*
 * A GLSurfaceView that owns a GLRenderer and turns touch input and API calls into native calls.
 * onCreate must run before any other method, since they all use the renderer it builds. onDestroy
 * drops that renderer, and after that only onPause checks for it. Touches, motion play, motion
 * stop and teardown are queued onto the GL thread with queueEvent. Audio, background and model
 * requests go to the renderer directly.
 */
package com.telvifen.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Live2DView extends GLSurfaceView implements View.OnTouchListener {

    private static final String TAG = "Live2DView";

    private GLRenderer mGLRenderer;

    private OnLive2DEventListener mEventListener;

    public Live2DView(Context context) {
        super(context);
    }

    public Live2DView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate() {
        LogUtil.d(TAG, "onCreate: ");
        mGLRenderer = new GLRenderer();
        mGLRenderer.init(getContext());
        // The GLES 2 context version must be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(mGLRenderer);
        // Continuous mode makes onDrawFrame run every frame, which is also where the lip volume is
        // updated.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setOnTouchListener(this);
    }

    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy: ");
        setOnLive2DEventListener(null);
        // Native teardown is queued so that it runs on the GL thread.
        queueEvent(JniBridgeJava::nativeOnDestroy);
        // Recycle releases the static callback and the lip-sync audio. The renderer is then
        // dropped, and onPause checks for that.
        mGLRenderer.recycle();
        mGLRenderer = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Coordinates are copied out now because the lambdas run later on the GL thread, after the
        // event object may have been reused.
        float viewX = event.getX();
        float viewY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                queueEvent(() -> JniBridgeJava.nativeOnTouchesBegan(viewX, viewY));
                break;
            case MotionEvent.ACTION_MOVE:
                queueEvent(() -> JniBridgeJava.nativeOnTouchesMoved(viewX, viewY));
                break;
            case MotionEvent.ACTION_UP:
                queueEvent(() -> JniBridgeJava.nativeOnTouchesEnded(viewX, viewY));
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events coming after a down. Other actions,
        // such as cancel, reach no native code.
        return true;
    }

    @Override
    public void onPause() {
        // After onDestroy there is no renderer, so nothing is paused.
        if (mGLRenderer == null) {
            return;
        }
        LogUtil.d(TAG, "onPause: ");
        // Drawing and all audio stop first, and the native pause and stop are queued on the GL
        // thread before super.onPause is called.
        mGLRenderer.pause();
        queueEvent(() -> {
            JniBridgeJava.nativeOnPause();
            JniBridgeJava.nativeOnStop();
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume: ");
        // The GL thread is resumed before drawing is re-enabled. The renderer must exist here, so
        // onCreate has to have run.
        super.onResume();
        mGLRenderer.resume();
    }

    public void setOnLive2DEventListener(OnLive2DEventListener listener) {
        // Null takes back only the listener this view set, so a newer view keeps its own.
        if (listener == null) {
            JniBridgeJava.clearEventListener(mEventListener);
        } else {
            JniBridgeJava.setEventListener(listener);
        }
        mEventListener = listener;
    }

    @Deprecated
    public void setModelScale(float x, float y) {
        LogUtil.d(TAG, "setModelScale: " + "x = " + x + ", y = " + y);
        JniBridgeJava.nativeSetModelScale(x, y);
    }

    @Deprecated
    public void playMotion(String group, int index, int priority) {
        LogUtil.d(TAG, "playMotion: " + "group = " + group + ", index = " + index + ", priority = " + priority);
        queueEvent(() -> JniBridgeJava.nativePlayMotion(group, index, priority));
    }

    @Deprecated
    public void stopPlayMotion() {
        LogUtil.d(TAG, "stopPlayMotion: ");
        queueEvent(JniBridgeJava::nativeStopAllMotions);
        // Also releases the sounds that native code started through handlePlayAudio.
        mGLRenderer.stopBackgroundAudios();
    }

    public void playExpression(String name) {
        LogUtil.d(TAG, "playExpression: " + "name = " + name);
        // Unlike motions, the expression call is made directly on the caller's thread.
        JniBridgeJava.nativePlayExpression(name);
    }

    public void setBackground(String path) {
        LogUtil.d(TAG, "setBackground: " + "path = " + path);
        mGLRenderer.setBackground(path);
    }

    public void playSoundWithLipSync(String path, AudioPlayer.OnPlaybackListener listener) {
        LogUtil.d(TAG, "playSoundWithLipSync: " + "path = " + path);
        mGLRenderer.playLipSyncAudio(path, listener);
    }

    public void stopSoundWithLipSync() {
        LogUtil.d(TAG, "stopSoundWithLipSync: ");
        mGLRenderer.stopLipSyncAudio();
    }

    public void loadModel(String dir, String fileName) {
        LogUtil.d(TAG, "loadModel: dir = " + dir + ", name = " + fileName);
        mGLRenderer.loadModel(dir, fileName);
    }

    public void touchEvent(String name, float pointX, float pointY) {
        // Names come from Dart: touchDown, touchMove and touchUp map to begin, move and end, and
        // any other name is ignored.
        switch (name) {
            case "touchDown":
                queueEvent(() -> JniBridgeJava.nativeOnTouchesBegan(pointX, pointY));
                break;
            case "touchMove":
                queueEvent(() -> JniBridgeJava.nativeOnTouchesMoved(pointX, pointY));
                break;
            case "touchUp":
                queueEvent(() -> JniBridgeJava.nativeOnTouchesEnded(pointX, pointY));
            default:
                break;
        }
    }
}
