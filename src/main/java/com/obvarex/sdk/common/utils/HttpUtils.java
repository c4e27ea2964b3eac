/*
 * Posts audio and form fields as one multipart request through a single shared OkHttpClient;
 * postFile returns before the answer arrives.
 */
package com.obvarex.sdk.common.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 以 multipart/form-data 异步上传：params 每项一个表单字段，data 作为文件部分；callback 在 OkHttp 的线程上运行
     */
    public static void postFile(String url, Map<String, String> params, byte[] data, Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null params map throws NullPointerException before anything is sent.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // The audio part is always named file, with file name audio.pcm; SpeechServer finds it by
        // the file name, not by the field name.
        builder.addFormDataPart("file", "audio.pcm",
            RequestBody.create(data, MediaType.get("application/octet-stream")));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(callback);
    }
}
