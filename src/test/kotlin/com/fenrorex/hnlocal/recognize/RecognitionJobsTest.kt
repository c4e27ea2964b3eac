/*
 * Runs whole sessions in real time. A Microphone plays speech made by espeak-ng and sox, the
 * client under test talks to SpeechHost's server, which runs pocketsphinx_continuous, and Events
 * collects the callbacks. The path of the request the server saw shows which URL a mode and
 * language id chose.
 */
package com.fenrorex.hnlocal.recognize

import android.media.AudioRecord
import com.fenrorex.hnlocal.Constants
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognizeConfig
import com.obvarex.sdk.recognizer.Recognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The plug-in's jobs through LocalNetRecognition, against the stand-in speech server. */
@RunWith(RobolectricTestRunner::class)
class RecognitionJobsTest {

    @Before
    fun forgetEarlierRequests() = SpeechHost.drain()

    @Test
    fun sentenceModeEndsWithTheRecognizedText() {
        val events = session(mode = 0, langId = 4, pcm = helloWorld)
        assertEquals("/hy/stt/0/ws/v1", SpeechHost.nextPath())
        // Volume events can come between any others, so they are left out before the order is
        // checked.
        val order = events.names.filter { it != "volume" }
        assertEquals(listOf("begin", "end"), order.take(2))
        assertEquals(listOf("result", "finished"), order.takeLast(2))
        assertTrue("volume" in events.names)
        // In mode 0 only the last result is final, and it repeats the text of the last non-final
        // one.
        val final = events.results.last()
        val messages = events.results.dropLast(1)
        assertTrue(final.isFinal && messages.isNotEmpty() && messages.none { it.isFinal })
        assertEquals(messages.last().text, final.text)
        assertTrue(final.text, "world" in final.text)
    }

    @Test
    fun streamModeReportsEachSentence() {
        val events = session(mode = 1, langId = 4, pcm = speech("hello world", "no problem"))
        // Mode 1 opens its socket at the server root, where mode 0 used /hy/stt/0/ws/v1 for the
        // same language.
        assertEquals("/", SpeechHost.nextPath())
        val texts = events.results.map { it.text }
        // speech leaves 1.3 s of silence between the sentences, so the two phrases must come back
        // as separate results.
        assertTrue(texts.toString(), texts.any { "world" in it && "problem" !in it })
        assertTrue(texts.toString(), texts.any { "problem" in it && "world" !in it })
        assertEquals("finished", events.names.last())
    }

    @Test
    fun languageWithoutModelReachesHostAsError() {
        // Id 18 gets the tag ja-JP (see languageIdsChooseTheTag), and the server has no model for
        // it; its failed status must reach the host as exactly one onError with 9000.
        val events = session(mode = 0, langId = 18, pcm = ByteArray(0))
        assertEquals("/hy/stt/1/ws/v1", SpeechHost.nextPath())
        assertEquals(listOf(9000), events.errors)
    }

    @Test
    fun languageIdsChooseTheUrl() {
        session(mode = 0, langId = 0, pcm = ByteArray(0))
        assertEquals("/hy/stt/0/ws/v1", SpeechHost.nextPath())
        // Id 5 gets the tag en-US like id 4 but the other URL, so the URL follows the id and not
        // the tag.
        session(mode = 0, langId = 5, pcm = ByteArray(0))
        assertEquals("/hy/stt/1/ws/v1", SpeechHost.nextPath())
    }

    @Test
    fun languageIdsChooseTheTag() {
        val recognizer = ImpLocalNetRecognizer(1)
        assertEquals(
            listOf("zh-cmn-Hans-CN", "en-US", "ja-JP", "ko-KR", "en-US"),
            listOf(0, 4, 18, 19, 5).map { recognizer.getLanguage(it) }
        )
    }

    @Test
    fun transcriberStartsAgain() {
        val transcriber = ImpLocalNetTranscriber(2, Constants.URL_RECOGNIZE_BASE_URL)
        repeat(2) {
            val events = Events()
            val microphone = Microphone(helloWorld).plug()
            transcriber.startRecognize(4, events)
            microphone.awaitPlayed()
            transcriber.stopRecognize()
            events.awaitFinished()
            assertTrue(events.results.map { it.text }.toString(), events.results.any { "world" in it.text })
            // The recorder ends its last read (240 ms), and releases its record, before it can start again.
            Thread.sleep(500)
            // release() leaves an AudioRecord in STATE_UNINITIALIZED, so every record this
            // microphone fed must have been released.
            assertTrue(microphone.records.isNotEmpty() && microphone.records.all { it.state == AudioRecord.STATE_UNINITIALIZED })
        }
    }

    @Test
    fun recordingEndsWithTheSocket() {
        Microphone(ByteArray(0)).plug()
        // Four sessions in the order transcriber and recognizer on unreachableHost, then both on
        // closingHost, so volumes.take(2) are the unreachable ones.
        val sessions = listOf(unreachableHost, closingHost).flatMap { host ->
            val transcriber = Events().also { ImpLocalNetTranscriber(2, host).startRecognize(4, it) }
            val recognizer = Events().also { Recognizer().apply { url = host; setListener(postListener(it)); doWebSocket() } }
            listOf(transcriber, recognizer)
        }
        fun volumes() = sessions.map { events -> events.names.count { it == "volume" } }
        sessions.forEach { it.awaitFinished() }
        // Volume counts taken a second apart must not change once every session has finished; a
        // change means a recorder is still reading.
        Thread.sleep(1000)
        val volumes = volumes()
        Thread.sleep(1000)
        assertEquals("the microphone stays on", volumes, volumes())
        assertEquals("recorded without a connection", listOf(0, 0), volumes.take(2))
    }

    /**
     * Plays pcm with session id 3, stops only once the microphone has read all of it, and returns
     * after onFinished; silence fills the reads between the end of pcm and the stop.
     */
    private fun session(mode: Int, langId: Int, pcm: ByteArray): Events {
        val events = Events()
        val microphone = Microphone(pcm).plug()
        val recognition = LocalNetRecognition(RuntimeEnvironment.getApplication()).callback(events)
        recognition.startRecognition(RecognizeConfig(Language().apply { id = langId }, 3, mode))
        microphone.awaitPlayed()
        recognition.stopRecognition()
        events.awaitFinished()
        return events
    }

    companion object {
        private val helloWorld by lazy { speech("hello world") }
    }
}
