/*
 * Runs a voice chat session as a single shared object. Microphone frames arrive through a recorder
 * listener and wait in a bounded queue until voice activity begins; then the queue is flushed and
 * frames stream live to VoiceChatWs under a new dialog id. A main-looper Handler handles two
 * messages: MSG_STOP closes the current ASR turn when voice activity ends, and MSG_END ends the
 * whole session and reports "over". Streamed frames, ASR, response and speech events keep
 * cancelling or re-arming MSG_END, so a session ends after ten seconds without activity.
 * startVoiceChat needs prior authentication and an initialized recorder.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.StringConcatLogger
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.utils.SobLog
import kotlin.collections.ArrayDeque

/**
 * The private constructor keeps the application context, not the caller's context, so no activity
 * is held by the shared instance.
 */
class VoiceChatManager private constructor(private val appContext: Context) : IVoiceChatManager {

    companion object {
        const val TAG = "VoiceChatManager"
        const val MSG_STOP = 103
        const val MSG_END = 104
        const val MSG_PLAY_AUDIO = 105
        /**
         * Bounds the queue of frames heard before voice onset; only the newest 24 frames are
         * replayed to the server.
         */
        const val PRE_VAD_AUDIO_CACHE_SIZE = 24

        @Volatile
        private var instance: VoiceChatManager? = null

        @JvmStatic
        fun getInstance(context: Context): VoiceChatManager {
            // Double-checked locking: the volatile read skips the lock once set, and the re-check
            // inside the lock stops two threads from each constructing an instance.
            return instance ?: synchronized(this) {
                instance ?: VoiceChatManager(context.applicationContext).also { instance = it }
            }
        }
    }

    @Volatile
    private var isAsrStarted = false // 语音是否启动了asr，仅代表语音 [闭麦/开麦]
    private val preVadCacheBuffer = ArrayDeque<ByteArray>(PRE_VAD_AUDIO_CACHE_SIZE) // vad 触发前  用于保存前的音频数据
    /**
     * Builds the frame listener for one recording. While an ASR turn is open, each frame goes
     * straight to the connection; otherwise it goes into the pre-onset queue.
     */
    private fun handleOnStarted() : BaseAudioRecorder.AudioDataFiredListener {

        val audioDataFiredListener = object : BaseAudioRecorder.AudioDataFiredListener{
            override fun onAudioDataFired(data: ByteArray) {
                if (isAsrStarted){
                    VoiceChatWs.getInstance().data(data)
                    // 音频上传时，先删除消息中的消息
                    mHandler.removeMessages(MSG_END)

                    val message = Message.obtain()
                    message.obj = "onAudioDataFired"
                    message.what = MSG_END
                    // Each streamed frame replaces the pending MSG_END, so the session ends only
                    // 10,000 ms after the last streamed frame.
                    mHandler.sendEmptyMessageDelayed(MSG_END, 1000L * 10)
                }else{
                    synchronized(preVadCacheBuffer) {
                        // When the queue is full, the oldest frame is dropped first: the 25th
                        // frame evicts the 1st, leaving frames 2 to 25.
                        if(preVadCacheBuffer.size >= PRE_VAD_AUDIO_CACHE_SIZE) {
                            preVadCacheBuffer.removeFirst()
                        }
                        // A copy is stored, so the queued frame does not share the array passed to
                        // the listener.
                        preVadCacheBuffer.addLast(data.copyOf())
                    }
                }
            }
        }

        return audioDataFiredListener

    }
    /**
     * 获取蓝牙设备控制器
     *
     * @return 蓝牙设备控制器实例
     */
    override fun getBluetoothDeviceHandler(): IVoiceChatManager.IBluetoothDeviceController {
        return bluetoothDeviceController
    }

    /**
     * 蓝牙设备控制器内部类
     * 负责通过蓝牙设备播放和停止TTS音频
     */
    private val bluetoothDeviceController: IVoiceChatManager.IBluetoothDeviceController = object : IVoiceChatManager.IBluetoothDeviceController {
        // 同步播放TTS到蓝牙设备
        override fun syncPlayTtsToDevice(dialogId: Int) {
            VoiceChatBtDataManager.getInstance().startPlayAudio(dialogId)
        }

        // 同步停止播放TTS到蓝牙设备
        override fun syncStopPlayTtsToDevice(dialogId: Int) {
            VoiceChatBtDataManager.getInstance().stopPlayAudio(dialogId)
        }

        override fun stopVoiceChat(dialogId: Int) {
            VoiceChatBtDataManager.getInstance().stopVoiceChat(dialogId)
        }
    }

