/*
 * Mirrors one JSON message from the server's WebSocket. It has no setters or constructor, so its
 * fields can only be filled directly. Their names match the keys SpeechServer writes: header,
 * payload, name, status, status_text, result and index.
 */
package com.obvarex.sdk.common.bean;

/**
 * 服务端通过 WebSocket 返回的消息：header 带事件名和状态，payload 带识别结果
 */
public class WebSocketResult {
    private Header header;
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Header {
        private String name;
        /**
         * "00000" 表示成功
         */
        private String status;
        /**
         * SpeechServer puts the exception message here when status is not success.
         */
        private String status_text;

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getStatus_text() {
            return status_text;
        }
    }

    public static class Payload {
        private String result;
        /**
         * 句子序号，没有时为 null
         */
        private Integer index;

        public String getResult() {
            return result;
        }

        public Integer getIndex() {
            return index;
        }
    }
}
