/*
 * onResult alone takes no session id.
 */
package com.fenrorex.universal.speech;

/**
 * Stand-in for the host app's recognition callback, which the host hands in to the plug-in.
 */
public interface IRecognitionCallback {

    void onBeginSpeech(int sessionId);

    void onEndSpeech(int sessionId);

    void onVolume(int sessionId, int volume);

    void onResult(RecognitionResult result);

    void onError(int sessionId, int code);

    void onFinished(int sessionId);
}
