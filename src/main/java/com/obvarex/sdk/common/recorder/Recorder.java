/*
 * Captures 16 kHz mono 16-bit PCM audio on a background thread and hands each chunk, plus a peak
 * volume figure, to a callback. start() opens an AudioRecord when status is ready, starts it and
 * spawns a thread that runs run(). stop() only moves status to stopping. The loop in run() sees
 * that change, then stops and releases the record, returns status to ready and calls onPost. The
 * volatile status field is the only signal shared between the caller's thread and the recording
 * thread.
 */
package com.obvarex.sdk.common.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class Recorder implements Runnable {

    private static final String TAG = "Recorder";
    /**
     * 音频数据的回调类
     */
    private RecorderCallback callback;

    /**
     * 录制状态
     */
    private volatile int status;

    /**
     * Audio status definition.
     */
    static final int STATUS_READY = 0;
    static final int STATUS_STARTING = 1;
    static final int STATUS_WORKING = 6;
    static final int STATUS_STOPPING = 7;
    static final int STATUS_FAILED = -1;

    /**
     * 录音读取数据的缓存大小
     */
    int BYTES_PER_FRAME;

    /**
     * 录音线程
     */
    private Thread thread;

    /**
     * 录音物件
     */
    private AudioRecord mAudioRecorder;

    public Recorder(RecorderCallback callback) {
        // 7680 bytes are 3840 samples, or 240 ms at 16000 Hz.
        BYTES_PER_FRAME = 7680;
        this.callback = callback;
        status = STATUS_READY;
    }

    /**
     * 启动recorder，将会触发录音cation类的onPre和onPost方法
     *
     * @return 0 成功 ，其他的显示错误
     */
    @SuppressWarnings("ResourceType")
    public int start() {
        // The record is opened for each take and released when the take ends.
        if (status == STATUS_READY) {
            Log.d(TAG, "init audio recorder");
            int bufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            // The internal buffer is twice the platform minimum for this format.
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            Log.d(TAG, "inited audio recorder");
        }
        // If construction fails, status becomes failed. Nothing in this class resets it, so every
        // later start() returns -1.
        if (mAudioRecorder == null || mAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            status = STATUS_FAILED;
            Log.e(TAG, "Failed to initialize AudioRecord!");
        }

        // Stopping is rejected so a new take cannot begin until the recording thread has released
        // the old record and set status back to ready.
        if (status == STATUS_FAILED || status == STATUS_STOPPING) {
            Log.e(TAG, "Failed to start Recorder!,status:" + status);
            return -1;
        }

        // A repeated start returns success without spawning a second recording thread.
        if (status == STATUS_WORKING || status == STATUS_STARTING) {
            Log.i(TAG, "Recorder is already working!");
            return 0;
        }

        try {
            status = STATUS_STARTING;
            Log.d(TAG, "Starting AudioRecord...");
            mAudioRecorder.startRecording();
            Log.i(TAG, "Recorder working.");
            status = STATUS_WORKING;
        } catch (IllegalStateException e) {
            status = STATUS_FAILED;
            Log.e(TAG, "Failed to start AudioRecorder!", e);
            return -1;
        }

        // One thread per take. It ends after onPost or after the exception handler in run().
        thread = new Thread(this);
        thread.start();

        return 0;
    }

    /**
     * 停止recorder，录音线程结束时将会触发录音cation类的onPost方法
     */
    public int stop() {
        Log.d(TAG, "Stopping Recorder ...");
        // Only the flag changes here, so this returns 0 before the record has actually stopped.
        // The loop exits once its current read returns.
        if (status == STATUS_STARTING || status == STATUS_WORKING) {
            status = STATUS_STOPPING;
        } else {
            Log.i(TAG, "Recorder doesn't need stopping!");
        }
        return 0;
    }

    /**
     * 这里将请求已录音数据发送出去
     */
    @Override
    public void run() {
        try {


            Log.d(TAG, "Recorder before onPre()");


            callback.onPre();

            Log.d(TAG, "Recorder after onPre()");

            // The same array is refilled on every read, so a callback that keeps the data must
            // copy it before returning.
            byte[] buff = new byte[BYTES_PER_FRAME];
            while (status == STATUS_WORKING) {
                int len = mAudioRecorder.read(buff, 0, BYTES_PER_FRAME);
                // Status is checked again so that a chunk read after stop() is dropped instead of
                // delivered.
                if (len > 0 && status == STATUS_WORKING) {
                    callback.onVoiceData(buff, len);
                    callback.onVoiceVolume(calculateVolume(buff, len));
                } else if (len < 0) {
                    Log.w(TAG, "Can't read audio from recorder.");
                }
            }

            try {
                Log.d(TAG, "Stopping AudioRecord...");
                mAudioRecorder.stop();
                mAudioRecorder.release();
                Log.i(TAG, "Recorder stopped.");
                // Back to ready, so start() may open a new record.
                status = STATUS_READY;
            } catch (IllegalStateException e) {
                status = STATUS_FAILED;
                Log.e(TAG, "Failed to stop AudioRecorder!", e);
            }
            Log.d(TAG, "Recorder before onPost()");

            callback.onPost();

            Log.d(TAG, "Recorder after onPost()");
        }catch (Exception e){
            e.printStackTrace();
            // A callback that throws inside the loop ends it: the record is released and start()
            // may open a new one.
            if (status == STATUS_WORKING || status == STATUS_STOPPING) {
                mAudioRecorder.release();
                status = STATUS_READY;
            }
        }
    }

    private int calculateVolume(byte[] buffer, int readSize) {

        int v_max = 0;

        // Samples are two bytes, little-endian, and an even readSize is assumed. For example,
        // bytes 0x00,0x80 give 32768, which folds to 32767, and 0xFF,0xFF (that is, -1) folds to
        // 0.
        for(int i = 0; i < readSize; i += 2) {
                /*
                 * break two bytes into one short
                 */
            int v = (buffer[i] & 0xff) + ((buffer[i+1] & 0xff) << 8);

                /*
                 * the sample is signed, so negative values are folded
                 * back into the positive range
                 */
            if(v >= 32768) { v = 65535 - v; }

            if(v > v_max) { v_max = v; }
        }

        // A peak of 32767 becomes 255 after the shift and about 100 after the division, so results
        // run from 0 to about 100. A peak of 1280 gives 10, then 3.92, which truncates to 3.
        return (int) ((v_max >> 7)/2.55);
    }


}
