/*
 * Captures 16 kHz mono 16-bit PCM from the built-in microphone or a Bluetooth SCO headset on a
 * background thread. Each chunk is streamed to listeners, can be run through voice-activity
 * detection, and is appended to a timestamped .pcm file that becomes a .wav when the thread ends.
 * For earphone recording, startRecording opens the headset proxy, registers scoReceiver and
 * requests SCO, and the thread starts only once the receiver sees SCO connected. stopRecording
 * clears shouldRecord, stops and releases the shared AudioRecord, joins the thread and tears SCO
 * down. recordLock guards audioThread, audioRecord and pcmFos, which are shared by callers, the
 * receiver and the recording thread.
 */
package com.pellanex.sdk.core.recorder;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.obmetor.rsvad.RSVad;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.PcmToWavUtil;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One recorder per process through getInstance, although the constructor is public and other
 * instances can still be created.
 */
public class StarburstAudioRecorder extends BaseAudioRecorder {

    public static final String TAG =  "StarburstAudioRecorder";
    /**
     * volatile is required for the double-checked locking in getInstance, so that no thread sees a
     * partly constructed instance.
     */
    public static volatile StarburstAudioRecorder sInstance;

    /**
     * With 16000 Hz, mono and 16-bit samples, audio arrives at 32000 bytes per second.
     */
    public int sampleRate = 16000;
    public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Final and true, so the file-writing branch in the thread is always attempted.
     */
    public final boolean isWriteToFileEnabled = true;
    /**
     * Set on each startRecording call and read by the thread, both for the AudioRecord size and
     * for the read buffer length.
     */
    public int bufferSize;

    public final Context mContext;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothProfile.ServiceListener mProfileListener;
    public BluetoothHeadset mBluetoothHeadset;
    public AudioManager mAudioManager;
    public AudioRecord audioRecord;
    public Thread audioThread;
    /**
     * Loop condition of the recording thread; clearing it ends the loop after the current read.
     */
    public volatile boolean shouldRecord = false;
    /**
     * Set true in startAudioThread and cleared only in the thread's final cleanup; startRecording
     * refuses to start while it is true.
     */
    public volatile boolean isRecording = false;
    public final Object recordLock = new Object();
    public FileOutputStream pcmFos;
    public static final boolean IS_VAD_DEBUG = true;
    /**
     * Tracks whether a speech start has been reported, so vadStateChange is called once per
     * transition instead of once per chunk.
     */
    public boolean isVadStarted = false;
    /**
     * Bound to the main looper, so the SCO reconnect runnable runs on the main thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True only while a started recorder is live; it gates SCO reconnection after a disconnect.
     */
    public boolean mIsRecordOnStared  = false;

