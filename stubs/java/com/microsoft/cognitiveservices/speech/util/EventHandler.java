// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*).
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