    /**
     * 获取复刻音色列表
     * @param iSpeakerListCallback 音色查询回调 ISpeakerListCallback 复刻音色的回调
     */
    override fun getVcSpeakerList(iSpeakerListCallback: ISpeakerListCallback?){
        VoiceChatWs.getInstance().getSpeakerList(iSpeakerListCallback)
    }

    /**
     *   开启语音
     */
    override fun startVoiceChat() {
        // The checks run in a set order: unauthenticated (-1002), then no recorder (1000), then a
        // turn already open (1001). Each reports to the app callback and returns before the
        // connection is touched.
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        if (StarBurstSdk.getInstance().audioRecorder == null) {
            SobLog.d(TAG, "startVoiceChat: AudioRecoder 为空")
            mVoiceChatCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }

        // The flag is true only between voice onset and MSG_STOP, so a call made while recording
        // between turns passes this check.
        if (this.isAsrStarted) {
            SobLog.d(TAG, "VoiceChatWs is starting...")
            mVoiceChatCallback?.onError(1001, "VoiceChat is starting")
            return
        }
        // Registers the internal callback, so connection errors and activity events reach the idle
        // timer.
        VoiceChatWs.getInstance().addVoiceChatCallback(localVoiceChatCallback)

        var audioRecorder: BaseAudioRecorder?
        if (!VoiceChatWs.getInstance().isOpen) {
            VoiceChatWs.getInstance().ensureInitialized()
        }

        audioRecorder = StarBurstSdk.getInstance().audioRecorder
        audioRecorder?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            // 同一个监听器用于添加和移除
            val audioListener = handleOnStarted()

            override fun onStarted(
                format: String,
                codec: String,
                opusInputPackageSize: Int,
                opusOutputPackageSize: Int
            ) {
                SobLog.d(TAG, "VoiceChatManager startVoiceChat onStarted")
                // The frame listener is attached only after the recorder reports it has started.
                // The format and codec values passed in here are reused for every turn's start
                // call.
                StarBurstSdk.getInstance().audioRecorder?.addOnAudioDataFiredListener(audioListener)
                StarBurstSdk.getInstance().audioRecorder?.setOnVadStateChangeListener(object : BaseAudioRecorder.VadStateChangeListener {
                    override fun onVadStateChange(isVadStarted: Boolean) {
                        SobLog.d(TAG, "onVadStateChange isVadStarted -> $isVadStarted" +
                                ",  isAsrStarted -> $isAsrStarted" +
                                ", preVadCacheBuffer.isNotEmpty() -> ${preVadCacheBuffer.isNotEmpty()}")
                        if (isVadStarted) {
                            if (!isAsrStarted) {
                                // Each voice onset opens a new dialog, numbered 1, 2, 3 and so on
                                // for this instance. Queued frames are sent right after start, in
                                // order, so the server receives the audio from before onset first.
                                dialogId++
                                VoiceChatWs.getInstance().start(dialogId, format, codec, opusInputPackageSize, opusOutputPackageSize)
                                synchronized(preVadCacheBuffer) {
                                    while (preVadCacheBuffer.isNotEmpty()) {
                                        VoiceChatWs.getInstance().data(preVadCacheBuffer.removeFirst())
                                    }
                                }
                                isAsrStarted = true
                            }
                        } else {
                            if (isAsrStarted) {
                                // The end of voice goes through the main-looper handler, which
                                // clears the flag and stops the turn. Recording continues, so the
                                // next onset opens another dialog.
                                mHandler.sendEmptyMessage(MSG_STOP)
                            }
                        }
                    }
                })
            }

            override fun onError(message: String) {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
                StringConcatLogger.concatAndLog("(startVoiceChat)error start: ", message, TAG)
                mVoiceChatCallback?.onError(1000, "audioRecoder error： $message")
            }

            override fun onFileSaved(path: String) {
                SobLog.d(TAG, "onFileSaved: $path")
            }

            override fun onStopped() {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
            }
        })


    }

    private val localVoiceChatCallback =
        object : IVoiceChatCallback {
            override fun onError(code: Int, msg: String?) {
                // A connection error stops recording and queues MSG_END at once, without waiting
                // for the ten-second timeout.
                StarBurstSdk.getInstance().audioRecorder?.stopRecording()
                mHandler.removeMessages(MSG_END)
                val message = Message.obtain()
                message.obj = "onError"
                message.what = MSG_END
                mHandler.sendEmptyMessage(MSG_END)
            }

            override fun onStateChange(state: String?) {
            }

            override fun onAudioFileSave(path: String?) {
            }

            override fun onSpeech(
                errorCode: Int,
                dialogId: Int,
                sampleRate: Int,
                pcm: ByteArray?
            ) {
                // Speech, response and ASR events only cancel the pending end; audioPlayEnd
                // re-arms it once playback finishes.
                mHandler.removeMessages(MSG_END)
            }

            override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {
            }

            override fun onResponse(id: Int, finished: Boolean, text: String?) {
                mHandler.removeMessages(MSG_END)
            }

            override fun onAsr(id: Int, finished: Boolean, text: String?) {
                mHandler.removeMessages(MSG_END)
            }

            override fun onIntent(intent: VoiceChatIntent?, errorCode: Int, text: String?) {
            }

            override fun onOpen() {
            }
        }

    override fun stopVoiceChat() {
        stop()
        SobLog.d(TAG, "stopVoiceChat")
        val message = Message.obtain()
        message.obj = "stopVoiceChat"
        message.what = MSG_END
        // dispatchMessage runs the MSG_END teardown on the main thread as a posted runnable, not
        // as a queued message, so removeMessages(MSG_END) cannot cancel it.
        mHandler.post { mHandler.dispatchMessage(message) }


    }

    override fun stop() {
        SobLog.d(TAG, "stop")
        mHandler.removeMessages(MSG_END)
        // Only the current turn on the connection is stopped; the recorder and the session flag
        // are left for MSG_END to reset.
        VoiceChatWs.getInstance().stop()
    }

    // audioPlayStart 调用后取消
    override fun audioPlayEnd() {
        SobLog.d(TAG, "audioPlayEnd")
        mHandler.removeMessages(MSG_END)
        val message = Message.obtain()
        message.obj = "audioPlayEnd"
        message.what = MSG_END
        // The session ends 10,000 ms after playback ends, unless streamed frames, speech, ASR,
        // response or interrupt cancel it first.
        mHandler.sendMessageDelayed(message ,1000 * 10L)
    }

    // audioPlayEnd 调用前取消
    override fun audioPlayStart() {
        SobLog.d(TAG, "audioPlayStart")
        mHandler.removeMessages(MSG_END)
    }

    /**
     * 设置Vc Speaker
     * @param speaker VcSpeaker 对象
     */
    override fun setVcSpeaker(speaker: VcSpeaker?) {
        VoiceChatWs.getInstance().setVcSpeaker(speaker)
    }

    /**
     * 设置tts播放速度
     */
    override fun setTtsSpeed(ttsSpeed: Float) {
        VoiceChatWs.getInstance().setTtsSpeed(ttsSpeed)
    }

    private var mVoiceChatCallback: IVoiceChatCallback? = null

    override fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
        // Replacing the callback first unregisters the previous one from the connection, so events
        // are not delivered to both callbacks.
        mVoiceChatCallback?.let {
            VoiceChatWs.getInstance().removeVoiceChatCallback(mVoiceChatCallback)
        }
        mVoiceChatCallback = voiceChatCallback
        VoiceChatWs.getInstance().addVoiceChatCallback(mVoiceChatCallback)
    }

    /**
     * Increased only at voice onset, and reported with the "over" state when the session ends.
     */
    private var dialogId: Int = 0

    /**
     * 打断云端下发的音频
     */
    override fun interrupt() {
        SobLog.d(TAG, "interrupt")
        mHandler.removeMessages(MSG_END)
        // Cancels the pending session end as well as the server's audio, so an interrupted reply
        // does not close the session on a timer.
        VoiceChatWs.getInstance().interrupt()
    }

    /**
     * 通过文本发起请求
     * @param query 文本内容
     * @param isNeedTts 是否需要语音合成
     */
    override fun requestByText(query: String?, isNeedTts: Boolean) {
        VoiceChatWs.getInstance().requestByText(query, isNeedTts)
    }

    private val mHandler: Handler by lazy {
        // The handler is created on first use on the main looper. It returns true for every
        // message, so all messages count as handled.
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            if (msg.what == MSG_STOP) {
                isAsrStarted = false
                VoiceChatWs.getInstance().stop()
            } else if (msg.what == MSG_END) {
                SobLog.d(TAG, "Received from Sender: ${msg.obj}, what = MSG_END")
                // Teardown order: stop the recorder, drop all its listeners, empty the queue under
                // its lock, notify "over", then clear the flag so the next startVoiceChat passes
                // its check.
                StarBurstSdk.getInstance().audioRecorder?.stopRecording()
                StarBurstSdk.getInstance().audioRecorder?.clearListeners()
                synchronized(preVadCacheBuffer) {
                    preVadCacheBuffer.clear()
                }
                mVoiceChatCallback?.let {
                    mVoiceChatCallback!!.onStateChange(dialogId, "over")
                }
                isAsrStarted = false
            }
            true
        })
    }

}
