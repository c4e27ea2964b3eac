package com.fenrorex.hnlocal

object Constants {

    //录入句子
    const val URL_RECOGNIZE_SENTENCE =
        "speech-host.example/hy/stt/0" //en-US，zh-cmn-Hans-CN

    const val URL_RECOGNIZE_SENTENCE_FOR_JA_AND_KO =
        "speech-host.example/hy/stt/1" //ja-JP，ko-KR

    /**
     * Chosen for every language id other than 0 and 4, which in practice means ja-JP and ko-KR.
     */
    const val URL_SYNTHESIS_TTS = "http://speech-host.example/sh/v1/tts"
    const val URL_SYNTHESIS_HY = "http://speech-host.example/hy/v1/tts"

    const val URL_TRANSLATE_TTS = "https://nmt.xmu.edu.cn"
}
