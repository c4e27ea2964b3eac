package com.obvarex.sdk.common.recorder;

/**
 * 录音数据的回调接口
 *
 */
public interface RecorderCallback {

    /**
     * 录音前的数据
     */
    void onPre();

    /**
     * 录音结束的前的数据
     */
    void onPost();
    /**
     * 录音数据
     *
     * @param data 当前录音字节数组
     * @param size 字节数组大小
     */
    void onVoiceData(byte[] data, int size);
    /**
     *
     * 录音音量   暂时采用的分析方法
     *
     **/
    void onVoiceVolume(double volume);
}
