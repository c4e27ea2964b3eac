/*
 * Holds endpoint strings: two recognition paths built on one private host, plus translation and
 * two speech-synthesis URLs.
 */
package com.fenrorex.hnlocal

object Constants {

    private const val URL_RECOGNIZE_BASE_URL: String = "192.168.1.100"

    // 语言 id 0 和 4 使用
    const val URL_RECOGNIZE_SENTENCE = "$URL_RECOGNIZE_BASE_URL/hy/stt/0"

    // 其余语言 id 使用
    const val URL_RECOGNIZE_SENTENCE_FOR_JA_AND_KO = "$URL_RECOGNIZE_BASE_URL/hy/stt/1"

    const val URL_TRANSLATE_TTS = "https://nmt.xmu.edu.cn"

    const val URL_SYNTHESIS_TTS = "http://speech-host.example/sh/v1/tts"

    const val URL_SYNTHESIS_HY = "http://speech-host.example/hy/v1/tts"


}
