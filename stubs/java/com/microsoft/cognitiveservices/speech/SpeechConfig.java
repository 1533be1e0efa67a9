// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*): the speech
// service can't be had here and no served package recognises speech.
package com.microsoft.cognitiveservices.speech;

public final class SpeechConfig {
    private String speechRecognitionLanguage = "en-US";

    private SpeechConfig() {
    }

    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        if (authorizationToken == null || authorizationToken.trim().isEmpty() || region == null || region.trim().isEmpty()) {
            throw new IllegalArgumentException("authorizationToken and region must not be empty");
        }
        return new SpeechConfig();
    }

    public void setSpeechRecognitionLanguage(String value) {
        speechRecognitionLanguage = value;
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }
}
