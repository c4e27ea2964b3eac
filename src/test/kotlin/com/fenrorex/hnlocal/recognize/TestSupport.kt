package com.fenrorex.hnlocal.recognize

import com.fenrorex.hnlocal.Constants
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.Recognizer
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult
import org.robolectric.shadows.ShadowAudioRecord
import speechserver.SpeechServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The microphone: feeds 16 kHz mono 16-bit PCM into Robolectric's AudioRecord at about real-time
 * pace, then silence.
 */
class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0
    private val played = CountDownLatch(1)

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        val count = minOf(sizeInBytes, pcm.size - position)
        System.arraycopy(pcm, position, audioData, offsetInBytes, count)
        audioData.fill(0, offsetInBytes + count, offsetInBytes + sizeInBytes)
        position += count
        if (position == pcm.size) played.countDown()
        return sizeInBytes
    }

    fun plug() = apply { ShadowAudioRecord.setSource(this) }

    fun awaitPlayed() = check(played.await(60, TimeUnit.SECONDS)) { "the recording was not read" }
}

/** Speech for the tests: each sentence spoken by espeak-ng, made 16 kHz mono 16-bit by sox, with pauses. */
fun speech(vararg sentences: String): ByteArray = sentences.fold(ByteArray(0)) { all, sentence ->
    val wav = File.createTempFile("speech", ".wav")
    val raw = File.createTempFile("speech", ".raw")
    run("espeak-ng", "-v", "en-us+m3", "-s", "150", "-w", wav.path, sentence)
    run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-t", "raw", raw.path, "pad", "0.3", "1")
    (all + raw.readBytes()).also { wav.delete(); raw.delete() }
}

private fun run(vararg command: String) =
    check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { "${command[0]} failed" }

/** The stand-in speech server, started once at the address that hnlocal.host gives the plug-in. */
object SpeechHost {
    val server = SpeechServer.start(Constants.URL_RECOGNIZE_BASE_URL.substringAfterLast(':').toInt())

    /** Forgets the requests that earlier tests left, so that nextPath gives the next one. */
    fun drain() { while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit }

    fun nextPath(): String? = server.takeRequest(10, TimeUnit.SECONDS)?.path
}

/** A Recognizer listener that hands on what the post's listener gets, as "onPostMsg: text" or "onPostError: message". */
fun postListener(answer: (String) -> Unit) = object : Recognizer.Listener {
    override fun onPostMsg(result: RecognizerPostResult) = answer("onPostMsg: " + result.result)
    override fun onPostError(msg: String?) = answer("onPostError: $msg")
    override fun onWebSocketMsg(webSocketResult: WebSocketResult?) {}
    override fun onSocketError(msg: String?) {}
    override fun onStart() {}
    override fun onStop() {}
    override fun onStartConnect() {}
    override fun onConnectSuccess() {}
    override fun onVoiceVolume(volume: Double) {}
}
