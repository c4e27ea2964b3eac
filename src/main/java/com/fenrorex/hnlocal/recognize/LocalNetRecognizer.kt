/*
 * Forwards start and stop to the recognizer set last; until setILocalNetRecognizer runs, both
 * calls do nothing, and the callback given to startRecognize goes nowhere.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.universal.speech.IRecognitionCallback

/**
 * Hands each call on to the ILocalNetRecognizer set last.
 */
class LocalNetRecognizer {
    private var iLocalNetRecognizer: ILocalNetRecognizer? = null

    fun setILocalNetRecognizer(recognizer: ILocalNetRecognizer) {
        iLocalNetRecognizer = recognizer
    }

    fun startRecognize(langId: Int, callback: IRecognitionCallback) {
        iLocalNetRecognizer?.startRecognize(langId, callback)
    }

    fun stopRecognize() {
        iLocalNetRecognizer?.stopRecognize()
    }
}
