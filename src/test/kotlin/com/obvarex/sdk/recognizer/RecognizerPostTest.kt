/*
 * Checks Recognizer's HTTP post. A clip is recorded through a Microphone and posted once it has
 * been fully read, and the string postListener builds tells whether onPostMsg or onPostError came,
 * and with what.
 */
package com.obvarex.sdk.recognizer

import com.fenrorex.hnlocal.Constants
import com.fenrorex.hnlocal.recognize.Microphone
import com.fenrorex.hnlocal.recognize.SpeechHost
import com.fenrorex.hnlocal.recognize.postListener
import com.fenrorex.hnlocal.recognize.speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** The SDK's one-shot HTTP recognition: startRecorder, then doPost, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecognizerPostTest {

    @Test
    fun postCarriesTheRecognizedText() {
        val answer = post("en-US", speech("hello world"))
        assertTrue(answer, answer.startsWith("onPostMsg: ") && "world" in answer)
    }

    @Test
    fun unsupportedLanguageEndsInPostError() {
        // The server has no model for ja-JP, so the post fails with this message; 3200 bytes is
        // 100 ms of silence.
        assertEquals("onPostError: no model for lang_type ja-JP", post("ja-JP", ByteArray(3200)))
    }

    private fun post(langType: String, pcm: ByteArray): String {
        // Reading server starts SpeechHost's server if no earlier test did.
        SpeechHost.server
        val answer = ArrayBlockingQueue<String>(1)
        val recognizer = Recognizer()
        recognizer.url = Constants.URL_RECOGNIZE_BASE_URL
        recognizer.params.langType = langType
        recognizer.setListener(postListener { answer.add(it) })
        val microphone = Microphone(pcm).plug()
        recognizer.startRecorder()
        microphone.awaitPlayed()
        recognizer.doPost()
        // Waits at most 60 seconds for the first answer.
        return answer.poll(60, TimeUnit.SECONDS) ?: "no answer"
    }
}
