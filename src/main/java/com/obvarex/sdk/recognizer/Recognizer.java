/*
 * Drives speech recognition over two transports that share one Params object and one Listener. In
 * streaming mode, doWebSocket connects on a background thread, sends a start command, then starts
 * a recorder whose audio frames go straight onto the socket. Server JSON messages are parsed and
 * forwarded, and a completion or error message stops that recorder, while stopWebSocket asks the
 * server to stop. In upload mode, startRecorder clears and fills an in-memory byte list from a
 * second recorder, and doPost stops it and posts the whole buffer with the parameters as form
 * fields. Scheme and host come from enableHttps and url, read each time an address is built.
 */
package com.obvarex.sdk.recognizer;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.obvarex.sdk.common.bean.WebSocketResult;
import com.obvarex.sdk.common.recorder.Recorder;
import com.obvarex.sdk.common.recorder.RecorderCallback;
import com.obvarex.sdk.common.utils.HttpUtils;
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult;
import com.obvarex.sdk.recognizer.utils.RecognizerSocketClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Recognizer
 */
public class Recognizer {
    /**
     * Single mutable parameter set; the socket client is handed this same instance, and doPost
     * reads it at call time, so changes made before either starts are picked up.
     */
    private final Params params = new Params();
    /**
     * Replaced by every doWebSocket call on its worker thread and null until the first call, which
     * is why the audio callback and stopWebSocket check it.
     */
    private RecognizerSocketClient socketClient;
    /**
     * Recorder for the streaming path; its frames are sent on socketClient.
     */
    private final Recorder webSocketRecorder;
    private Listener listener;
    /**
     * Recorder for the upload path; its frames are appended to list.
     */
    private final Recorder postRecorder;
    /**
     * Boxed bytes of every frame recorded since the last startRecorder, written by the recorder
     * callback and copied out by doPost after the recorder is stopped.
     */
    private final List<Byte> list = new ArrayList<>();
    /**
     * Host part only, with an optional port; doWebSocket adds the ws or wss scheme and /ws/v1,
     * doPost adds http or https and /stream/v1/asr.
     */
    private String url;
    /**
     * Read only when an address is built, so set it before calling doWebSocket or doPost.
     */
    private boolean enableHttps = false;

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public void setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * SDK构造函数
     */
    public Recognizer() {
        // Streaming recorder: each captured frame becomes one binary websocket message, and volume
        // levels are passed on to the listener.
        webSocketRecorder = new Recorder(new RecorderCallback() {

            @Override
            public void onVoiceData(byte[] voiceData, int size) {
                if (socketClient != null) {
                    // Audio cannot go out on a closed socket. The frame is dropped and the recorder
                    // stopped; stopRecognizer itself sends nothing once the socket is not open.
                    if (!socketClient.isOpen()) {
                        System.err.println("socket client is not open,stop and return...");
                        webSocketRecorder.stop();
                        stopWebSocket();
                        return;
                    }
                    socketClient.send(voiceData);
                }
            }

            @Override
            public void onVoiceVolume(double volume) {
                if (listener != null) {
                    listener.onVoiceVolume(volume);
                }
            }

            @Override
            public void onPre() {

            }

            @Override
            public void onPost() {

            }
        });
        // Upload recorder: frames are only accumulated, nothing is sent until doPost.
        postRecorder = new Recorder(new RecorderCallback() {

            @Override
            public void onVoiceData(byte[] voiceData, int size) {
                // Bytes are appended in order, so the list grows by voiceData.length on each
                // callback.
                for (byte datum : voiceData) {
                    list.add(datum);
                }
            }

            @Override
            public void onVoiceVolume(double volume) {
                if (listener != null) {
                    listener.onVoiceVolume(volume);
                }
            }

            @Override
            public void onPre() {

            }

            @Override
            public void onPost() {

            }
        });

    }

    /**
     * 获取参数
     *
     * @return params
     */
    public Params getParams() {
        return params;
    }

    /**
     * 设置listener，需要识别结果请设置,推荐在构造函数之后立即设置
     *
     * @param listener listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * 开启识别服务,此方法已自动开启录音，请注意录音权限申请
     */
    public void doWebSocket() {
        // Runs on a new thread because connectBlocking waits for the handshake; the caller returns
        // at once and learns the outcome only through Listener callbacks.
        new Thread(() -> {
            String wsUrl;
            if (isEnableHttps()) {
                wsUrl = "wss://" + url + "/ws/v1";
            } else {
                wsUrl = "ws://" + url + "/ws/v1";
            }

            System.out.println("url:  " + wsUrl);
            // A new client is created on each call and replaces the field, so stopWebSocket and
            // the audio callback address the most recent connection.
            socketClient = new RecognizerSocketClient(wsUrl);
            // Params and the socket listener are attached before connecting so that onOpen and
            // startRecognizer see them.
            socketClient.setRecognizerParams(params);
            socketClient.setOnSocketListener(getSocketListener());
            try {
                System.err.println("connecting...");
                if (listener != null) {
                    listener.onStartConnect();
                }
                // Start time for the logged connection duration in milliseconds.
                long timeMillis = System.currentTimeMillis();
                // A failed connection reaches onError and onClose, and nothing is recorded.
                if (!socketClient.connectBlocking()) {
                    return;
                }
                if (listener != null) {
                    listener.onConnectSuccess();
                }
                System.err.println("connected,time:" + (System.currentTimeMillis() - timeMillis) + "ms");
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("Recognizer.doWebSocket error. ");
                if (listener != null) {
                    listener.onSocketError(e.getMessage());
                    listener.onStop();
                }
            }
            // The start command is sent before recording begins, so the server has the task
            // parameters before the first audio frame arrives.
            socketClient.startRecognizer();
            webSocketRecorder.start();
        }).start();
    }

