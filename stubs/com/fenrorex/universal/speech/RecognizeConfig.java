/*
 * Immutable: language, session id and mode are set once.
 */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

/**
 * Stand-in for the host app's recognition settings, which the host builds and hands in.
 */
public class RecognizeConfig {
    private final Language language;
    private final int sessionId;
    private final int recognizeMode;

    public RecognizeConfig(Language language, int sessionId, int recognizeMode) {
        this.language = language;
        this.sessionId = sessionId;
        this.recognizeMode = recognizeMode;
    }

    public Language getLanguage() {
        return language;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getRecognizeMode() {
        return recognizeMode;
    }
}
