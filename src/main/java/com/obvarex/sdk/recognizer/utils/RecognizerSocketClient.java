/*
 * Wraps a java_websocket client for one recognition task: library lifecycle callbacks are
 * forwarded unchanged to a single OnSocketListener, and two methods build the JSON control
 * commands. startRecognizer draws a fresh random 32-character task id and sends it with a payload
 * built from the attached Params. stopRecognizer reuses that id, so it must follow startRecognizer
 * on the same instance to name the same task. Both commands are built first and then dropped with
 * a log line when the socket is not open.
 */
package com.obvarex.sdk.recognizer.utils;

import com.google.gson.JsonObject;
import com.obvarex.sdk.common.utils.RandomUtil;
import com.obvarex.sdk.recognizer.Recognizer;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 识别客户端
 */
public class RecognizerSocketClient extends WebSocketClient {
    /**
     * Optional; every callback checks it for null, so events arriving before it is set are
     * discarded, though onError still prints the stack trace.
     */
    private OnSocketListener onSocketListener;
    /**
     * Default instance used until setRecognizerParams replaces it.
     */
    private Recognizer.Params recognizerParams = new Recognizer.Params();
    /**
     * Assigned by startRecognizer; before that it is null and stopRecognizer sends a null task_id.
     */
    private String recognizerTaskId;

    public void setOnSocketListener(OnSocketListener onSocketListener) {
        this.onSocketListener = onSocketListener;
    }

    /**
     * The string must parse as a URI, since URI.create throws IllegalArgumentException otherwise.
     */
    public RecognizerSocketClient(String serverUri) {
        super(URI.create(serverUri));
    }

    /**
     * 设置参数
     *
     * @param recognizerParams recognizerParams
     */
    public void setRecognizerParams(Recognizer.Params recognizerParams) {
        this.recognizerParams = recognizerParams;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (onSocketListener != null) {
            onSocketListener.onOpen(handshakedata);
        }
    }

    @Override
    public void onMessage(String message) {
        if (onSocketListener != null) {
            onSocketListener.onMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        if (onSocketListener != null) {
            onSocketListener.onMessage(bytes);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (onSocketListener != null) {
            onSocketListener.onClose(code, reason, remote);
        }
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        if (onSocketListener != null) {
            onSocketListener.onError(ex);
        }
    }

    /**
     * 发送开始识别命令
     */
    public void startRecognizer() {
        // Builds an object with a payload of task settings and a header naming the command; the
        // getters are read now, so later Params changes do not affect this command.
        JsonObject rootObj = new JsonObject();
        JsonObject payloadObj = new JsonObject();
        payloadObj.addProperty("format", recognizerParams.getFormat());
        payloadObj.addProperty("sample_rate", recognizerParams.getSampleRate());
        payloadObj.addProperty("enable_intermediate_result", recognizerParams.isEnableIntermediateResult());
        payloadObj.addProperty("enable_punctuation_prediction", recognizerParams.isEnablePunctuationPrediction());
        payloadObj.addProperty("enable_inverse_text_normalization", recognizerParams.isEnableInverseTextNormalization());
        payloadObj.addProperty("enable_words", recognizerParams.isEnableWords());
        payloadObj.addProperty("max_sentence_silence", recognizerParams.getMaxSentenceSilence());
        payloadObj.addProperty("lang_type", recognizerParams.getLangType());
        payloadObj.addProperty("hotwords_id", recognizerParams.getHotwordsId());
        payloadObj.addProperty("hotwords_weight", recognizerParams.getHotwordsWeight());
        JsonObject headerObj = new JsonObject();
        headerObj.addProperty("namespace", "SpeechRecognizer");
        headerObj.addProperty("name", "StartRecognition");
        headerObj.addProperty("appkey", "default");
        // A new id is drawn on every start, replacing the previous task's id.
        recognizerTaskId = RandomUtil.randomString(32);
        headerObj.addProperty("task_id", recognizerTaskId);

        rootObj.add("payload", payloadObj);
        rootObj.add("header", headerObj);
        String send = rootObj.toString();
        System.err.println(send);
        // The open check comes after the id is assigned, so even a start that is not sent changes
        // the id that stopRecognizer will use.
        if (!isOpen()) {
            System.err.println("socket closed,return....");
            return;
        }
        send(send);
        System.err.println("recognizerParams send...");
    }

    /**
     * 发送停止识别命令
     */
    public void stopRecognizer() {
        // The stop command has only a header, carrying the current task id plus a fresh random
        // message_id.
        JsonObject rootObj = new JsonObject();
        JsonObject headerObj = new JsonObject();
        headerObj.addProperty("namespace", "SpeechRecognizer");
        headerObj.addProperty("name", "StopRecognition");
        headerObj.addProperty("appkey", "default");
        headerObj.addProperty("task_id", recognizerTaskId);
        headerObj.addProperty("message_id", RandomUtil.randomString(32));

        rootObj.add("header", headerObj);
        String send = rootObj.toString();
        if (!isOpen()) {
            System.err.println("socket closed,return....");
            return;
        }
        send(send);
        System.err.println("SocketClient,stop recognizer...");
    }


    /**
     * One method for each client callback, so Recognizer can react to socket events without
     * subclassing the client.
     */
    public interface OnSocketListener {
        /**
         * onOpen
         *
         * @param handshakeData handshakeData
         */
        void onOpen(ServerHandshake handshakeData);

        /**
         * onMessage
         *
         * @param message message
         */
        void onMessage(String message);

        /**
         * onMessage
         *
         * @param bytes bytes
         */
        void onMessage(ByteBuffer bytes);

        /**
         * onClose
         *
         * @param code   code
         * @param reason reason
         * @param remote remote
         */
        void onClose(int code, String reason, boolean remote);

        /**
         * 错误回调
         *
         * @param ex ex
         */
        void onError(Exception ex);
    }


}
