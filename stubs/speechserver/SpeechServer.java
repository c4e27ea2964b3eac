/*
 * Routes each request by its path. A path ending /stream/v1/asr is parsed as a multipart post and
 * answered with one JSON object. Any other path becomes a WebSocket whose Task gathers binary
 * frames until a command whose name starts with Stop. Both hand the audio to recognize, which
 * throws for any lang_type but en-US; otherwise it writes the audio to a temp file for
 * pocketsphinx_continuous and keeps one utterance per non-blank output line. A failure gives the
 * FAILED status with the exception message. On the socket, SentenceEnd messages and then
 * RecognitionCompleted are sent, and the socket closes with code 1000.
 */
package speechserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for the speech server that the SDK talks to, on one port: WebSocket recognition and
 * transcription on any path, and the HTTP post to a path ending /stream/v1/asr. The received
 * 16 kHz PCM goes to Debian's pocketsphinx; only lang_type en-US has a model.
 * Start: {@code mvn -B -q compile exec:java -Dexec.args=PORT}.
 */
public class SpeechServer extends Dispatcher {
    private static final String OK = "00000";
    private static final String FAILED = "40000001";
    private static final Pattern FIELD_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        MockWebServer server = start(Integer.parseInt(args[0]));
        System.out.println("speech server on " + server.getHostName() + ":" + server.getPort());
        Thread.currentThread().join();
    }

    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new SpeechServer());
        server.start(port);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().endsWith("/stream/v1/asr")) {
            return post(request);
        }
        return new MockResponse().withWebSocketUpgrade(new Task(request.getPath()));
    }

    /** Answers a multipart post: each form field, and the audio as the part with a file name. */
    private MockResponse post(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        byte[] audio = new byte[0];
        JsonObject answer = new JsonObject();
        try {
            String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
            MultipartReader reader = new MultipartReader(request.getBody(), boundary);
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = FIELD_NAME.matcher(disposition);
                if (disposition.contains("filename=")) {
                    audio = part.body().readByteArray();
                } else if (name.find()) {
                    fields.put(name.group(1), part.body().readUtf8());
                }
            }
            String text = String.join(" ", recognize(request.getPath(), fields.get("lang_type"), audio));
            answer.addProperty("status", OK);
            answer.addProperty("message", "Success.");
            answer.addProperty("result", text);
        } catch (Exception e) {
            answer.addProperty("status", FAILED);
            answer.addProperty("message", e.getMessage());
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    /**
     * Recognizes 16 kHz mono 16-bit PCM, one entry per utterance, and prints one line for the task;
     * throws with the reason when it can't.
     */
    static List<String> recognize(String path, String langType, byte[] pcm) throws Exception {
        List<String> lines = new ArrayList<>();
        try {
            if (!"en-US".equals(langType)) {
                throw new IllegalArgumentException("no model for lang_type " + langType);
            }
            Path file = Files.createTempFile("speech", ".raw");
            try {
                Files.write(file, pcm);
                Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.toString(),
                    "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        if (!line.isBlank()) {
                            lines.add(line.trim());
                        }
                    }
                }
                if (process.waitFor() != 0) {
                    throw new IOException("pocketsphinx_continuous exited with " + process.exitValue());
                }
            } finally {
                Files.deleteIfExists(file);
            }
            return lines;
        } catch (Exception e) {
            lines.add("error: " + e.getMessage());
            throw e;
        } finally {
            System.out.println(path + " " + langType + " " + pcm.length + " bytes: " + String.join(" | ", lines));
        }
    }

    /**
     * One WebSocket task: Start... gives the payload, binary frames are PCM, Stop... ends the
     * audio. Then one SentenceEnd per utterance with its index, RecognitionCompleted with the whole
     * text (or the error status), and the socket is closed.
     */
    private static class Task extends WebSocketListener {
        private final String path;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private String langType;

        Task(String path) {
            this.path = path;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            audio.writeBytes(bytes.toByteArray());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject command = JsonParser.parseString(text).getAsJsonObject();
            String name = command.getAsJsonObject("header").get("name").getAsString();
            if (name.startsWith("Start")) {
                langType = command.getAsJsonObject("payload").get("lang_type").getAsString();
            } else if (name.startsWith("Stop")) {
                finish(webSocket);
            }
        }

        private void finish(WebSocket webSocket) {
            String status = OK;
            String statusText = "Success.";
            List<String> sentences = new ArrayList<>();
            try {
                sentences = recognize(path, langType, audio.toByteArray());
            } catch (Exception e) {
                status = FAILED;
                statusText = e.getMessage();
            }
            for (int i = 0; i < sentences.size(); i++) {
                webSocket.send(message("SentenceEnd", OK, "Success.", sentences.get(i), i));
            }
            webSocket.send(message("RecognitionCompleted", status, statusText, String.join(" ", sentences), null));
            webSocket.close(1000, "");
        }

        private static String message(String name, String status, String statusText, String result, Integer index) {
            JsonObject header = new JsonObject();
            header.addProperty("name", name);
            header.addProperty("status", status);
            header.addProperty("status_text", statusText);
            JsonObject payload = new JsonObject();
            payload.addProperty("result", result);
            payload.addProperty("index", index);
            JsonObject message = new JsonObject();
            message.add("header", header);
            message.add("payload", payload);
            return message.toString();
        }
    }
}
