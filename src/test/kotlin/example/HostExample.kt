/*
 * Either path plays the file, then waits up to 60 seconds on one latch that the first post answer
 * or onFinished opens, and fails with IllegalStateException otherwise. The callbacks only print
 * their arguments, so the output shows the order of events the host would see.
 */
package example

import com.fenrorex.hnlocal.Constants
import com.fenrorex.hnlocal.recognize.LocalNetRecognition
import com.fenrorex.hnlocal.recognize.Microphone
import com.fenrorex.hnlocal.recognize.postListener
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.obvarex.sdk.recognizer.Recognizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host app's part, as an example (not in the default test run): plays example.file into the
 * microphone and prints every event, in example.mode 0 or 1 with language id example.lang, or
 * through Recognizer's HTTP post when example.mode is post. The server is at hnlocal.host.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // example.file must be set, since File(null) throws. It must also hold headerless 16 kHz
        // mono 16-bit PCM, because its bytes are played as they are.
        val microphone = Microphone(File(System.getProperty("example.file")).readBytes()).plug()
        val mode = System.getProperty("example.mode", "0")
        val done = CountDownLatch(1)
        if (mode == "post") {
            val recognizer = Recognizer()
            recognizer.url = Constants.URL_RECOGNIZE_BASE_URL
            // The post path always asks for en-US; only the other path reads example.lang.
            recognizer.params.langType = "en-US"
            recognizer.setListener(postListener { println(it); done.countDown() })
            recognizer.startRecorder()
            microphone.awaitPlayed()
            recognizer.doPost()
        } else {
            val recognition = LocalNetRecognition(RuntimeEnvironment.getApplication())
            recognition.callback(object : IRecognitionCallback {
                override fun onBeginSpeech(sessionId: Int) = println("onBeginSpeech($sessionId)")
                override fun onEndSpeech(sessionId: Int) = println("onEndSpeech($sessionId)")
                override fun onVolume(sessionId: Int, volume: Int) = println("onVolume($sessionId, $volume)")
                override fun onResult(result: RecognitionResult) =
                    println("onResult(text=\"${result.text}\", final=${result.isFinal})")
                override fun onError(sessionId: Int, code: Int) = println("onError($sessionId, $code)")
                override fun onFinished(sessionId: Int) { println("onFinished($sessionId)"); done.countDown() }
            })
            // example.lang defaults to 4; a value that is not an integer throws
            // NumberFormatException.
            val language = Language().apply { id = System.getProperty("example.lang", "4").toInt() }
            // Session id 1; any mode but post must parse as an integer, or toInt throws.
            recognition.startRecognition(RecognizeConfig(language, 1, mode.toInt()))
            microphone.awaitPlayed()
            // Stops only after the recorder has read the whole file.
            recognition.stopRecognition()
        }
        check(done.await(60, TimeUnit.SECONDS)) { "no answer within 60 s" }
    }
}
