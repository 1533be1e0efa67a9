// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*): the speech
// service can't be had here. While recognition runs, the recognizer reads its audio input as the
// service would; what the service would have heard is given by SpeechRecognizer.hear(text) (the
// start program's "hear TEXT", or a test), which raises a recognizing and then a recognized event.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class SpeechRecognizer {
    private static volatile SpeechRecognizer running;

    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();

    private final SpeechConfig speechConfig;
    private final AudioConfig audioConfig;
    private Thread reader;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        if (speechConfig == null || audioConfig == null) {
            throw new NullPointerException("speechConfig and audioConfig must not be null");
        }
        this.speechConfig = speechConfig;
        this.audioConfig = audioConfig;
    }

    public String getSpeechRecognitionLanguage() {
        return speechConfig.getSpeechRecognitionLanguage();
    }

    public synchronized Future<Void> startContinuousRecognitionAsync() {
        if (reader == null) {
            reader = new Thread(() -> {
                byte[] buffer = new byte[3200];
                while (running == this && audioConfig.read(buffer) > 0) {
                    // the audio the service would recognise
                }
            }, "speech-recognizer");
            running = this;
            reader.start();
        }
        return CompletableFuture.completedFuture(null);
    }

    public synchronized Future<Void> stopContinuousRecognitionAsync() {
        if (running == this) {
            running = null;
        }
        reader = null;
        return CompletableFuture.completedFuture(null);
    }

    /** The running recognizer hears the text; false when none runs. */
    public static boolean hear(String text) {
        SpeechRecognizer recognizer = running;
        if (recognizer == null) {
            return false;
        }
        SpeechRecognitionResult result = new SpeechRecognitionResult(text);
        recognizer.recognizing.fireEvent(recognizer, new SpeechRecognitionEventArgs(result));
        recognizer.recognized.fireEvent(recognizer, new SpeechRecognitionEventArgs(result));
        return true;
    }
}
