/*
 * Runs one sentence-mode recognition over a Recognizer web socket and relays its events to an
 * IRecognitionCallback tagged with the fixed sessionId. startRecognize stores the callback and
 * language id, then resets the socket, chooses the endpoint and language type, and reconnects.
 * Each socket message overwrites resultValue, so only the latest text survives until onStop
 * reports it and signals completion. stopRecognize ends speech and closes the socket; the result
 * itself comes only from onStop.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.hnlocal.Constants
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.Recognizer
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult

class ImpLocalNetRecognizer(private val sessionId: Int) : ILocalNetRecognizer {

    /**
     * Created on first use, so the listener and request options are set once and reused by every
     * startRecognize call.
     */
    private val recognizer: Recognizer by lazy {
        Recognizer().apply {
            setListener(getTranscriberListener())
            setEnableHttps(false)
            // 开启中间结果反馈
            params.setEnableIntermediateResult(true)
            // 开启标点预测
            params.setEnablePunctuationPrediction(true)
            // 识别结果的数字,数量,字母,缩写自动添加符号结果：大写,小写
            params.setEnableInverseTextNormalization(true)
        }
    }

    private var callback: IRecognitionCallback? = null

    private var languageId: Int = 0

    var resultValue = ""

    override fun startRecognize(langId: Int, callback: IRecognitionCallback) {

        this.callback = callback
        this.callback?.onBeginSpeech(sessionId)
        this.languageId = langId

        recognizer.apply {
            // Stops any socket left from an earlier call before the URL and language are changed
            // for the new session.
            stopWebSocket()
            setUrl(getUrlByLangId())
            params.setLangType(getLanguage(langId))
            doWebSocket()
        }
    }

    private fun getUrlByLangId(): String {
        // Language ids 0 and 4 use the /0 endpoint; any other id, such as 2, falls through to the
        // /1 endpoint.
        if (languageId == 0 || languageId == 4) {
            return Constants.URL_RECOGNIZE_SENTENCE
        }
        return Constants.URL_RECOGNIZE_SENTENCE_FOR_JA_AND_KO
    }

    private fun getTranscriberListener() = object : Recognizer.Listener {
        override fun onWebSocketMsg(msg: WebSocketResult?) {
            resultValue = msg?.payload?.result ?: ""
            Logger.d("20211122 onWebSocketMsg resultValue:$resultValue")
        }

        override fun onPostMsg(result: RecognizerPostResult?) {
            Logger.d("onPostMsg")

        }

        override fun onPostError(err: String?) {
            Logger.w("onPostError : $err")
            // Both failure paths report the same error code 9000 and do not send onFinished.
            callback?.onError(sessionId, 9000)
        }

        override fun onSocketError(err: String?) {
            Logger.w("onSocketError : $err")
            callback?.onError(sessionId, 9000)
        }

        override fun onStart() {
            Logger.i("20211122 onStart")
        }

        override fun onStop() {
            Logger.i("20211122 onStop resultValue:$resultValue")
            callback?.onResult(
                RecognitionResult(
                    Language().apply { setId(languageId) },
                    resultValue,
                    sessionId,
                    false,
                    true
                )
            )
            callback?.onFinished(sessionId)
        }

        override fun onStartConnect() {
            Logger.i("20211122 onStartConnect")
        }

        override fun onConnectSuccess() {
            Logger.i("20211122 onConnectSuccess")
        }

        override fun onVoiceVolume(volume: Double) {
            Logger.i("20211122 onVoiceVolume volume:$volume")
            // The volume is truncated to an Int, so 3.7 becomes 3.
            callback?.onVolume(sessionId, volume.toInt())
        }
    }

    override fun stopRecognize() {
        Logger.d("20211122 stopRecognize")
        callback?.onEndSpeech(sessionId)
        recognizer.stopWebSocket()
    }

    override fun getLanguage(langId: Int): String {
        return super.getLanguage(langId)
    }


}
