/*
 * Logs each callback name in arrival order and keeps results and error codes in lists of their
 * own; session ids are dropped. Copy-on-write lists let callback threads add while the test thread
 * reads. The latch opens at the first onFinished only, so later finishes change nothing but names.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host's part in the tests: records every callback event in order. */
class Events : IRecognitionCallback {
    val names = CopyOnWriteArrayList<String>()
    val results = CopyOnWriteArrayList<RecognitionResult>()
    val errors = CopyOnWriteArrayList<Int>()
    private val finished = CountDownLatch(1)

    override fun onBeginSpeech(sessionId: Int) { names += "begin" }
    override fun onEndSpeech(sessionId: Int) { names += "end" }
    override fun onVolume(sessionId: Int, volume: Int) { names += "volume" }
    override fun onResult(result: RecognitionResult) { names += "result"; results += result }
    override fun onError(sessionId: Int, code: Int) { names += "error"; errors += code }
    override fun onFinished(sessionId: Int) { names += "finished"; finished.countDown() }

    /**
     * Throws IllegalStateException naming the events seen if no finish came within 60 seconds.
     */
    fun awaitFinished() = check(finished.await(60, TimeUnit.SECONDS)) { "no onFinished; events: $names" }
}
