// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*).
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private final PullAudioInputStreamCallback callback;

    private AudioConfig(PullAudioInputStreamCallback callback) {
        this.callback = callback;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        return new AudioConfig(callback);
    }

    /** What the recognizer reads. */
    public int read(byte[] buffer) {
        return callback.read(buffer);
    }
}
