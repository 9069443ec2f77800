/*
 * Captures 24 kHz mono 16-bit PCM on a background thread and passes each block read to a listener.
 * A lazily created singleton holds the AudioRecord and the thread. startRecording() stops any
 * running record, builds a new one and calls dostart() to launch the reader thread.
 * stopRecording() stops and releases the record.
 */
package com.pellanex.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class AudioCloneRecorderMan  {

    /**
     * Volatile, so the double-checked locking in getInstance() publishes a fully constructed
     * instance.
     */
    public static volatile AudioCloneRecorderMan sInstance;

    public String TAG = AudioCloneRecorderMan.class.getSimpleName();
    public int bufferSize;
    public AudioRecord audioRecord;
    public Context mContext;
    public AudioManager audioManager;
    public boolean isRecording = false;
    public onBuffChange onBuffChange;
    public Thread audioThread;

    public static AudioCloneRecorderMan getInstance() {
        if (sInstance == null) {
            synchronized (AudioCloneRecorderMan.class) {
                if (sInstance == null) {
                    sInstance = new AudioCloneRecorderMan();
                }
            }
        }
        return sInstance;
    }

    public void setOnBuffChange(onBuffChange onBuffChange) {
        this.onBuffChange = onBuffChange;
    }
    /**
     * 开始录制
     */
    @SuppressLint("MissingPermission")
    public void startRecording(Context context) {
        this.mContext = context;
        // At 24000 samples per second and 2 bytes per sample, capture produces 48000 bytes per
        // second.
        int sampleRate = 24000;
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int format = AudioFormat.ENCODING_PCM_16BIT;
        this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, format);
        // Without RECORD_AUDIO it returns silently, having already stored the context and
        // bufferSize; no callback follows.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        // A running record is stopped and released before the field is replaced.
        if (isRecording && audioRecord != null) {
            isRecording = false;
            audioRecord.stop();
            audioRecord.release();
        }
        audioRecord = new AudioRecord(source, sampleRate, channel, format, bufferSize);




        dostart();
    }

    public byte[] cacheAudio =new byte[0];
    public int cacheSize = 2048;
    /**
     * Drops the previous thread reference and, when a record exists, marks recording and starts a
     * thread that reads from it.
     */
    public final void dostart() {
        if (audioThread != null) {
            audioThread.interrupt();
            audioThread = null;
        }
        if (audioThread != null) {
            audioThread.interrupt();
            audioThread = null;
        }
        if (audioRecord != null) {
            isRecording = true;
            // Captured in a local variable, so the thread keeps reading its own record even after
            // a later startRecording() replaces the field.
            final AudioRecord record = audioRecord;
            audioThread =new  Thread(() -> {
                record.startRecording();
                byte[] buffer = new byte[bufferSize];
                int readSize = 0;
                // The loop ends only when read returns a negative code; reads of zero are retried.
                while (readSize >= 0) {
                    readSize = record.read(buffer, 0, bufferSize);
                    if (readSize <= 0) {
                        continue;
                    }
                    if (onBuffChange != null) {
                        // A full read passes the shared buffer itself, which the next read
                        // overwrites, so a listener that keeps the data must copy it. A partial
                        // read gets a trimmed copy: with bufferSize 1920 and 1000 bytes read, the
                        // listener gets a 1000-byte array.
                        onBuffChange.onChange(readSize == bufferSize ? buffer : Arrays.copyOf(buffer, readSize));
                    }
                }


            },"AudioRecorderThread");
            audioThread.start();
        }
    }
    /**
     * 停止录制
     */
    public void stopRecording() {
        SobLog.d(TAG,"stopRecording--");
        // The record is stopped only while isRecording is true, so a second call does nothing to
        // the record.
        if (isRecording) {
            if (audioRecord != null) {
                isRecording = false;
                audioRecord.stop();
                audioRecord.release();
            }
        }
        if(audioManager != null){
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    public interface onBuffChange{
        void onChange( byte[] data);
    }
}
