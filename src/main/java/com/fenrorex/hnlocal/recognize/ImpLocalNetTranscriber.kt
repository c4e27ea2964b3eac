/*
 * Streams transcription from a fixed URL for one session and forwards every message to an
 * IRecognitionCallback. startRecognize stores the callback and language, stops any running
 * transcriber, sets the language tag and starts it. stopRecognize reports end of speech and stops
 * it. The transcriber and its listener are built once on first use, so listener state carries
 * across sessions. Messages are grouped by payload index to track where one sentence ends and the
 * next begins.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.transcriber.Transcriber
import com.obvarex.sdk.recognizer.transcriber.Transcriber.Listener

class ImpLocalNetTranscriber(private val sessionId: Int,private val mUrl:String) : ILocalNetRecognizer {

    private var callback: IRecognitionCallback? = null
    private var total = ""
    private var current = ""
    private var languageId = 0
    /**
     * Unlike in the sentence recognizer, the URL is set only once here from the constructor, so
     * one instance always talks to the same host.
     */
    private val transcriber by lazy {
        Transcriber().apply {
            setListener(transcriberListener)
            setUrl(mUrl)
            params.apply {
                setEnableIntermediateResult(true)
                setEnablePunctuationPrediction(true)
                setEnableInverseTextNormalization(true)
            }
        }
    }

    override fun startRecognize(langId: Int, callback: IRecognitionCallback) {
        this.callback = callback
        this.callback?.onBeginSpeech(sessionId)
        languageId = langId
        transcriber.stop()
        transcriber.apply {
            params.apply {
                setLangType(getLanguage(langId))
            }
            start()
        }
    }

    override fun stopRecognize() {
        callback?.onEndSpeech(sessionId)
        transcriber.stop()
    }

    /**
     * 转录监听
     */
    private val transcriberListener: Listener
        get() = object : Listener {
            // Starts at -1, which is also the value a payload without an index maps to.
            // startRecognize does not reset it.
            private var lastIndex = -1
            override fun onStartConnect() {
                Logger.i("onStartConnect")
            }

            override fun onConnectSuccess() {
                Logger.i("onConnectSuccess")
            }

            override fun onMsg(res: WebSocketResult?) {
                Logger.i("onMsg WebSocketResult:$res")
                val index = res?.payload?.index ?: -1
                val result = res?.payload?.result ?: ""
                Logger.i("onMsg result:$result")
                // Trace: messages with index 0 "a", then 0 "ab", then 1 "c" leave total at "",
                // then set current to "ab", then make total "ab" while current stays "ab".
                if (lastIndex == index) {//还在同一句话说话
                    current = result
                } else {//说完一句话
                    total += current
                }
                lastIndex = index
                // Every message is forwarded unchanged, whatever its index, so the callback
                // receives the raw text rather than total.
                callback?.onResult(
                    RecognitionResult(
                        Language().apply { id = languageId },
                        result,
                        sessionId,true,true
                    )
                )
            }

            override fun onError(err: String?) {
                Logger.w("onError : $err")
                callback?.onError(sessionId, 9000)
            }

            override fun onStart() {
                Logger.i("onStart")
            }

            override fun onStop() {
                Logger.i("onStop")
                callback?.onFinished(sessionId)
            }

            override fun onVoiceVolume(volume: Double) {
                callback?.onVolume(sessionId, volume.toInt())
            }
        }
}