    /**
     * Stores the application context, so the singleton does not hold on to the caller's context.
     */
    public static StarburstAudioRecorder getInstance(Context context) {
        if (sInstance == null) {
            synchronized (StarburstAudioRecorder.class) {
                if (sInstance == null) {
                    sInstance = new StarburstAudioRecorder(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public StarburstAudioRecorder(Context context) {
        mContext = context;
    }

    @Override
    public void startRecording(@NonNull IBaseAudioRecorder.RecorderStateListener listener) {
        // The listener is registered before the permission check, so it stays registered even when
        // start fails and onError is called directly on it.
        addRecorderStateListener(listener);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onError("no record permission");
            return;
        }

        // getMinBufferSize returns a negative error code for unsupported parameters; the fallback
        // of sampleRate bytes (16000) is half a second of audio at 32000 bytes per second.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize <= 0) {
            bufferSize = sampleRate;
        }
        BizLog.logWithBuilder(new StringBuilder("bufferSize--"), bufferSize, TAG);
        // Refuses a second start while a session is flagged or its thread is still alive.
        synchronized (recordLock) {
            if (isRecording || (audioThread != null && audioThread.isAlive())) {
                SobLog.d(TAG, "already recording, skip start");
                return;
            }
        }

        if (isRecoderFromEarphone()) {
            // API 31 is Android 12, where BLUETOOTH_CONNECT must be granted at runtime before
            // headset calls.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(StarBurstSdk.getInstance().getSdkContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    SobLog.d(TAG, "Missing permission: BLUETOOTH_CONNECT (Android 12+)");
                    listener.onError("缺少蓝牙连接权限：Manifest.permission.BLUETOOTH_CONNECT");
                    return;
                }
            }
            SobLog.d(TAG, "startRecording--isBluetoothAudioRouteActive() = " +
                    isBluetoothAudioRouteActive() + ", isForceSco = " + shouldForceUseSco());
            if (isBluetoothAudioRouteActive()) {
                SobLog.d(TAG, "通过蓝牙耳机录音");
                // Order matters: the receiver is registered before SCO is requested, so the
                // CONNECTED broadcast that starts the audio thread is not missed. initBluetooth
                // only requests the proxy, and its callback arrives later.
                initBluetooth();
                // 如果耳机已连接，启动蓝牙录音
                registerScoReceiver();
                startBluetoothSco();
            }else {
                // No thread is started and nothing is registered in this case.
                listener.onError("请先连接支持录音的蓝牙设备");
            }
        } else {
            // 不从耳机录音时，启动普通录音
            startAudioThread();
        }

    }

    @Override
    public void stopRecording() {
        SobLog.d(TAG,"stopRecording--");
        // Cleared before the pending reconnect is removed, so neither the runnable nor a later
        // disconnect broadcast asks for SCO again.
        mIsRecordOnStared = false;
        mHandler.removeCallbacks(mReconnectScoRunnable);

        AudioRecord audioRecordLocal;
        Thread audioThreadLocal;
        // A snapshot is taken under the lock, and the slow stop and join happen outside it. The
        // thread's cleanup takes recordLock, so joining while holding the lock would stall for the
        // full timeout.
        synchronized (recordLock) {
            shouldRecord = false;
            audioRecordLocal = audioRecord;
            audioThreadLocal = audioThread;
        }

        // Stopping and releasing here ends a blocking read, so the loop can see that shouldRecord
        // is false. The thread's own cleanup then stops and releases again, and those errors are
        // swallowed. The field is null until the thread has started recording.
        if (audioRecordLocal != null) {
            try {
                audioRecordLocal.stop();
            } catch (Throwable e) {
                // ignore
            }
            try {
                audioRecordLocal.release();
            } catch (Throwable e) {
                // ignore
            }
        }
        if (audioThreadLocal != null) {
            try {
                // Waits at most 3000 ms. A thread that is still alive is then interrupted, which
                // also breaks its 5 ms sleep on empty reads.
                audioThreadLocal.join(3000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (audioThreadLocal != null && audioThreadLocal.isAlive()) {
            audioThreadLocal.interrupt();
        }
        // Undoes what startRecording set up on the earphone path: the headset proxy, SCO, the
        // audio mode and the SCO receiver.
        if (isRecoderFromEarphone()) {
            try {
                // 关闭profile代理
                if (mBluetoothAdapter != null && mProfileListener != null) {
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                // 停止蓝牙录音并恢复音频设置
                if (mAudioManager != null) {
                    mAudioManager.stopBluetoothSco();
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
                unregisterScoReceiver();
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("BT cleanup error: "), TAG);
            }
        }
        // Called whether or not a session was actually running.
        notifyStopped();
    }

    /**
     * Prefers the app-specific external files directory when storage is mounted and falls back to
     * internal files; it returns "" only when there is no context.
     */
    public final String getFileRoot() {
        if (mContext == null) {
            return "";
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = mContext.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return mContext.getFilesDir().getAbsolutePath();
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)//android 12以上权限需要动态申请
    public final void handleBluetoothHeadsetConnected(BluetoothDevice device) {
        SobLog.d(TAG,"检测到已连接的蓝牙耳机: " + device.getName());
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }


    /**
     * getDefaultAdapter returns null on devices without Bluetooth. getProfileProxy is
     * asynchronous, and the headset is handled in onServiceConnected.
     */
    public final void initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            SobLog.d(TAG,"设备不支持蓝牙");
            return;
        }

        mProfileListener = new BluetoothProfile.ServiceListener() {
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)//android 12以上权限需要动态申请
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    SobLog.d(TAG,"蓝牙耳机服务已连接");

                    // Only the first connected headset is used when several are connected.
                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                    if (!devices.isEmpty()) {
                        BluetoothDevice device = devices.get(0);
                        handleBluetoothHeadsetConnected(device);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                    SobLog.d(TAG,"蓝牙耳机服务断开");
                }
            }
        };

        // 获取蓝牙耳机代理
        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * Gets the AudioManager lazily. It returns true as soon as any input device has type
     * TYPE_BLUETOOTH_SCO, otherwise it falls back to shouldForceUseSco.
     */
    public final boolean isBluetoothAudioRouteActive() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            SobLog.d(TAG,"name = " + device.getProductName() + ", device = " + device.getType());
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true; // 快速返回
            }
        }


        if (shouldForceUseSco()) {
            SobLog.d(TAG,"强制使用蓝牙SCO");
            return true;
        }
        return false;
    }

