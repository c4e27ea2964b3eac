/*
 * Streams microphone audio to a speech transcription service over a WebSocket and reports results
 * to a caller-supplied Listener. start() builds the socket address from url and enableHttps on a
 * worker thread, connects, sends the start request built from params, then starts the Recorder,
 * whose callback forwards each audio buffer to the socket. Server text messages are parsed into
 * WebSocketResult objects and handed to the listener, and a RecognitionCompleted message stops the
 * recorder. stop() has the socket client send the stop request on another thread. url,
 * enableHttps, params and listener are read only when start()'s thread runs, so set them before
 * calling it.
 */
package com.obvarex.sdk.recognizer.transcriber;

import com.google.gson.Gson;
import com.obvarex.sdk.common.bean.WebSocketResult;
import com.obvarex.sdk.common.recorder.Recorder;
import com.obvarex.sdk.common.recorder.RecorderCallback;
import com.obvarex.sdk.recognizer.transcriber.utils.TranscriberSocketClient;

import java.nio.ByteBuffer;

import org.java_websocket.handshake.ServerHandshake;

public class Transcriber {


    public String getUrl() {
        return url;
    }

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public void setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The socket client gets this same object in start(), so setters called through getParams()
     * still take effect until startTranscriber() reads the values into the request.
     */
    private Params params = new Params();

    /**
     * 不带协议前缀的地址，start() 时会根据 enableHttps 加上 wss:// 或 ws://
     */
    private String url;

    private boolean enableHttps;

    /**
     * Null until the first start() runs. Each start() replaces it with a new client, and the
     * recorder callback and stop() act on whichever client is current.
     */
    private TranscriberSocketClient socketClient;

    private Listener listener;

    /**
     * Audio buffers go out only while the socket is open. The recorder is stopped from onMessage
     * once the server reports RecognitionCompleted, or at the first buffer after the socket closed.
     */
    private Recorder recorder = new Recorder(new RecorderCallback() {
        @Override
        public void onPre() {
        }

        @Override
        public void onVoiceVolume(double volume) {
            // Volume is only passed to the listener; nothing is sent to the socket for it.
            if (listener != null) {
                listener.onVoiceVolume(volume);
            }
        }

        @Override
        public void onVoiceData(byte[] voiceData, int length) {
            // Until the first start() has created a client, buffers are discarded.
            if (socketClient != null) {
                // A closed socket stops the recorder and drops this buffer; stop() sends nothing on
                // a closed socket.
                if (!socketClient.isOpen()) {
                    System.err.println("socket client is not open, stop and return...");
                    recorder.stop();
                    stop();
                    return;
                }
                // Each buffer is sent as one binary WebSocket frame.
                socketClient.send(voiceData);
            }
        }

        @Override
        public void onPost() {
        }
    });

