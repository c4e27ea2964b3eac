/*
 * Holds the post's JSON answer; on failure SpeechServer sends the error text in message and no
 * result.
 */
package com.obvarex.sdk.recognizer.bean;

/**
 * post 识别请求的返回
 */
public class RecognizerPostResult {
    /**
     * "00000" 表示成功
     */
    private String status;
    private String message;
    /**
     * 识别结果
     */
    private String result;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
}
