/*
 * Runs sentence recognition over a websocket for one session and passes its events on to an
 * IRecognitionCallback. startRecognize stores the callback and language, closes any open socket,
 * points the lazily built recognizer at a URL chosen by language id and opens a new socket. Each
 * socket message overwrites resultValue and is forwarded as a result. onStop sends the last value
 * again with the final flag set, then reports the session finished. stopRecognize reports end of
 * speech and closes the socket.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.hnlocal.Constants
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.Recognizer
import com.obvarex.sdk.recognizer.Recognizer.Listener
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult

class ImpLocalNetRecognizer(private val sessionId: Int) : ILocalNetRecognizer {
    private var callback: IRecognitionCallback? = null
    private var languageId = 0

    //句子录入
    private val recognizer by lazy {
        Recognizer().apply {
            setListener(recognizerListener)
            setEnableHttps(false)
            params.apply {
                setEnableIntermediateResult(true)
                setEnablePunctuationPrediction(true)
                setEnableInverseTextNormalization(true)
            }
        }
    }

    /**
     * Holds the most recent text received; startRecognize does not reset it, so onStop sends
     * whatever was last stored.
     */
    var resultValue = ""

    override fun startRecognize(langId: Int, callback: IRecognitionCallback) {
        this.callback = callback
        this.callback?.onBeginSpeech(sessionId)
        languageId = langId
        // Closes any socket left over from a previous start before the URL and language are
        // changed.
        recognizer.stopWebSocket()
        recognizer.apply {
            setUrl(urlByLangId)
            params.apply {
                setLangType(getLanguage(langId))
            }
            doWebSocket()
        }
    }

    private val urlByLangId: String
        get() {
            // Ids 0 and 4 use stt/0 and every other id uses stt/1. For example, id 7 is absent
            // from the language table, so it is sent as "en-US" but to stt/1.
            return if (languageId == 0 || languageId == 4) {
                Constants.URL_RECOGNIZE_SENTENCE //en-US，zh-cmn-Hans-CN
            } else {
                Constants.URL_RECOGNIZE_SENTENCE_FOR_JA_AND_KO //ja-JP，ko-KR
            }
        }

    /**
     * 句子录入监听
     */
    private val recognizerListener: Listener
        get() = object : Listener {
            override fun onStartConnect() {
                Logger.i("onStartConnect")
            }

            override fun onConnectSuccess() {
                Logger.i("onConnectSuccess")
            }

            override fun onPostMsg(res: RecognizerPostResult?) {
            }

            override fun onPostError(err: String?) {
                Logger.w("onError : $err")
                // Both post and socket errors reach the callback as code 9000; the error text is
                // only logged.
                callback?.onError(sessionId, 9000)
            }

            override fun onSocketError(err: String?) {
                Logger.w("onError : $err")
                callback?.onError(sessionId, 9000)
            }

            override fun onWebSocketMsg(res: WebSocketResult?) {
                resultValue = res?.payload?.result ?: ""
                callback?.onResult(
                    RecognitionResult(
                        Language().apply { id = languageId },
                        resultValue,sessionId, false,false
                    )
                )
            }

            override fun onStart() {
                Logger.i("onStart")
            }

            override fun onStop() {
                Logger.i("onStop")
                callback?.onResult(
                    RecognitionResult(
                        Language().apply { id = languageId },
                        resultValue,sessionId,false, true
                    )
                )
                callback?.onFinished(sessionId)
            }

            override fun onVoiceVolume(volume: Double) {
                callback?.onVolume(sessionId, volume.toInt())
            }
        }

    override fun stopRecognize() {
        callback?.onEndSpeech(sessionId)
        recognizer.stopWebSocket()
    }
}
