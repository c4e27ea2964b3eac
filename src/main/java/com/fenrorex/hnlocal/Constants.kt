package com.fenrorex.hnlocal

object Constants {

    /**
     * Both recognize URLs and the transcriber's address are built from this value; the system
     * property hnlocal.host replaces the default.
     */
    val URL_RECOGNIZE_BASE_URL: String = System.getProperty("hnlocal.host", "speech-host.example")

    //录入句子
    val URL_RECOGNIZE_SENTENCE =
        "$URL_RECOGNIZE_BASE_URL/hy/stt/0" //en-US，zh-cmn-Hans-CN

    /**
     * Chosen for every language id other than 0 and 4, which in practice means ja-JP and ko-KR.
     */
    val URL_RECOGNIZE_SENTENCE_FOR_JA_AND_KO =
        "$URL_RECOGNIZE_BASE_URL/hy/stt/1" //ja-JP，ko-KR

    const val URL_SYNTHESIS_TTS = "http://speech-host.example/sh/v1/tts"
    const val URL_SYNTHESIS_HY = "http://speech-host.example/hy/v1/tts"

    const val URL_TRANSLATE_TTS = "https://nmt.xmu.edu.cn"
}