    /**
     * Translates socket events into Listener calls; each branch checks listener for null because
     * it may never have been set.
     */
    private RecognizerSocketClient.OnSocketListener getSocketListener() {
        return new RecognizerSocketClient.OnSocketListener() {
            @Override
            public void onOpen(ServerHandshake handshakeData) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onMessage(String message) {
                System.out.println("Recognizer.onMessage, message = [" + message + "]");
                if (listener != null) {
                    // Each text message is parsed as a WebSocketResult, and only when a listener
                    // exists; a header status of "00000" goes to onWebSocketMsg, any other status
                    // stops recording and reports the header's status_text through onSocketError.
                    WebSocketResult res = new Gson().fromJson(message, WebSocketResult.class);
                    if ("00000".equals(res.getHeader().getStatus())) {
                        listener.onWebSocketMsg(res);
                        // Once the server reports RecognitionCompleted the recorder is stopped;
                        // the socket itself is left as it is.
                        if ("RecognitionCompleted".equals(res.getHeader().getName())) {
                            webSocketRecorder.stop();
                        }
                    } else {
                        System.err.println("error,stop recorder.");
                        webSocketRecorder.stop();
                        listener.onSocketError(res.getHeader().getStatus_text());
                    }
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {

            }

            // Every close, local or remote, is reported as onStop.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                System.out.println("Recognizer.onClose, code = [" + code + "], reason = [" + reason + "], remote = [" + remote + "]");
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onError(Exception ex) {
                System.out.println("Recognizer.onError, ex = [" + ex + "]");
                ex.printStackTrace();
                // Errors are reported as onSocketError followed by onStop.
                if (listener != null) {
                    listener.onSocketError(ex.getMessage());
                    listener.onStop();
                }
            }
        };
    }


    /**
     * 关闭识别服务
     */
    public void stopWebSocket() {
        // Sent from a new thread so the caller, including the recorder callback, does not block on
        // the socket send.
        new Thread(() -> {
            if (socketClient != null) {
                socketClient.stopRecognizer();
            }
        }).start();
    }

    /**
     * 开始postHttp语音识别
     */
    public void doPost() {
        // Stopping first freezes list so the copy below sees the finished recording.
        postRecorder.stop();

        // Form fields carry the same settings as the websocket start command, with numbers and
        // booleans rendered as text, e.g. sampleRate 16000 becomes "16000", maxSentenceSilence 800
        // becomes "800" and an unset flag "false".
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("appkey", params.appkey);
        hashMap.put("format", params.format);
        hashMap.put("lang_type", params.langType);
        hashMap.put("sample_rate", Integer.toString(params.sampleRate));
        hashMap.put("enable_intermediate_result", String.valueOf(params.enableIntermediateResult));
        hashMap.put("enable_punctuation_prediction", String.valueOf(params.enablePunctuationPrediction));
        hashMap.put("enable_inverse_text_normalization", String.valueOf(params.enableInverseTextNormalization));
        hashMap.put("max_sentence_silence", String.valueOf(params.maxSentenceSilence));
        hashMap.put("enable_words", String.valueOf(params.enableWords));
        hashMap.put("hotwords_id", params.hotwordsId);
        hashMap.put("hotwords_weight", Float.toString(params.hotwordsWeight));

        // Unboxes the recording into a plain array; if startRecorder was never called or captured
        // nothing, the upload is zero bytes long.
        byte[] data = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            data[i] = list.get(i);
        }
        String head = "http";
        if (enableHttps) {
            head = "https";
        }
        // The outcome is delivered only through this callback; doPost itself returns nothing.
        HttpUtils.postFile(head + "://" + url + "/stream/v1/asr", hashMap, data, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onPostError(e.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                ResponseBody body = response.body();
                // Without a listener there is nowhere to deliver the result, so the response is
                // only logged and closed.
                if (listener == null) {
                    System.err.println("请先设置Listener!");
                    response.close();
                    return;
                }

                if (body == null) {
                    listener.onPostError("网络错误，请重试");
                    return;
                }

                // OkHttp's string() reads the whole body and closes it, so this path needs no
                // separate close.
                String res = body.string();

                // The same "00000" status comparison as the websocket path selects onPostMsg,
                // otherwise the server message goes to onPostError.
                RecognizerPostResult result = new Gson().fromJson(res, RecognizerPostResult.class);
                if ("00000".equals(result.getStatus())) {
                    listener.onPostMsg(result);
                } else {
                    listener.onPostError(result.getMessage());
                }
            }
        });
    }

