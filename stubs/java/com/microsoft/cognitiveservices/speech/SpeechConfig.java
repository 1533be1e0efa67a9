// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.*): the speech
// service can't be had here and no served package recognises speech.
package com.microsoft.cognitiveservices.speech;

public final class SpeechConfig {
    private final String authorizationToken;
    private final String region;
    private String speechRecognitionLanguage = "en-US";

    private SpeechConfig(String authorizationToken, String region) {
        this.authorizationToken = authorizationToken;
        this.region = region;
    }

    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        if (authorizationToken == null || authorizationToken.trim().isEmpty() || region == null || region.trim().isEmpty()) {
            throw new IllegalArgumentException("authorizationToken and region must not be empty");
        }
        return new SpeechConfig(authorizationToken, region);
    }

    public void setSpeechRecognitionLanguage(String value) {
        speechRecognitionLanguage = value;
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }
}
