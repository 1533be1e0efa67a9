// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*).
package com.microsoft.cognitiveservices.speech.audio;

/** Audio the recognizer pulls: 16 kHz, 16-bit mono PCM. read blocks; 0 means the end. */
public abstract class PullAudioInputStreamCallback {
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
