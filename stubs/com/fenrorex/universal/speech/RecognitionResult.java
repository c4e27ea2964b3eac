/*
 * Keeps five values; only text and isFinal have getters.
 */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

/**
 * Stand-in for the host app's recognition result: holds the five values the plug-in hands over;
 * the last one marks the final result.
 */
public class RecognitionResult {
    private final Language language;
    private final String text;
    private final int sessionId;
    private final boolean sentenceEnd;
    private final boolean isFinal;

    public RecognitionResult(Language language, String text, int sessionId, boolean sentenceEnd, boolean isFinal) {
        this.language = language;
        this.text = text;
        this.sessionId = sessionId;
        this.sentenceEnd = sentenceEnd;
        this.isFinal = isFinal;
    }

    public String getText() {
        return text;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
