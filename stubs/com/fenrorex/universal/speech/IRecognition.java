/*
 * getExtra defaults to null and setExtra to nothing.
 */
package com.fenrorex.universal.speech;

/**
 * Stand-in for the host app's recognition engine interface, which the host framework that loads
 * this plug-in provides. Only the members the plug-in overrides or calls.
 */
public interface IRecognition {

    void startRecognition(RecognizeConfig config);

    boolean isRecognition();

    IRecognition updateConfig(RecognizeConfig config);

    void writeAudio(byte[] audio);

    int getRecognitionMode();

    IRecognition callback(IRecognitionCallback callback);

    void stopRecognition();

    void destroy();

    default String getExtra(String key) {
        return null;
    }

    default void setExtra(String key, String value) {
    }
}