    /**
     * 开始录音，用于postHttp语音识别
     */
    public void startRecorder() {
        // Clearing first discards the previous recording, so each doPost uploads only audio
        // captured since this call.
        list.clear();
        postRecorder.start();
    }


    /**
     * Listener
     */
    public interface Listener {
        /**
         * webSocket返回识别结果
         *
         * @param webSocketResult 识别结果
         */
        void onWebSocketMsg(WebSocketResult webSocketResult);

        /**
         * 识别结果
         *
         * @param result 识别结果
         */
        void onPostMsg(RecognizerPostResult result);

        /**
         * post请求失败
         *
         * @param msg msg
         */
        void onPostError(String msg);

        /**
         * webSocket错误
         *
         * @param msg msg
         */
        void onSocketError(String msg);

        /**
         * 开始
         */
        void onStart();

        /**
         * 结束
         */
        void onStop();
    
        /**
         * 开始连接
         */
        void onStartConnect();
    
        /**
         * 连接成功
         */
        void onConnectSuccess();
        
        /**
         * 返回当前的音量大小
         *
         * @param volume 音量
         */
        void onVoiceVolume(double volume);

    }

    /**
     * Recognizer请求参数
     */
    public static class Params {
        /**
         * Has no default, so it stays null until setLangType is called, and null is what both
         * paths then send.
         */
        private String langType;
        private String appkey = "default";
        private String format = "pcm";
        private int sampleRate = 16000;
        /**
         * The four feature flags default to false.
         */
        private boolean enableIntermediateResult;
        private boolean enablePunctuationPrediction;
        private boolean enableInverseTextNormalization;
        private boolean enableWords;
        private int maxSentenceSilence = 800;
        /**
         * An empty hotwords id and a weight of 0.4 are sent unchanged unless set; doPost writes
         * the weight as "0.4".
         */
        private String hotwordsId = "";
        private float hotwordsWeight = 0.4f;

        public String getHotwordsId() {
            return hotwordsId;
        }

        public void setHotwordsId(String hotwordsId) {
            this.hotwordsId = hotwordsId;
        }

        public float getHotwordsWeight() {
            return hotwordsWeight;
        }

        public void setHotwordsWeight(float hotwordsWeight) {
            this.hotwordsWeight = hotwordsWeight;
        }

        public boolean isEnableWords() {
            return enableWords;
        }

        public void setEnableWords(boolean enableWords) {
            this.enableWords = enableWords;
        }

        public String getLangType() {
            return langType;
        }

        public void setLangType(String langType) {
            this.langType = langType;
        }

        public String getAppkey() {
            return appkey;
        }

        public void setAppkey(String appkey) {
            this.appkey = appkey;
        }

        public String getFormat() {
            return format;
        }

        /**
         * 音频格式，默认：pcm
         *
         * @param format format
         */
        public void setFormat(String format) {
            this.format = format;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        /**
         * 采样率，默认：16000
         *
         * @param sampleRate sampleRate
         */
        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public boolean isEnableIntermediateResult() {
            return enableIntermediateResult;
        }

        /**
         * 是否返回中间识别结果，默认：false
         *
         * @param enableIntermediateResult enableIntermediateResult
         */
        public void setEnableIntermediateResult(boolean enableIntermediateResult) {
            this.enableIntermediateResult = enableIntermediateResult;
        }

        public boolean isEnablePunctuationPrediction() {
            return enablePunctuationPrediction;
        }

        /**
         * 是否在后处理中添加标点，默认：false
         *
         * @param enablePunctuationPrediction enablePunctuationPrediction
         */
        public void setEnablePunctuationPrediction(boolean enablePunctuationPrediction) {
            this.enablePunctuationPrediction = enablePunctuationPrediction;
        }

        public boolean isEnableInverseTextNormalization() {
            return enableInverseTextNormalization;
        }

        /**
         * 是否在后处理中执行文本规则化，默认：false
         *
         * @param enableInverseTextNormalization enableInverseTextNormalization
         */
        public void setEnableInverseTextNormalization(boolean enableInverseTextNormalization) {
            this.enableInverseTextNormalization = enableInverseTextNormalization;
        }

        public int getMaxSentenceSilence() {
            return maxSentenceSilence;
        }

        /**
         * 二次断句判停时间长度，单位为ms，默认：800
         *
         * @param maxSentenceSilence maxSentenceSilence
         */
        public void setMaxSentenceSilence(int maxSentenceSilence) {
            this.maxSentenceSilence = maxSentenceSilence;
        }

    }


}
