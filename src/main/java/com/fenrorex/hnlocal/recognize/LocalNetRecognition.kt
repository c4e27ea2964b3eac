/*
 * Implements IRecognition by choosing a sentence recognizer or a transcriber from the config's
 * mode and starting it through LocalNetRecognizer. The callback must be supplied with callback()
 * before startRecognition is called. isRecognizing controls whether stopRecognition does anything,
 * and destroy only stops recognition. Audio passed to writeAudio is ignored, and updateConfig
 * returns the same instance unchanged.
 */
package com.fenrorex.hnlocal.recognize

import android.content.Context
import com.fenrorex.hnlocal.Constants
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognizeConfig

class LocalNetRecognition(context: Context) : IRecognition {
    private var callback: IRecognitionCallback? = null
    private val mLocalNetRecognizer = LocalNetRecognizer()
    private var isRecognizing = false
    private var mConfig: RecognizeConfig? = null
    private var mImpLocalNetRecognizer: ImpLocalNetRecognizer? = null
    private var mImpLocalNetTranscriber: ImpLocalNetTranscriber? = null

    override fun startRecognition(config: RecognizeConfig) {
        mConfig = config
        isRecognizing = true
        // Mode 0 uses sentence recognition. Any other mode uses transcription against the host
        // that Constants is given.
        val iLocalNetRecognizer = if (config.recognizeMode == 0) {// 句子录入
            mImpLocalNetRecognizer?:ImpLocalNetRecognizer(config.sessionId)
        } else { // 转录
            mImpLocalNetTranscriber?:ImpLocalNetTranscriber(config.sessionId, Constants.URL_RECOGNIZE_BASE_URL)
        }
        mLocalNetRecognizer.setILocalNetRecognizer(iLocalNetRecognizer)
        // If callback() has not been called first, nothing is started, even though isRecognizing
        // is already true.
        callback?.apply {
            mLocalNetRecognizer.startRecognize(config.language.id, this)
        }
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
    }

    override fun getRecognitionMode(): Int {
        // Returns -1 until the first startRecognition stores a config.
        return mConfig?.recognizeMode ?: -1
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun stopRecognition() {
        // When not recognizing, a stop call only clears the flag.
        if (isRecognizing) {
            mLocalNetRecognizer.stopRecognize()
        }
        isRecognizing = false
    }

    override fun destroy() {
        stopRecognition()
    }
}
