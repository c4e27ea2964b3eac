/*
 * Adapts the IRecognition interface to the local-network recognizers. startRecognition picks a
 * sentence-mode ImpLocalNetRecognizer when recognizeMode is 0 and a streaming
 * ImpLocalNetTranscriber otherwise. It hands that recognizer to a LocalNetRecognizer and starts it
 * with the configured language id. isRecognizer records that a start was requested, so
 * stopRecognition forwards a stop only once; destroy reuses that path.
 */
package com.fenrorex.hnlocal.recognize

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognizeConfig

class LocalNetRecognition(context: Context) : IRecognition {

    private var mConfig: RecognizeConfig? = null
    private var callback: IRecognitionCallback? = null
    private val mLocalNetRecognizer: LocalNetRecognizer = LocalNetRecognizer()
    private var isRecognizer = false
    private var mImpLocalNetRecognizer: ImpLocalNetRecognizer? = null
    private var mImpLocalNetTranscriber: ImpLocalNetTranscriber? = null

    override fun startRecognition(config: RecognizeConfig) {
        Logger.d("xyz=======startRecognition")
        this.mConfig = config
        isRecognizer = true
        var recognizer: ILocalNetRecognizer?
        if (config.recognizeMode == 0) {
            Logger.d("一句话识别模式")
            recognizer = mImpLocalNetRecognizer ?: ImpLocalNetRecognizer(config.sessionId)
        } else {
            Logger.d("默认为流识别模式")
            recognizer = mImpLocalNetTranscriber ?: ImpLocalNetTranscriber(
                config.sessionId,
                "speech-host.example"
            )
        }

        mLocalNetRecognizer.setILocalNetRecognizer(recognizer)
        // Without a registered callback nothing starts, yet isRecognizer is already true, so a
        // later stop still reaches the recognizer.
        if (callback != null)
            mLocalNetRecognizer.startRecognize(config.language.id, callback!!)
    }

    override fun stopRecognition() {
        Logger.d("xyz=======stopRecognition")
        if (isRecognizer) {
            mLocalNetRecognizer.stopRecognize()
        }
        // This is cleared even when nothing was running, so repeated stops, or destroy after stop,
        // do nothing.
        isRecognizer = false
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
    }

    override fun isRecognition(): Boolean {
        return isRecognizer
    }

    override fun getRecognitionMode(): Int {
        // -1 means no configuration has been received yet.
        return mConfig?.recognizeMode ?: -1
    }

    override fun destroy() {
        stopRecognition()
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun getExtra(key: String): String? {
        return super.getExtra(key)
    }

    override fun setExtra(key: String, value: String) {
        super.setExtra(key, value)
    }

}