    /**
     * Registration failures are only logged, so recording goes ahead but SCO state changes would
     * not start the thread.
     */
    public final void registerScoReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            mContext.registerReceiver(scoReceiver, filter);
        } catch (Throwable e) {
            SobLog.d(TAG, "register sco receiver fail: " + e.getMessage());
        }
    }

    /**
     * An IllegalArgumentException is thrown when the receiver is not registered, for example after
     * a start that returned before registering; it is logged and ignored.
     */
    public final void unregisterScoReceiver() {
        try {
            mContext.unregisterReceiver(scoReceiver);
        } catch (IllegalArgumentException e) {
            SobLog.d(TAG, "接收器未注册: " + e.getMessage());
        } catch (Throwable e) {
            SobLog.d(TAG, "unregister sco receiver fail: " + e.getMessage());
        }
    }
    /**
     * Drives the earphone path: CONNECTED starts the thread, DISCONNECTED schedules reconnection
     * during a session, and ERROR reports a failure.
     */
    public final BroadcastReceiver scoReceiver = new BroadcastReceiver() {

        @RequiresPermission(Manifest.permission.RECORD_AUDIO)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                SobLog.d(TAG, "scoReceiver:ACTION_SCO_AUDIO_STATE_UPDATED");
                // -1 is the default when the extra is missing, and it matches none of the branches
                // below.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                BizIntLogUtils.logInt("scoReceiver:state =  ",state,TAG);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // The thread starts only when none is running, so repeated CONNECTED
                    // broadcasts after a reconnect don't spawn a second one. startAudioThread
                    // takes the same lock again, which Java monitors allow.
                    synchronized (recordLock) {
                        if (!shouldRecord && (audioThread == null || !audioThread.isAlive())) {
                            startAudioThread();
                        }
                    }
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // sco链接断开之后，如果还在录音中。则尝试重新连接蓝牙SCO
                    mHandler.removeCallbacks(mReconnectScoRunnable);
                    if (mIsRecordOnStared) {
                        mHandler.postDelayed(mReconnectScoRunnable, 1000);
                        if (mAudioManager != null) {
                            try {
                                mAudioManager.startBluetoothSco();
                            } catch (Throwable e) {
                                // ignore
                            }
                        }
                    }
                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    SobLog.d(TAG, "蓝牙SCO连接错误");
                    notifyError("蓝牙连接失败");
                }
            }
        }
    };

    /**
     * Retries SCO only while the session is still live; stopRecording removes it from mHandler.
     */
    public final Runnable mReconnectScoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioManager != null && mIsRecordOnStared) {
                SobLog.d(TAG, "scoReceiver:重新连接蓝牙");
                try {
                    mAudioManager.startBluetoothSco();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    };

    /**
     * A thread that is still alive is told to stop and waited on for up to 500 ms while recordLock
     * is held. The new thread starts whether or not the old one has finished.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    public final void startAudioThread() {
        synchronized (recordLock) {
            if (audioThread != null && audioThread.isAlive()) {
                shouldRecord = false;
                try {
                    audioThread.join(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // Both flags are set before the thread starts, so its loop runs and startRecording
            // sees a session in progress.
            shouldRecord = true;
            isRecording = true;

            audioThread = new Thread(() -> {
                AudioRecord audioRecordLocal = null;
                NoiseSuppressor noiseSuppressor = null;
                File pcmFile = null;
                FileOutputStream fos = null;
                try {
                    // Uses the VOICE_COMMUNICATION source with the format fields and the
                    // bufferSize computed in startRecording.
                    audioRecordLocal = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSize);

                    // On init failure it returns before a file is chosen, so cleanup releases the
                    // recorder and no file is saved.
                    if (audioRecordLocal.getState() != AudioRecord.STATE_INITIALIZED) {
                        notifyError("AudioRecord init failed");
                        return;
                    }

                    // 检查是否支持降噪
                    boolean useNoiseSuppressor = !isRecoderFromEarphone() && NoiseSuppressor.isAvailable();
                    if (useNoiseSuppressor) {
                        try {
                            noiseSuppressor =
                                    android.media.audiofx.NoiseSuppressor.create(audioRecordLocal.getAudioSessionId());
                            if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
                                noiseSuppressor.setEnabled(true);
                            }
                        } catch (Throwable e) {
                            SobLog.d(TAG, "NoiseSuppressor error: " + e.getMessage());
                        }
                    }

                    // 打开文件（附加写入）
                    String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(NtpTimeSync.getAdjustedTime()));
                    if (isRecoderFromEarphone()) {
                        pcmFile = new File(getFileRoot(), ts + "_earphone_audio.pcm");
                    } else {
                        pcmFile = new File(getFileRoot(), ts + "_audio.pcm");
                    }
                    fos = null;
                    if (isWriteToFileEnabled) {
                        try {
                            // If the file can't be opened, recording continues with no file
                            // output.
                            fos = new FileOutputStream(pcmFile, true);
                        } catch (Exception e) {
                            SobLog.d(TAG, "open pcm fos error: " + e.getMessage());
                        }
                    }

                    // The recorder is published under the lock only after recording starts; from
                    // then on stopRecording can stop it to end a blocked read.
                    audioRecordLocal.startRecording();
                    notifyStarted();
                    mIsRecordOnStared = true;
                    synchronized (recordLock) {
                        audioRecord = audioRecordLocal;
                        pcmFos = fos;
                    }

                    // With the fallback size this is 16000 bytes, or 8000 samples, about half a
                    // second per read at most.
                    final byte[] buffer = new byte[bufferSize];
                    isVadStarted = false;

                    while (shouldRecord) {
                        final int read = audioRecordLocal.read(buffer, 0, buffer.length);
                        // A negative value is an AudioRecord error code, for example after
                        // stopRecording has released the recorder, and it ends the loop.
                        if (read < 0) {
                            break;
                        }
                        if (read == 0) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException ignore) {
                            }
                            continue;
                        }

                        // 持续写入文件
                        if (fos != null) {
                            try {
                                fos.write(buffer, 0, read);
                            } catch (Exception e) {
                                SobLog.d(TAG, "write pcm fail: " + e.getMessage());
                            }
                        }

                        // A full read passes the shared buffer itself, which the next read
                        // overwrites, so listeners that keep data must copy it. A partial read
                        // gets a trimmed copy: 640 of 1280 bytes gives a 640-byte array.
                        fireAudioData(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));

                        // Each chunk goes to RSVad. Status 1 reports a start only when none is
                        // active, status 2 reports an end only after a start, and any other value
                        // changes nothing.
                        if (getVoiceActivationMode() == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                            try {
                                byte[] audioData = new byte[read];
                                System.arraycopy(buffer, 0, audioData, 0, read);
                                RSVad.acceptwaveform(audioData);

                                final int vadResult = RSVad.vad_status();
                                SobLog.d(TAG,"vadResult = "+vadResult);
                                if (!isVadStarted && vadResult == 1) {
                                    SobLog.d(TAG,"vadResult1 = "+vadResult);
                                    vadStateChange(true);
                                    isVadStarted = true;
                                } else if (isVadStarted && vadResult == 2) {
                                    SobLog.d(TAG,"vadResult2 = "+vadResult);
                                    vadStateChange(false);
                                    isVadStarted = false;
                                }
                            } catch (Throwable e) {
                                SobLog.d(TAG, "VAD error: " + e.getMessage());

                            }
                        } else if (getVoiceActivationMode() == VoiceActivationMode.TYPE_MANUAL_BUTTON_ONLY) {
                            if (!isVadStarted) {
                                vadStateChange(true);
                                isVadStarted = true;
                            }
                        }
                    }

                } catch (Throwable t) {
                    SobLog.d(TAG, "record thread error: " + t.getMessage());
                    notifyError("record error: " + t.getMessage());
                } finally {
                    // Releases the suppressor first, then stops the recorder if it is recording
                    // and releases it, then flushes and closes the file so conversion reads
                    // complete data.
                    try {
                        if (noiseSuppressor != null) {
                            try {
                                noiseSuppressor.release();
                            } catch (Throwable ignored) {}
                        }
                        if (audioRecordLocal != null) {
                            try {
                                if (audioRecordLocal.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                    try {
                                        audioRecordLocal.stop();
                                    } catch (Throwable ignored) {}
                                }
                                audioRecordLocal.release();
                            } catch (Throwable ignored) {}
                        }
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.close();
                            } catch (Throwable ignored) {}
                        }
                    } finally {
                        // The nested finally resets the shared state even if cleanup throws, which
                        // lets a later start pass the isRecording check.
                        synchronized (recordLock) {
                            audioRecord = null;
                            pcmFos = null;
                        }
                        isRecording = false;
                        mIsRecordOnStared = false;
                        // 文件保存
                        String finalPcm = pcmFile == null ? "null" : (pcmFile.getAbsolutePath() + ", exists=" + pcmFile.exists());
                        SobLog.d(TAG, "finally notifyFileSaved: isWriteToFileEnabled=" + isWriteToFileEnabled + ", pcmFile=" + finalPcm);
                        // On success the .wav path is reported and the .pcm deleted; on failure
                        // "fail" is reported and the .pcm is left. replace changes every ".pcm" in
                        // the path, not just the extension.
                        if (pcmFile != null && pcmFile.exists()) {
                            try {
                                String wavPath = pcmFile.getAbsolutePath().replace(".pcm", ".wav");
                                PcmToWavUtil pcmToWavUtil = new PcmToWavUtil();
                                pcmToWavUtil.pcmToWav(pcmFile.getAbsolutePath(), wavPath);
                                notifyFileSaved(wavPath);
                                pcmFile.delete();
                            } catch (Exception e) {
                                SobLog.d(TAG, "pcmToWav fail: " + e.getMessage());
                                notifyFileSaved("fail");
                            }
                            SobLog.d(TAG, "notifyFileSaved done");
                        }
                    }
                }
            }, "AudioRecorderThread");


            audioThread.start();
        }
    }


    /**
     * SCO is requested only when the device supports it off-call, otherwise an error is reported;
     * the connection result arrives later through scoReceiver.
     */
    public final void startBluetoothSco(){
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }else {
            notifyError("设备不支持蓝牙录音");
        }
    }

}
