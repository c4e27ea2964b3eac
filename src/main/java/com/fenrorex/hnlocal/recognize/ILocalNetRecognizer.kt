/*
 * Maps numeric language ids to locale tags through a fixed table, falling back to "en-US", and
 * declares the start and stop pair that both recognizer implementations provide.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.universal.speech.IRecognitionCallback

interface ILocalNetRecognizer {

    fun getLanguage(langId: Int): String {
        return languages.getOrDefault(langId, "en-US")
    }

    fun startRecognize(langId: Int,callback: IRecognitionCallback)

    fun stopRecognize()

    private val languages: Map<Int, String>
        get() {
            val map = hashMapOf<Int, String>()
            map[0] = "zh-cmn-Hans-CN"
            map[4] = "en-US"
            map[18] = "ja-JP"
            map[19] = "ko-KR"
            return map
        }
}
