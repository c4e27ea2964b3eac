/*
 * Wraps one WebSocket connection for a transcription session: it forwards each socket event to a
 * single OnSocketListener and builds two JSON control messages. startTranscriber() sends
 * StartTranscription with the settings from Transcriber.Params and stores a fresh 32-character
 * task id. stopTranscriber() sends StopTranscription carrying that same id plus a new message id.
 * Both check isOpen() and send nothing on a closed socket, so startTranscriber() must run after
 * the connection opens and before stopTranscriber().
 */
package com.obvarex.sdk.recognizer.transcriber.utils;

import com.google.gson.JsonObject;
import com.obvarex.sdk.common.utils.RandomUtil;
import com.obvarex.sdk.recognizer.transcriber.Transcriber;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class TranscriberSocketClient extends WebSocketClient {

    /**
     * Default instance until setTranscriberParams replaces it; read only when startTranscriber()
     * builds the payload.
     */
    private Transcriber.Params transcriberParams = new Transcriber.Params();

    /**
     * Null until startTranscriber() runs; if stopTranscriber() is called first, Gson writes
     * task_id as JSON null.
     */
    private String transcriberTaskId;

    /**
     * Each event override checks it for null, so events that arrive before registration are
     * dropped.
     */
    private OnSocketListener onSocketListener;

    public void setOnSocketListener(OnSocketListener onSocketListener) {
        this.onSocketListener = onSocketListener;
    }

    public TranscriberSocketClient(String serverUrl) {
        super(URI.create(serverUrl));
    }

    public void setTranscriberParams(Transcriber.Params transcriberParams) {
        this.transcriberParams = transcriberParams;
    }

    @Override
    public void onOpen(ServerHandshake data) {
        if (onSocketListener != null) {
            onSocketListener.onOpen(data);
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
            onSocketListener.onClose(code,reason,remote);
        }
    }

    @Override
    public void onError(Exception ex) {
        // The listener in Transcriber prints the same trace again.
        ex.printStackTrace();
        if (onSocketListener != null) {
            onSocketListener.onError(ex);
        }
    }

    public void startTranscriber() {
        JsonObject json = new JsonObject();
        JsonObject payload = new JsonObject();
        payload.addProperty("format", transcriberParams.getFormat());
        payload.addProperty("sample_rate", transcriberParams.getSampleRate());
        payload.addProperty("enable_intermediate_result", transcriberParams.isEnableIntermediateResult());
        payload.addProperty("enable_inverse_text_normalization", transcriberParams.isEnableInverseTextNormalization());
        payload.addProperty("enable_punctuation_prediction", transcriberParams.isEnablePunctuationPrediction());
        payload.addProperty("max_sentence_silence", transcriberParams.getMaxSentenceSilence());
        payload.addProperty("enable_words", transcriberParams.isEnableWords());
        payload.addProperty("lang_type", transcriberParams.getLangType());
        payload.addProperty("hotwords_id", transcriberParams.getHotwordsId());
        payload.addProperty("hotwords_weight", transcriberParams.getHotwordsWeight());
        JsonObject header = new JsonObject();
        header.addProperty("namespace", "SpeechTranscriber");
        header.addProperty("name", "StartTranscription");
        header.addProperty("appkey", "default");
        // A new id is drawn on every call, so a second startTranscriber() replaces the id that
        // stopTranscriber() will send.
        transcriberTaskId = RandomUtil.randomString(32);
        header.addProperty("task_id", transcriberTaskId);
        json.add("payload", payload);
        json.add("header", header);
        String msg = json.toString();
        // The request is logged even when the open check below keeps it from being sent.
        System.err.println(msg);
        // On a closed socket the request is dropped without an error, and no caller is told.
        if (!isOpen()){
            return;
        }
        send(msg);
    }

    public void stopTranscriber() {
        JsonObject json = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("namespace", "SpeechTranscriber");
        header.addProperty("name", "StopTranscription");
        header.addProperty("appkey", "default");
        header.addProperty("task_id", transcriberTaskId);
        // Unlike the start request, the stop request carries a message_id and has no payload.
        header.addProperty("message_id", RandomUtil.randomString(32));
        json.add("header", header);
        String msg = json.toString();
        // A closed socket drops the stop request in the same silent way.
        if (!isOpen()){
            return;
        }
        send(msg);
    }

    public interface OnSocketListener {

        void onOpen(ServerHandshake handshakeData);

        void onMessage(String message);

        void onMessage(ByteBuffer bytes);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);
    }
}
