/*
 * Wraps a streaming speech recognizer for one session and forwards its events to an
 * IRecognitionCallback. startRecognize stores the callback and language, then restarts the web
 * socket with a language-specific endpoint and language type. The listener turns each socket
 * message into an interim result. On stop it resends the last text as the closing result and then
 * calls onFinished.
 */
package com.fenrorex.hnlocal.recognize

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.obvarex.sdk.common.bean.WebSocketResult
import com.obvarex.sdk.recognizer.Recognizer
import com.obvarex.sdk.recognizer.bean.RecognizerPostResult

class ImpLocalNetRecognizer(private val sessionId: Int) : ILocalNetRecognizer {

  /**
   * Built on first use by startRecognize or stopRecognize; intermediate results are enabled so
   * onWebSocketMsg fires repeatedly during speech.
   */
  private val recognizer: Recognizer by lazy {
    Recognizer().apply {
      setListener(getTranscriberListener())
      setEnableHttps(false)
      params.run {
        setEnableIntermediateResult(true)
        setEnablePunctuationPrediction(true)
        setEnableInverseTextNormalization(true)
      }
    }
  }

  private var callback: IRecognitionCallback? = null
  private var languageId: Int = 0

  /**
   * Holds only the latest message text, overwritten rather than appended; empty when a message
   * carries no result.
   */
  var resultValue = ""

  override fun startRecognize(langId: Int, callback: IRecognitionCallback) {
    this.callback = callback
    this.callback?.onBeginSpeech(sessionId)
    languageId = langId
    recognizer.run {
      // Closing any previous socket first lets startRecognize be called again on the same
      // instance.
      stopWebSocket()
      // Must run after languageId is set, since getUrlByLangId reads the field rather than langId.
      setUrl(getUrlByLangId())
      params.run {
        setLangType(getLanguage(langId))
      }
      doWebSocket()
    }
  }

  // Language ids 0 and 4 use the "/0" endpoint, all others "/1".
  private fun getUrlByLangId(): String {
    return when (languageId) {
      0, 4 -> {
        "speech-gateway.example/hy/stt/0"
      }
      else -> {
        "speech-gateway.example/hy/stt/1"
      }
    }
  }

  private fun getTranscriberListener(): Recognizer.Listener {
    return object : Recognizer.Listener {
      override fun onStartConnect() {
        Logger.i("onStartConnect")
      }

      override fun onConnectSuccess() {
        Logger.i("onConnectSuccess")
      }

      override fun onStart() {
        Logger.i("onStart")
      }

      override fun onVoiceVolume(volume: Double) {
      }

      override fun onWebSocketMsg(msg: WebSocketResult?) {
        resultValue = msg?.payload?.result ?: ""
        callback?.onResult(
            RecognitionResult(
                Language().apply { id = languageId },
                resultValue,
                sessionId,
                false,
                false
            )
        )
      }

      override fun onPostMsg(result: RecognizerPostResult?) {
      }

      override fun onStop() {
        Logger.i("onStop")
        // Differs from the interim results only in its last flag being true.
        callback?.onResult(
            RecognitionResult(
                Language().apply { id = languageId },
                resultValue,
                sessionId,
                false,
                true
            )
        )
        callback?.onFinished(sessionId)
      }

      override fun onSocketError(err: String?) {
        Logger.w("onError : $err")
        // Socket and post errors both report this same code.
        callback?.onError(sessionId, 9000)
      }

      override fun onPostError(err: String?) {
        Logger.w("onError : $err")
        callback?.onError(sessionId, 9000)
      }

    }
  }

  override fun stopRecognize() {
    callback?.onEndSpeech(sessionId)
    recognizer.stopWebSocket()
  }

  override fun getLanguage(langId: Int): String {
    return super.getLanguage(langId)
  }
}