    /**
     * Returns at once; the connect-and-start sequence runs on a new thread because
     * connectBlocking() waits for the handshake. The client must be open before
     * startTranscriber(), which sends nothing otherwise. The recorder starts only after that
     * request, so the first audio frame follows it.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String wsUrl;
                if (enableHttps) {
                    wsUrl = "wss://" + url;
                } else {
                    wsUrl = "ws://" + url;
                }
                socketClient = new TranscriberSocketClient(wsUrl);
                socketClient.setTranscriberParams(params);
                // Registered before connecting so that onOpen, which the socket thread may fire
                // during connectBlocking(), reaches this class.
                socketClient.setOnSocketListener(getSocketListener());
                try {
                    if (listener != null) {
                        listener.onStartConnect();
                    }
                    // Used only for the elapsed-time log: a connect that starts at 1000 ms and
                    // succeeds at 1250 ms logs "connected,time:250ms".
                    long start = System.currentTimeMillis();
                    System.err.println("connecting...");
                    // Blocks until the handshake ends. onOpen runs on the socket's own thread and
                    // may fire before onConnectSuccess. A failed connection reaches onError and
                    // onClose, and nothing is recorded.
                    if (!socketClient.connectBlocking()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onConnectSuccess();
                    }
                    System.err.println("connected,time:" + (System.currentTimeMillis() - start) + "ms");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                    listener.onStop();
                }
                socketClient.startTranscriber();
                recorder.start();
            }
        }).start();
    }

    /**
     * Returns at once and only has the client send StopTranscription on a new thread; before any
     * start() nothing happens. The recorder keeps running until one of the conditions noted on the
     * recorder field.
     */
    public void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (socketClient != null) {
                    socketClient.stopTranscriber();
                }
            }
        }).start();
    }

    /**
     * Bridges socket events to Listener callbacks; start() creates a fresh instance for each new
     * client.
     */
    private TranscriberSocketClient.OnSocketListener getSocketListener() {
        return new TranscriberSocketClient.OnSocketListener() {

            @Override
            public void onOpen(ServerHandshake handshakeData) {
                // A successful upgrade normally reports HTTP status 101 here.
                System.out.println("Transcriber.onOpen" + ", handshakeData = [" + handshakeData.getHttpStatus() + "," + handshakeData.getHttpStatusMessage() + "]");
                if (listener != null) {
                    // Signals only that the socket is open: onOpen fires during connectBlocking(),
                    // before start() has sent the start request.
                    listener.onStart();
                }
            }

            @Override
            public void onMessage(String message) {
                // RecognitionCompleted stops the recorder whether or not a listener is set.
                WebSocketResult webSocketResult = new Gson().fromJson(message, WebSocketResult.class);
                if (listener != null) {
                    listener.onMsg(webSocketResult);
                }
                // Only the exact, case-sensitive name RecognitionCompleted stops the recorder; any
                // other header name, such as an intermediate result, leaves it running.
                if ("RecognitionCompleted".equals(webSocketResult.getHeader().getName())) {
                    recorder.stop();
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Runs after a failed connect as well as after a normal or remote close, so the
                // listener can get onStop without ever getting onStart.
                System.out.println("Transcriber.onClose" + ", code = [" + code + "], reason = [" + reason + "], remote = [" + remote + "]");
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Socket errors are only printed here; the Listener's onError is not called for
                // them.
                ex.printStackTrace();
            }
        };
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Params getParams() {
        return params;
    }

    /**
     * Callbacks arrive on different threads: onStartConnect and onConnectSuccess from start()'s
     * worker thread; onStart, onMsg and onStop from the socket's thread; and onVoiceVolume from
     * the recorder callback.
     */
    public interface Listener {

        void onMsg(WebSocketResult webSocketResult);

        void onError(String errorMsg);

        void onStart();

        void onStop();

        void onStartConnect();

        void onConnectSuccess();

        void onVoiceVolume(double volume);
    }

    /**
     * Settings copied into the payload of the StartTranscription request. The defaults are pcm at
     * 16000 Hz, 800 ms maximum sentence silence, hotword weight 0.4, and empty strings for
     * language and hotword table.
     */
    public static class Params {
        /**
         * 热词表 ID
         */
        private String hotwordsId = "";

        /**
         * 热词权重，与 hotwordsId 一起使用
         */
        private float hotwordsWeight = 0.4f;

        /**
         * 需要识别的语种
         */
        private String langType = "";

        /**
         * 音频流的格式
         */
        private String format = "pcm";

        /**
         * 音频流的采样率
         */
        private int sampleRate = 16000;

        /**
         * 是否返回中间识别结果
         */
        private boolean enableIntermediateResult;

        /**
         * 是否在后处理中添加标点
         */
        private boolean enablePunctuationPrediction;

        /**
         * 是否将中文数字转为阿拉伯数字输出
         */
        private boolean enableInverseTextNormalization;

        /**
         * 句子最大静音时长，单位为毫秒
         */
        private int maxSentenceSilence = 800;

        /**
         * 是否返回每个字/词的时间戳和置信度信息
         */
        private boolean enableWords;

        public String getHotwordsId() {
            return hotwordsId;
        }

        public void setHotwordsId(String hotwordsId) {
            this.hotwordsId = hotwordsId;
        }

        public float getHotwordsWeight() {
            return hotwordsWeight;
        }

        /**
         * Sent as hotwords_weight without any range check here.
         */
        public void setHotwordsWeight(float hotwordsWeight) {
            this.hotwordsWeight = hotwordsWeight;
        }

        public String getLangType() {
            return langType;
        }

        public void setLangType(String langType) {
            this.langType = langType;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        /**
         * Only sent to the server as sample_rate; the Recorder in Transcriber is built without
         * reference to this value.
         */
        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public boolean isEnableIntermediateResult() {
            return enableIntermediateResult;
        }

        public void setEnableIntermediateResult(boolean enableIntermediateResult) {
            this.enableIntermediateResult = enableIntermediateResult;
        }

        public boolean isEnablePunctuationPrediction() {
            return enablePunctuationPrediction;
        }

        public void setEnablePunctuationPrediction(boolean enablePunctuationPrediction) {
            this.enablePunctuationPrediction = enablePunctuationPrediction;
        }

        public boolean isEnableInverseTextNormalization() {
            return enableInverseTextNormalization;
        }

        public void setEnableInverseTextNormalization(boolean enableInverseTextNormalization) {
            this.enableInverseTextNormalization = enableInverseTextNormalization;
        }

        public int getMaxSentenceSilence() {
            return maxSentenceSilence;
        }

        /**
         * Sent unchanged as max_sentence_silence, so the default 800 means 0.8 seconds of silence.
         */
        public void setMaxSentenceSilence(int maxSentenceSilence) {
            this.maxSentenceSilence = maxSentenceSilence;
        }

        public boolean isEnableWords() {
            return enableWords;
        }

        public void setEnableWords(boolean enableWords) {
            this.enableWords = enableWords;
        }


    }
}
