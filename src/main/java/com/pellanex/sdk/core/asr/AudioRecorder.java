/*
 * Collects microphone audio from a BaseAudioRecorder and passes it to an IVoiceRecordCallback in
 * chunks. startRecording adds a data listener once the recorder reports it has started; the
 * listener buffers bytes and hands the buffer on when it reaches sendSize, optionally copying raw
 * bytes to a debug file. stopRecording sends what remains, stops the recorder and closes the debug
 * file, while recorder error and stop events remove the listener and are forwarded to the
 * callback.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder;
import com.pellanex.sdk.utils.SobLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AudioRecorder {

    public IVoiceRecordCallback iVoiceRecordCallback;

    public BaseAudioRecorder currentRecorder;

    public static final String TAG = "SpeechProcessAudioRecoder";

    public static final int SAMPLE_RATE_IN_HZ = 16000;

    public static final int audioSendIntervalMs = 240; //音频数据发送时间间隔
    public static boolean enableDebugSaveToFile =false;
    public BufferedOutputStream fileOutputStream;
    public File currentRecordFile;

    /**
     * Integer arithmetic, left to right: 16000 * 1 * 2 = 32000, / 1000 = 32, * 240 = 7680 bytes
     * per chunk.
     */
    public int sendSize = SAMPLE_RATE_IN_HZ * 1 * 2  / 1000*240;

    /**
     * In-memory accumulator for the next chunk; reset after each hand-off.
     */
    public ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();

    /**
     * The context is not used; the SDK's shared recorder is.
     */
    public void startRecording(Context context, IVoiceRecordCallback iVoiceRecordCallback) {
        this.startRecording(StarBurstSdk.getInstance().getAudioRecorder(),iVoiceRecordCallback);
    }
    public void startRecording(@NonNull  BaseAudioRecorder recorder, @NonNull IVoiceRecordCallback iVoiceRecordCallback) {
        this.iVoiceRecordCallback = iVoiceRecordCallback;
        currentRecorder = recorder;
        // The debug file is named by the current time; any earlier debug stream is closed first,
        // and if opening fails recording goes on without a file.
        if(enableDebugSaveToFile){
            String fileRoot = getFileRoot();
            File dir = new File(fileRoot, "debugrecord");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".data";
            currentRecordFile = new File(dir, fileName);
            SobLog.d(TAG,"currentRecordFile ="+currentRecordFile.getAbsolutePath());
            closeDebugFile();
            try {
               fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentRecordFile));
            } catch (Exception e) {
                e.printStackTrace();
                fileOutputStream  = null;
            }
        }
        // Whole pieces are appended, so a chunk can exceed sendSize: with 4096-byte pieces the
        // buffer holds 8192 bytes after two and all 8192 go out together. Without a callback the
        // buffer is kept, not cleared.
        final BaseAudioRecorder.AudioDataFiredListener audioDataFiredListener = audioData -> {
            try {
                bufferedOutputStream.write(audioData);
                if(enableDebugSaveToFile){
                    if(this.fileOutputStream != null){
                        this.fileOutputStream.write(audioData);
                    }
                }
                if(bufferedOutputStream.size() >= sendSize){
                    if(this.iVoiceRecordCallback!=null) {
                        byte[] bytes = bufferedOutputStream.toByteArray();
                        this.iVoiceRecordCallback.onVoiceRecord(bytes);
                        bufferedOutputStream.reset();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        recorder.startRecording(new IBaseAudioRecorder.RecorderStateListener() {
            @Override
            public void onStarted() {
                onStarted("raw", "raw", 0, 0);
            }

            @Override
            public void onStarted(@NotNull String codec, @NotNull String format, int sampleRate, int bitSize) {
                // Adding the listener only after the start event means no audio is buffered before
                // the recorder runs; the no-argument onStarted forwards here with placeholder
                // values.
                recorder.addOnAudioDataFiredListener(audioDataFiredListener);
            }
            @Override
            public void onError(@NonNull  String error) {
                // Removes the listener and closes the debug file before reporting code 1000, so no
                // more data reaches the callback after the error.
                recorder.removeOnAudioDataFiredListener(audioDataFiredListener);
                closeDebugFile();
                if(AudioRecorder.this.iVoiceRecordCallback!=null) {
                    AudioRecorder.this.iVoiceRecordCallback.onRecordError(1000,"audioRecoder error： "+error);
                }
            }

            @Override
            public void onFileSaved(@NonNull String filePath) {
                if(AudioRecorder.this.iVoiceRecordCallback!=null) {
                    AudioRecorder.this.iVoiceRecordCallback.onFileSaved(filePath);
                }
            }
            @Override
            public void onStopped() {
                recorder.removeOnAudioDataFiredListener(audioDataFiredListener);
                if(AudioRecorder.this.iVoiceRecordCallback!=null) {
                    AudioRecorder.this.iVoiceRecordCallback.onStop();
                }
            }
        });
    }

    private void closeDebugFile() {
        BufferedOutputStream stream = fileOutputStream;
        // The field is cleared before closing so the data listener, which checks it, stops writing
        // to this stream.
        fileOutputStream = null;
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the app's external files directory when storage is mounted, else internal files;
     * returns an empty string when the SDK has no context.
     */
    public final String getFileRoot() {
        if(StarBurstSdk.getInstance().getSdkContext() == null){
            return "";
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = StarBurstSdk.getInstance().getSdkContext().getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return StarBurstSdk.getInstance().getSdkContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Sends the remainder below sendSize before stopping so the tail of the audio reaches the
     * callback. Falls back to the SDK's shared recorder when startRecording was never called.
     */
    public void stopRecording() {
        int size = bufferedOutputStream.size();
        if(iVoiceRecordCallback!=null) {
            if (size > 0) {
                byte[] bytes = bufferedOutputStream.toByteArray();
                iVoiceRecordCallback.onVoiceRecord(bytes);
                bufferedOutputStream.reset();
            }
        }
        if(currentRecorder != null){
            currentRecorder.stopRecording();
            currentRecorder.clearListeners();
        }else {
            StarBurstSdk.getInstance().getAudioRecorder().stopRecording();
            StarBurstSdk.getInstance().getAudioRecorder().clearListeners();
        }
        try {
            // The debug stream is closed here only while debug saving is still enabled.
            if(enableDebugSaveToFile) {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
