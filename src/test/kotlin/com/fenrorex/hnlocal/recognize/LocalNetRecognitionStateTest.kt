/*
 * Checks LocalNetRecognition's state without audio. A new instance reports mode -1 and not
 * running, and a stop before any start sends nothing. A start sets running and takes the mode from
 * RecognizeConfig's third argument, and the stop clears running again.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognizeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalNetRecognitionStateTest {

    @Test
    fun stateFollowsStartAndStop() {
        val events = Events()
        val recognition = LocalNetRecognition(RuntimeEnvironment.getApplication())
        assertEquals(-1, recognition.getRecognitionMode())
        assertFalse(recognition.isRecognition())

        recognition.callback(events).stopRecognition()
        // An idle stop must not call onFinished or any other event.
        assertEquals(emptyList<String>(), events.names)

        val withoutCallback = LocalNetRecognition(RuntimeEnvironment.getApplication())
        // Session 7, mode 1, with no callback set before the start.
        withoutCallback.startRecognition(RecognizeConfig(Language().apply { id = 4 }, 7, 1))
        assertTrue(withoutCallback.isRecognition())
        assertEquals(1, withoutCallback.getRecognitionMode())
        // The callback given after the start never reached the recognizer: the stop ends no speech.
        withoutCallback.callback(events).stopRecognition()
        assertFalse(withoutCallback.isRecognition())
        assertEquals(emptyList<String>(), events.names)
    }
}
