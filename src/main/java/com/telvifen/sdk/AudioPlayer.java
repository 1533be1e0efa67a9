/*
 * Plays one media item through ExoPlayer and taps the decoded PCM so that callers can poll a
 * loudness level. CustomRenderFactory wraps the sink of every audio renderer in a CustomAudioSink.
 * That sink passes each new buffer to onHandleBuffer, which copies it into a queue as 16-bit
 * samples with its presentation time. The player listener anchors mStartTimeMs when playback
 * starts, and getCurrentRMS uses it to drop buffers already due and measure the newest one.
 * Callers set a data source, call prepare, then call start; after release no other method may be
 * used.
 */
package com.telvifen.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class AudioPlayer implements OnHandleBufferListener {
    private static final String TAG = "AudioPlayer";
    private Context mContext;
    private ExoPlayer mPlayer;
    private int mSampleRateHz;
    private int mChannelCount;
    private long mStartTimeMs;
    private int mEncoding;
    /**
     * Queue of copied sample buffers in arrival order. onHandleBuffer fills it from ExoPlayer's
     * playback thread and getCurrentRMS empties it from the front; both methods are synchronized
     * on this object.
     */
    private ArrayList<AudioBuffer> mAudioBufferList = new ArrayList<>();
    private OnPlaybackListener mOnPlaybackEndListener;
    /**
     * Set only by startAndAutoRelease and never cleared. When true, reaching the end releases the
     * player.
     */
    private boolean mIsAutoRelease = false;
    /**
     * Newest buffer whose presentation time has passed. It is kept between calls, so getCurrentRMS
     * repeats its level until a later buffer falls due.
     */
    private short[] mBuffer = null;

    public AudioPlayer(Context context) {
        mContext = context;

        DefaultRenderersFactory factory = new CustomRenderFactory(context, this);
        mPlayer = new ExoPlayer.Builder(context)
                .setRenderersFactory(factory)
                .build();
        mPlayer.addListener(new Player.Listener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                LogUtil.d(TAG, "onIsPlayingChanged: " + isPlaying);
                if (isPlaying) {
                    Format format = mPlayer.getAudioFormat();
                    mSampleRateHz = format.sampleRate;
                    mChannelCount = format.channelCount;
                    // Wall-clock anchor that getCurrentRMS compares buffer presentation times
                    // against: when position 0 would have played, so it also holds after a pause
                    // or a seek.
                    mStartTimeMs = System.currentTimeMillis() - mPlayer.getCurrentPosition();
                } else {
                    // Zero makes deltaMs in getCurrentRMS equal to the current epoch time in
                    // milliseconds. That exceeds every presentationMs, since the modulo keeps
                    // those below 1,000,000, so a poll while paused drains the whole queue down to
                    // its last buffer.
                    mStartTimeMs = 0;
                }
            }


            @Override
            public void onPlaybackStateChanged(int state) {
                LogUtil.d(TAG, "onPlaybackStateChanged: " + state);
                if (state == Player.STATE_ENDED) {
                    if (mIsAutoRelease) {
                        // Runs before the end callback, so the listener receives a player that is
                        // already released and must not call its other methods.
                        release();
                    }

                    if (mOnPlaybackEndListener != null) {
                        mOnPlaybackEndListener.onPlaybackEnd(AudioPlayer.this);
                    }
                } else if (state == Player.STATE_READY) {
                    // Can fire more than once, each time the player returns to the ready state,
                    // for example after buffering.
                    if (mOnPlaybackEndListener != null)
                        mOnPlaybackEndListener.onPlayBackReady(AudioPlayer.this);
                }
            }
        });
    }

    /**
     * Each sample is squared as an int, which cannot overflow because 32768 squared is
     * 1,073,741,824. Example: samples {3, -4} give (9 + 16) / 2 = 12.5 and a result of about 3.54.
     * With length 0, dataCount stays 0 and the division yields NaN.
     */
    private double calculateRMS(final short[] buffer, final int offset, final int length) {
        double squareSum = 0; // ひとつのデータを求めるため二乗平均用の加算値
        int dataCount = 0; // データの数
        for (int index = offset; index < (offset + length); index += 1) {
            int data = (buffer[index]);
            squareSum += data * data;
            dataCount += 1;
        }
        // RMS(Root Mean Square)：二乗平均平方根を返す
        return Math.sqrt(squareSum / dataCount);
    }

    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    /**
     * Returns 0 when nothing is queued, even if an older buffer was measured before. Otherwise it
     * advances to the newest buffer that is due and returns its RMS, with all channels' samples
     * taken together.
     */
    public synchronized double getCurrentRMS() {
        if (mAudioBufferList.isEmpty()) {
            return 0;
        }

        long deltaMs = System.currentTimeMillis() - mStartTimeMs;
        while (!mAudioBufferList.isEmpty()) {
            AudioBuffer audioBuffer = mAudioBufferList.get(0);
            if (audioBuffer == null)
                break;
            // Microseconds become milliseconds and then wrap every 1,000,000 ms. For example,
            // 2,500,000 us gives 2500, while 1,000,250,000 us gives 250.
            long presentationMs = (audioBuffer.presentationTimeUs / 1000) % 1000000;
            // Relies on the queue being in presentation order. Example: with deltaMs 1000 and
            // buffers at 900, 980 and 1020 ms, the first two are removed, mBuffer ends as the 980
            // ms one, and 1020 stays queued.
            if (presentationMs <= deltaMs) {
                mAudioBufferList.remove(0);
                mBuffer = audioBuffer.buffer;
            } else {
                break;
            }
        }

        if (mBuffer == null) {
            return 0;
        }

        return calculateRMS(mBuffer, 0, mBuffer.length);
    }

    @Override
    public synchronized void onHandleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        // The short view starts at the byte buffer's current position, and reading it moves only
        // the view's own position. The wrapped sink therefore still sees every byte afterwards.
        // Samples are read as 16-bit values in the buffer's byte order.
        ShortBuffer sb = buffer.asShortBuffer();
        short[] shortBuffer = new short[sb.remaining()];
        sb.get(shortBuffer);

        AudioBuffer audioBuffer = new AudioBuffer();
        audioBuffer.buffer = shortBuffer;
        audioBuffer.presentationTimeUs = presentationTimeUs;
        audioBuffer.encodedAccessUnitCount = encodedAccessUnitCount;
        mAudioBufferList.add(audioBuffer);
    }

    public void prepare() {
        LogUtil.d(TAG, "prepare: ");
        mPlayer.prepare();
    }

    public void release() {
        LogUtil.d(TAG, "release: ");
        // Once the field is nulled, any later call on this object that uses the player throws
        // NullPointerException.
        mPlayer.release();
        mPlayer = null;
    }

    public void setDataSource(Uri uri) {
        LogUtil.d(TAG, "setDataSource: uri: " + uri);
        mPlayer.setMediaItem(MediaItem.fromUri(uri));
    }

    public void setDataSourceAssets(String path) {
        Uri uri = Uri.parse("asset:///" + path);
        setDataSource(uri);
    }

    public void setOnPlaybackListener(OnPlaybackListener listener) {
        mOnPlaybackEndListener = listener;
    }

    /**
     * Sound begins only once a media item is set and prepare has run.
     */
    public void start() {
        LogUtil.d(TAG, "start: ");
        mPlayer.setPlayWhenReady(true);
        mPlayer.play();
    }

    public void startAndAutoRelease() {
        mIsAutoRelease = true;
        start();
    }

    public void stop() {
        LogUtil.d(TAG, "stop: ");
        mPlayer.setPlayWhenReady(false);
        // ExoPlayer's stop returns the player to the idle state, so prepare is needed again before
        // start plays anything.
        mPlayer.stop();
    }

    public interface OnPlaybackListener {
        void onPlayBackReady(AudioPlayer player);

        void onPlaybackEnd(AudioPlayer player);
    }

    public static final class AudioBuffer {
        public long presentationTimeUs;
        public int encodedAccessUnitCount;
        public short[] buffer;

        private AudioBuffer() {
        }
    }


    /**
     * Changes only the audio renderers. Each one is built around a CustomAudioSink that wraps the
     * sink ExoPlayer supplied, so every decoded buffer passes through it.
     */
    public static final class CustomRenderFactory extends DefaultRenderersFactory {
        private OnHandleBufferListener mAudioBufferSink;

        public CustomRenderFactory(Context context,
                                   OnHandleBufferListener audioBufferSink) {
            super(context);
            mAudioBufferSink = audioBufferSink;
        }

        @Override
        public void buildAudioRenderers(Context context, int extensionRendererMode,
                                        MediaCodecSelector mediaCodecSelector,
                                        boolean enableDecoderFallback, AudioSink audioSink,
                                        Handler eventHandler,
                                        AudioRendererEventListener eventListener,
                                        ArrayList<Renderer> out) {
            CustomAudioSink customAudioSink = new CustomAudioSink(audioSink, mAudioBufferSink);
            super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
                    customAudioSink, eventHandler, eventListener, out);
        }
    }

    public static final class CustomAudioSink extends ForwardingAudioSink {
        private OnHandleBufferListener mAudioBufferSink;
        /**
         * The buffer that the wrapped sink last left partly unconsumed, or null.
         */
        private ByteBuffer mPendingBuffer;

        public CustomAudioSink(AudioSink audioSink, OnHandleBufferListener audioBufferSink) {
            super(audioSink);
            mAudioBufferSink = audioBufferSink;

        }

        @Override
        public boolean handleBuffer(
                ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
                throws InitializationException, WriteException {

            // Copied before the wrapped sink consumes the buffer, while its contents are still
            // unread. A buffer the wrapped sink could not take in full comes again, and is copied
            // only the first time.
            if (buffer != mPendingBuffer) {
                mAudioBufferSink.onHandleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
            }

            boolean result = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
            // Cleared once a buffer is fully taken, so a later call with that same ByteBuffer
            // object counts as new data and is copied again.
            mPendingBuffer = result ? null : buffer;
            return result;
        }
    }

}
