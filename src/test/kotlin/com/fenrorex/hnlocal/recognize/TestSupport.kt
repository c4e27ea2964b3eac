/*
 * Shared fixtures for the recognition tests. Generated speech goes into Robolectric's AudioRecord
 * through a Microphone, one SpeechServer per JVM answers it, two hosts make the connection fail,
 * and Recognizer's callbacks are turned into Events calls or answer strings. The source provider
 * is process-wide, so the Microphone plugged last feeds every recorder from then on.
 */
package com.fenrorex.hnlocal.recognize

import android.media.AudioRecord
import com.fenrorex.hnlocal.Constants
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.Recognizer
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.shadows.ShadowAudioRecord
import speechserver.SpeechServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The microphone: feeds 16 kHz mono 16-bit PCM into Robolectric's AudioRecord at about real-time
 * pace, then silence; records holds each AudioRecord that read from it.
 */
class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0
    private val played = CountDownLatch(1)
    val records = CopyOnWriteArraySet<AudioRecord>()

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Paces the read at real time: 16 kHz × 2 bytes is 32 bytes per ms, so a 3200-byte read
        // waits 100 ms.
        Thread.sleep(sizeInBytes / 32L)
        // Once pcm is used up, count is 0 and the buffer is zeroed, so reads keep returning full
        // buffers of silence.
        val count = minOf(sizeInBytes, pcm.size - position)
        System.arraycopy(pcm, position, audioData, offsetInBytes, count)
        audioData.fill(0, offsetInBytes + count, offsetInBytes + sizeInBytes)
        position += count
        // With empty pcm the latch opens at the first read.
        if (position == pcm.size) played.countDown()
        return sizeInBytes
    }

    fun plug() = apply { ShadowAudioRecord.setSourceProvider { records += it; this } }

    fun awaitPlayed() = check(played.await(60, TimeUnit.SECONDS)) { "the recording was not read" }
}

/** Speech for the tests: each sentence spoken by espeak-ng, made 16 kHz mono 16-bit by sox, with pauses. */
fun speech(vararg sentences: String): ByteArray = sentences.fold(ByteArray(0)) { all, sentence ->
    val wav = File.createTempFile("speech", ".wav")
    val raw = File.createTempFile("speech", ".raw")
    run("espeak-ng", "-v", "en-us+m3", "-s", "150", "-w", wav.path, sentence)
    // sox resamples to 16 kHz mono 16-bit headerless PCM. pad 0.3 1 adds 0.3 s of silence before
    // each sentence and 1 s after, so consecutive sentences are 1.3 s apart.
    run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-t", "raw", raw.path, "pad", "0.3", "1")
    (all + raw.readBytes()).also { wav.delete(); raw.delete() }
}

private fun run(vararg command: String) =
    check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { "${command[0]} failed" }

/** The stand-in speech server, started once at the address that hnlocal.host gives the plug-in. */
object SpeechHost {
    /**
     * The port is the text after the last colon of URL_RECOGNIZE_BASE_URL, so a value ending :8080
     * gives 8080; the server starts at first use and stays up for the JVM.
     */
    val server = SpeechServer.start(Constants.URL_RECOGNIZE_BASE_URL.substringAfterLast(':').toInt())

    /** Forgets the requests that earlier tests left, so that nextPath gives the next one. */
    fun drain() { while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit }

    fun nextPath(): String? = server.takeRequest(10, TimeUnit.SECONDS)?.path
}

/** An address where nothing listens, and a server that closes each WebSocket at the client's first message. */
val unreachableHost = "localhost:" + ServerSocket(0).use { it.localPort }
/**
 * Reading port starts the MockWebServer, once, at first use.
 */
val closingHost by lazy {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { webSocket.close(1001, "going away") }
        })
    }
    "localhost:" + server.port
}

/**
 * A Recognizer listener that hands on what the post's listener gets, as "onPostMsg: text" or
 * "onPostError: message", and the volume and the stop to events as onVolume and onFinished.
 */
fun postListener(events: Events = Events(), answer: (String) -> Unit = {}) = object : Recognizer.Listener {
    override fun onPostMsg(result: RecognizerPostResult) = answer("onPostMsg: " + result.result)
    override fun onPostError(msg: String?) = answer("onPostError: $msg")
    override fun onWebSocketMsg(webSocketResult: WebSocketResult?) {}
    override fun onSocketError(msg: String?) {}
    override fun onStart() {}
    override fun onStop() = events.onFinished(0)
    override fun onStartConnect() {}
    override fun onConnectSuccess() {}
    // toInt truncates, so a volume of 0.9 reports 0.
    override fun onVoiceVolume(volume: Double) = events.onVolume(0, volume.toInt())
}
