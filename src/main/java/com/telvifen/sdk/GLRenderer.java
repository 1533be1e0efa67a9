/*
 * Drives the native renderer from a GLSurfaceView and supplies the native side with files and
 * audio. The view's GL thread calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, which
 * forward to JniBridgeJava, and the remembered model directory, name and background are replayed
 * on each new surface. Through the static callback slot set in init, the native side asks for file
 * bytes and for sounds to play. Those sounds start on the main thread and stay in a list until
 * they end. A separate lip-sync player's loudness is sampled every frame and passed to native code
 * as a mouth volume between 0 and 1.
 */
package com.telvifen.sdk;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer, JniBridgeJava.Live2DCallback {

    private static final String TAG = "GLRenderer";

    /**
     * Set by init and needed before any audio player is built or asset is read; its main looper
     * also backs mHandler.
     */
    private Context mContext;

    private Handler mHandler;

    /**
     * Players started by native audio requests. Each one removes itself when its playback ends,
     * and stopBackgroundAudios releases the rest.
     */
    private ArrayList<AudioPlayer> mAudioPlayers = new ArrayList<>();

    /**
     * Set by pause and cleared by resume; while true, onDrawFrame sends neither lip volume nor a
     * draw to native code.
     */
    private boolean mIsPause = false;

    // 口型同步声音播放器
    private AudioPlayer mLipSyncPlayer;

    /**
     * Last model and background requested, null until first set. onSurfaceCreated replays them so
     * a recreated surface shows the same scene.
     */
    private String mDir = null;
    private String mName = null;
    private String mBackground = null;

    /**
     * Must run before any other method. It fixes the context and the main-thread handler, and it
     * registers this renderer as the single static native callback, replacing any earlier one.
     */
    public void init(Context context) {
        LogUtil.d(TAG, "init: ");
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        JniBridgeJava.setCallback(this);
    }

    public void loadModel(String dir, String fileName) {
        LogUtil.d(TAG, "loadModel: " + "dir: " + dir + " name: " + fileName);
        // The native load is issued at once, and the arguments are also kept for replay on a later
        // surface.
        JniBridgeJava.nativeLoadModel(dir, fileName);
        mDir = dir;
        mName = fileName;
    }

    public void playLipSyncAudio(String path, AudioPlayer.OnPlaybackListener listener) {
        LogUtil.d(TAG, "playLipSyncAudio: path: " + path);
        // Only one lip-sync player exists at a time, so the previous one is stopped and released
        // first.
        stopLipSyncAudio();
        try {
            mLipSyncPlayer = new AudioPlayer(mContext);
            mLipSyncPlayer.setOnPlaybackListener(listener);
            // Paths with a scheme separator are parsed as URIs, and absolute paths become file
            // URIs. Anything else, such as voice/a.mp3, is read from the app's assets.
            if (path.contains("://")) {
                mLipSyncPlayer.setDataSource(Uri.parse(path));
            } else if (path.startsWith("/")) {
                mLipSyncPlayer.setDataSource(Uri.fromFile(new File(path)));
            } else {
                mLipSyncPlayer.setDataSourceAssets(path);
            }
            mLipSyncPlayer.prepare();
            mLipSyncPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the half-built player is stopped and released, which leaves
            // mLipSyncPlayer null so onDrawFrame sends no lip volume.
            stopLipSyncAudio();
        }
    }

    public void recycle() {
        LogUtil.d(TAG, "recycle: ");
        // Passes this so the static slot is cleared only if no newer renderer has taken it.
        JniBridgeJava.clearCallback(this);
        stopLipSyncAudio();
        mLipSyncPlayer = null;
    }

    public void resume() {
        LogUtil.d(TAG, "resume: ");
        mIsPause = false;
    }

    public void pause() {
        LogUtil.d(TAG, "pause: ");
        mIsPause = true;
        // Pausing stops all sound, and resume does not restart it.
        stopLipSyncAudio();
        stopBackgroundAudios();
    }

    public void setBackground(String path) {
        LogUtil.d(TAG, "setBackground: path: " + path);
        // Like loadModel, this switches at once and keeps the path for replay.
        JniBridgeJava.nativeSwitchBackground(path);
        mBackground = path;
    }

    public void stopBackgroundAudios() {
        LogUtil.d(TAG, "stopBackgroundAudios: ");
        for (AudioPlayer player : mAudioPlayers) {
            player.release();
        }
        mAudioPlayers.clear();
    }

    public void stopLipSyncAudio() {
        LogUtil.d(TAG, "stopLipSyncAudio: ");
        if (mLipSyncPlayer != null) {
            mLipSyncPlayer.stop();
            mLipSyncPlayer.release();
            mLipSyncPlayer = null;
        }
    }

    /**
     * Plays a one-shot sound requested by native code, using the same path rules as
     * playLipSyncAudio. The player releases itself and leaves mAudioPlayers when its playback
     * ends.
     */
    private void playAudioAndAutoRelease(String path) {
        AudioPlayer player = null;
        try {
            player = new AudioPlayer(mContext);
            if (path.contains("://")) {
                player.setDataSource(Uri.parse(path));
            } else if (path.startsWith("/")) {
                player.setDataSource(Uri.fromFile(new File(path)));
            } else {
                player.setDataSourceAssets(path);
            }
            player.setOnPlaybackListener(new AudioPlayer.OnPlaybackListener() {
                @Override
                public void onPlayBackReady(AudioPlayer audioPlayer) {

                }

                @Override
                public void onPlaybackEnd(AudioPlayer audioPlayer) {
                    audioPlayer.release();
                    mAudioPlayers.remove(audioPlayer);
                }
            });
            player.prepare();
            player.start();
            // Added only after start returns; a player that throws earlier is released instead.
            mAudioPlayers.add(player);
        } catch (Exception e) {
            e.printStackTrace();
            // Player is null only if the constructor threw. Any player that was built is released
            // here, because a failed player never enters the list.
            if (player != null) {
                player.release();
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.d(TAG, "onSurfaceCreated: ");
        // Native state is stopped and restarted before surface setup, because a new surface comes
        // with a new GL context and the GL resources of the old one are lost.
        JniBridgeJava.nativeOnStop();
        JniBridgeJava.nativeOnStart();
        JniBridgeJava.nativeOnSurfaceCreated();
        // Only what was requested is replayed, and a model needs both its directory and its name.
        if (mDir != null && mName != null) {
            JniBridgeJava.nativeLoadModel(mDir, mName);
        }
        if (mBackground != null) {
            JniBridgeJava.nativeSwitchBackground(mBackground);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.d(TAG, "onSurfaceChanged: " + "width: " + width + " height: " + height);
        JniBridgeJava.nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mIsPause) {
            return;
        }
        // The field is read once into a local, so the null check and the RMS read use the same
        // player even if another thread stops it in between.
        AudioPlayer lipSyncPlayer = mLipSyncPlayer;
        if (lipSyncPlayer != null) {
            // The value is the cube root of RMS over 5000, clamped to 1. An RMS of 625 gives
            // 0.125, whose cube root is 0.5. An RMS of 5000 gives 1, and 40000 gives 2, which is
            // clamped to 1.
            float value = (float) Math.cbrt(lipSyncPlayer.getCurrentRMS() / 5000.0);
            JniBridgeJava.nativeSetLipSyncVolume(value > 1f ? 1f : value);
        }
        JniBridgeJava.nativeOnDrawFrame();
    }

    @Override
    public void handlePlayAudio(String path) {
        LogUtil.d(TAG, "handlePlayAudio: path: " + path);
        // Requests from any other thread are posted to the main looper, so players are created,
        // started and added to mAudioPlayers on the main thread.
        if (Thread.currentThread() != mContext.getMainLooper().getThread()) {
            mHandler.post(() -> playAudioAndAutoRelease(path));
        } else {
            playAudioAndAutoRelease(path);
        }
    }

    @Override
    public byte[] handleLoadFile(String filePath) {
        LogUtil.d(TAG, "handleLoadFile: " + "filePath: " + filePath);
        byte[] buffer = null;
        InputStream in = null;
        try {
            // Absolute paths are read from the file system, and all others from the app's assets.
            if (filePath.startsWith("/")) {
                in = new FileInputStream(filePath);
            } else {
                in = mContext.getAssets().open(filePath);
            }
            // The whole stream is read into one buffer sized by available(), until it is full. The
            // method returns null if opening or reading throws.
            int size = in.available();
            buffer = new byte[size];
            new DataInputStream(in).readFully(buffer, 0, size);
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether reading succeeded or not, and a close failure is only
            // logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
