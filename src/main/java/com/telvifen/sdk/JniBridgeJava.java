/*
 * Static bridge between Java and the native library, which its static initializer loads by name
 * before any native method can be used. It keeps one process-wide callback for file and audio
 * requests and one listener for finished motions. The setters replace whatever was there, and the
 * clear methods remove only the object passed in. The static forwarding methods hand requests to
 * those slots, and GLRenderer and Live2DView call the native declarations.
 */
package com.telvifen.sdk;

/**
 * Jni桥
 */
class JniBridgeJava {

    /**
     * These are single shared slots, so the most recently set listener and renderer receive all
     * forwarded calls.
     */
    private static OnLive2DEventListener mEventListener;
    private static Live2DCallback mCallback;

    public JniBridgeJava() {
    }

    public static void setCallback(Live2DCallback callback) {
        mCallback = callback;
    }

    public static void setEventListener(OnLive2DEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Clears the callback only while it is still the given one, so a newer renderer keeps its own.
     */
    public static void clearCallback(Live2DCallback callback) {
        if (mCallback == callback) {
            mCallback = null;
        }
    }

    public static void clearEventListener(OnLive2DEventListener listener) {
        if (mEventListener == listener) {
            mEventListener = null;
        }
    }

    public static void MoveTaskToBack() {
    }

    public static void PlayAudioCallBack(String path) {
        mCallback.handlePlayAudio(path);
    }

    public static byte[] LoadFile(String filePath) {
        return mCallback.handleLoadFile(filePath);
    }

    public static void FinishedMotionCallBack(String motionName, int index, int priority) {
        // A finished motion is dropped when no listener is set.
        if (mEventListener != null) {
            mEventListener.onMotionFinished(motionName, index, priority);
        }
    }

    native public static void nativeOnStart();

    native public static void nativeOnPause();

    native public static void nativeOnStop();

    native public static void nativeOnDestroy();

    native public static void nativeOnSurfaceCreated();

    native public static void nativeOnSurfaceChanged(int w, int h);

    native public static void nativeOnDrawFrame();

    native public static void nativeOnTouchesBegan(float pointX, float pointY);

    native public static void nativeOnTouchesMoved(float pointX, float pointY);

    native public static void nativeOnTouchesEnded(float pointX, float pointY);

    native public static void nativeLoadModel(String dir, String name);

    native public static void nativePlayMotion(String group, int index, int priority);

    native public static void nativePlayExpression(String expressionName);

    /**
     * GLRenderer.onDrawFrame passes values already clamped to the range 0 to 1.
     */
    native public static void nativeSetLipSyncVolume(float volume);

    native public static void nativeSetModelScale(float scaleX, float scaleY);

    native public static void nativeSwitchBackground(String backgroundPath);

    native public static void nativeStopAllMotions();

    /**
     * 加载Live2D的动态库
     */
    private static final String LIBRARY_NAME = "live2d";

    static {
        System.loadLibrary(LIBRARY_NAME);
    }

    public interface Live2DCallback {

        void handlePlayAudio(String path);

        byte[] handleLoadFile(String path);

    }

}
