/*
 * Drives one conversation channel over a shared MultiModalChatWs socket, sending text, images and
 * microphone audio to it as numbered dialogs. Each entry point opens a dialog on demand: it bumps
 * dialogId, calls start and sets isAsrStarted, and the stop and end steps later clear that flag.
 * Stop and end are Handler messages on the main looper. A 10-second delayed MSG_END closes the
 * recorder and reports "over" unless audio or voice activity cancels it first. Before voice
 * activity is detected, recorder frames wait in a bounded cache and are flushed into the new
 * dialog once VAD starts.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IMultiModalChatManager
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.multimodal.MultiModalChatWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.utils.SobLog
import kotlin.collections.ArrayDeque

class MultiModalChatManager private constructor(private val appContext: Context) :
    IMultiModalChatManager {

    companion object {
        const val TAG = "MultiModalChatManager"

        const val MSG_STOP = 103

        const val MSG_END = 104

        const val MSG_PLAY_AUDIO = 105

        const val PRE_VAD_AUDIO_CACHE_SIZE = 24 // VAD 触发前缓存的音频帧数

        @Volatile
        private var instance: MultiModalChatManager? = null

        /**
         * Double-checked locking on the companion object; only the application context is kept, so
         * the singleton never holds an Activity.
         */
        @JvmStatic
        fun getInstance(context: Context): MultiModalChatManager {
            return instance ?: synchronized(this) {
                instance ?: MultiModalChatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * prepareUploadImage 到 fireImageData 期间为 true，期间 MSG_STOP 会延迟停止 ws
     */
    private var isWaitCurrentImageSend: Boolean = false

    private var mVoiceChatCallback: IVoiceChatCallback? = null

    /**
     * Volatile because it is read inside recorder listener callbacks and written by handler
     * messages and the public entry points.
     */
    @Volatile
    private var isAsrStarted: Boolean = false

    /**
     * Incremented each time a new socket session starts; audioPlayEnd(dialogId) compares against
     * it to ignore playback ends from older dialogs.
     */
    private var dialogId: Int = 0

    /**
     * Lazy, so the Handler is built on first use; its callback always runs on the main thread
     * regardless of which thread sends the message.
     */
    val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper()) { msg ->
            when (msg.what) {
                // Ends only the socket session; the recorder keeps running, so later audio goes
                // back into the pre-VAD cache until voice is detected again.
                MSG_STOP -> {
                    SobLog.d(TAG, "mHandler -> MSG_STOP isSendingImage ->$isWaitCurrentImageSend")
                    // While an image is pending, the stop is retried every 1000 ms until the image
                    // has been sent.
                    if (!isWaitCurrentImageSend) {
                        isAsrStarted = false
                        MultiModalChatWs.getInstance(appContext).stop()
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_STOP, 1000)
                    }
                }
                // Full teardown: the recorder is stopped and its listeners dropped, so a new
                // startVoiceChat is needed before audio flows again.
                MSG_END -> {
                    SobLog.d(TAG, "Received from Sender: ${msg.obj}, what = MSG_END")
                    StarBurstSdk.getInstance().audioRecorder?.stopRecording()
                    StarBurstSdk.getInstance().audioRecorder?.clearListeners()
                    mVoiceChatCallback?.onStateChange(dialogId, "over")
                    isAsrStarted = false
                }
            }
            true
        }
    }


    /**
     * Text is framed by prepareTextDataForUpload; if no session is open, one is started first with
     * "raw" format and codec and zero opus sizes.
     */
    fun fireTextData(query: String) {
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(dialogId, "raw", "raw", 0, 0)
        }
        val textBytes = query.toByteArray()
        val textBytesForUpload = prepareTextDataForUpload(textBytes)
        SobLog.d(TAG, "start send text: $query data")
        MultiModalChatWs.getInstance(appContext).fireData(textBytesForUpload)
        SobLog.d(TAG, "start send text:$query end")
    }


    /**
     * Unlike the dialogId overload, earlier MSG_END messages are not removed here, so several
     * delayed ends can be queued at once.
     */
    override fun audioPlayEnd() {
        SobLog.d(TAG, "audioPlayEnd")
        val msg = Message.obtain()
        msg.obj = "audioPlayEnd"
        msg.what = MSG_END
        mHandler.sendMessageDelayed(msg, 10000)
    }

    /**
     * Resets the 10-second end timer. If voice activity starts again within that time, the VAD
     * listener removes the message and the conversation continues.
     */
    override fun audioPlayEnd(dialogId: Int) {
        SobLog.d(TAG, "audioPlayEnd dialogId = $dialogId, currentDialogId = ${this.dialogId}")
        if (dialogId != this.dialogId) return
        mHandler.removeMessages(MSG_END)
        val msg = Message.obtain()
        msg.obj = "audioPlayEnd dialogId"
        msg.what = MSG_END
        mHandler.sendMessageDelayed(msg, 10000)
    }


    /**
     * MSG_STOP and MSG_END are queued in that order on the main looper. The socket is therefore
     * stopped before the recorder is torn down, unless an image wait makes the stop retry.
     */
    override fun requestByText(query: String) {
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(dialogId, "raw", "raw", 0, 0)
        }
        fireTextData(query)
        mHandler.sendEmptyMessage(MSG_STOP)
        val msg = Message.obtain()
        msg.obj = "requestByText"
        msg.what = MSG_END
        mHandler.sendMessage(msg)
    }

    /**
     * Clearing the wait flag after fireData lets any MSG_STOP retry loop finish on its next
     * attempt.
     */
    override fun fireImageData(bytes: ByteArray) {
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(dialogId, "raw", "raw", 0, 0)
        }
        val imageBytesForUpload = prepareImageDataForUpload(imageData = bytes)
        SobLog.d(TAG, "start send image data")
        MultiModalChatWs.getInstance(appContext).fireData(imageBytesForUpload)
        isWaitCurrentImageSend = false
        SobLog.d(TAG, "start send image end")
    }

    override fun prepareUploadImage() {
        SobLog.d(TAG, "prepareUploadImage")
        isWaitCurrentImageSend = true
    }

    override fun recognizeImageByText(query: String, bytes: ByteArray) {
        recognizeImageByText(query, bytes, false)
    }

    /**
     * Sends text and then image into the same dialog, because fireTextData opens the session and
     * fireImageData reuses it. MSG_END is posted only when isNeedFinishSession is true.
     */
    override fun recognizeImageByText(
        query: String,
        bytes: ByteArray,
        isNeedFinishSession: Boolean
    ) {
        if (isAsrStarted && isNeedFinishSession) {
            // stopVoiceChat only posts the end; the socket session is stopped here so text and
            // image go to a new dialog.
            stopVoiceChat()
            MultiModalChatWs.getInstance(appContext).stop()
            isAsrStarted = false
        }

        // Reconnects first so the text and image are not sent to a closed socket.
        if (!MultiModalChatWs.getInstance(appContext).isOpen) {
            MultiModalChatWs.getInstance(appContext).connectWs()
        }
        fireTextData(query)
        fireImageData(bytes)
        mHandler.sendEmptyMessage(MSG_STOP)
        if (isNeedFinishSession) {
            val msg = Message.obtain()
            msg.obj = "recognizeImageByText"
            msg.what = MSG_END
            mHandler.sendMessage(msg)
        }
    }

    /**
     * Layout: ASCII "IMAGE", three fixed bytes, the raw image bytes, then ASCII "IMAGEEND". For a
     * 100-byte image the frame is 5 + 3 + 100 + 8 = 116 bytes.
     */
    fun prepareImageDataForUpload(imageData: ByteArray): ByteArray {
        return "IMAGE".toByteArray() + byteArrayOf(0x01, 0x01, 0x00) +
                imageData + "IMAGEEND".toByteArray()
    }

    /**
     * Layout: ASCII "TEXT", four zero bytes, then the text bytes; there is no end marker. "hi"
     * gives 4 + 4 + 2 = 10 bytes.
     */
    fun prepareTextDataForUpload(textData: ByteArray): ByteArray {
        return "TEXT".toByteArray() + byteArrayOf(0x00, 0x00, 0x00, 0x00) + textData
    }

    /**
     * Drops the callback and releases the socket, but pending handler messages remain queued.
     */
    fun release() {
        mVoiceChatCallback = null
        MultiModalChatWs.getInstance(appContext).release()
    }

    /**
     * Cancels a queued delayed end so the recorder keeps running. An end posted by stopVoiceChat
     * is a Runnable, not a message, so it is not removed here.
     */
    override fun interrupt() {
        SobLog.d(TAG, "interrupt")
        mHandler.removeMessages(MSG_END)
        MultiModalChatWs.getInstance(appContext).interrupt()
    }

    /**
     * Holds at most PRE_VAD_AUDIO_CACHE_SIZE frames; guarded by synchronizing on itself wherever
     * frames are added, flushed or cleared.
     */
    private val preVadCacheBuffer = ArrayDeque<ByteArray>(PRE_VAD_AUDIO_CACHE_SIZE)

    /**
     * Checks run in order: authentication, recorder present, no session already open. Each failure
     * reports an error code and returns without recording.
     */
    override fun startVoiceChat() {
        if(StarBurstSdk.getInstance().clientApi.hasAuthentication().not()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        if (StarBurstSdk.getInstance().audioRecorder == null) {
            mVoiceChatCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }
        if (isAsrStarted) {
            SobLog.d(TAG, "VoiceChatWs is starting...")
            mVoiceChatCallback?.onError(1001, "VoiceChat is starting")
            return
        }
        if (!MultiModalChatWs.getInstance(appContext).isOpen) {
            MultiModalChatWs.getInstance(appContext).connectWs()
        }
        // Clearing stops frames from a previous recording being flushed into the next dialog.
        synchronized(preVadCacheBuffer) {
            preVadCacheBuffer.clear()
        }
        StarBurstSdk.getInstance().audioRecorder?.startRecording(object :
            IBaseAudioRecorder.RecorderStateListener {

            val audioListener: BaseAudioRecorder.AudioDataFiredListener =
                object : BaseAudioRecorder.AudioDataFiredListener {
                    // Once a session is open, each frame cancels the pending end and streams
                    // directly. Otherwise the frame is copied into the cache, with clone so later
                    // reuse of the recorder's buffer cannot change it. With 24 frames held, a 25th
                    // drops the oldest and the size stays 24.
                    override fun onAudioDataFired(data: ByteArray) {
                        if (isAsrStarted) {
                            mHandler.removeMessages(MSG_END)
                            MultiModalChatWs.getInstance(appContext).fireAudioData(data)
                        } else {
                            // 如果缓存超过 24 帧，移除最老的一帧
                            synchronized(preVadCacheBuffer) {
                                if (preVadCacheBuffer.size >= PRE_VAD_AUDIO_CACHE_SIZE) {
                                    preVadCacheBuffer.removeFirst()
                                }
                                preVadCacheBuffer.addLast(data.clone())
                            }
                        }
                    }
                }

            override fun onStarted(
                format: String,
                codec: String,
                opusInputPackageSize: Int,
                opusOutputPackageSize: Int
            ) {
                SobLog.d(
                    TAG,
                    "startVoiceChat onStarted: $format, $codec, $opusInputPackageSize, $opusOutputPackageSize"
                )
                // Starts the 10-second idle timer: if VAD never fires, MSG_END stops the recorder
                // and reports "over".
                val msg = Message.obtain()
                msg.obj = "audio recoder onStarted"
                msg.what = MSG_END
                mHandler.sendMessageDelayed(msg, 10000)
                StarBurstSdk.getInstance().audioRecorder?.addOnAudioDataFiredListener(audioListener)
                StarBurstSdk.getInstance().audioRecorder?.setOnVadStateChangeListener(object : BaseAudioRecorder.VadStateChangeListener {
                    override fun onVadStateChange(isVadStarted: Boolean) {
                        SobLog.d(TAG, "onVadStateChange isVadStarted -> $isVadStarted,  isAsrStarted -> $isAsrStarted, preVadCacheBuffer.isNotEmpty() -> ${preVadCacheBuffer.isNotEmpty()}")
                        if (isVadStarted) {
                            mHandler.removeMessages(MSG_END)
                            // start must run before the flush, and isAsrStarted is set before the
                            // lock is taken. New frames therefore stream directly, while the lock
                            // keeps them from being cached during the drain.
                            if (!isAsrStarted) {
                                dialogId += 1
                                MultiModalChatWs.getInstance(appContext).start(
                                    dialogId,
                                    format,
                                    codec,
                                    opusInputPackageSize,
                                    opusOutputPackageSize
                                )
                                isAsrStarted = true
                                // 将缓存中的数据发送出去
                                synchronized(preVadCacheBuffer) {
                                    while (preVadCacheBuffer.isNotEmpty()) {
                                        val cachedData = preVadCacheBuffer.removeFirst()
                                        MultiModalChatWs.getInstance(appContext).fireAudioData(cachedData)
                                    }
                                }
                            }
                        } else {
                            // Silence ends only the current socket session via MSG_STOP; the
                            // recorder stays on for the next utterance.
                            if (isAsrStarted) {
                                mHandler.sendEmptyMessage(MSG_STOP)
                            }
                        }
                    }
                })
            }

            override fun onFileSaved(path: String) {
            }


            // Removing the audio listener on error and stop keeps the recorder from calling into a
            // finished session.
            override fun onError(message: String) {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
                SobLog.d(TAG, "(startVoiceChat)error start: $message")
                mVoiceChatCallback?.onError(1000, "audioRecoder error： $message")
            }

            override fun onStopped() {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
            }
        })

    }

    /**
     * Posting a Runnable that dispatches the message runs the MSG_END branch on the main thread.
     */
    override fun stopVoiceChat() {
        SobLog.d(TAG, "stopVoiceChat")
        val msg = Message.obtain()
        msg.obj = "stopVoiceChat"
        msg.what = MSG_END
        mHandler.post { mHandler.dispatchMessage(msg) }
    }

    /**
     * The same callback object is shared with the socket, so socket events and manager errors
     * reach one listener.
     */
    override fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
        mVoiceChatCallback = voiceChatCallback
        MultiModalChatWs.getInstance(appContext).setVoiceChatCallback(mVoiceChatCallback)
    }

    override fun setVcSpeaker(speaker: VcSpeaker?) {
        MultiModalChatWs.getInstance(appContext).setVcSpeaker(speaker)
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        MultiModalChatWs.getInstance(appContext).setTtsSpeed(ttsSpeed)
    }

    /**
     * Errors go to the voice chat callback, not to the given speaker-list callback, which receives
     * nothing when authentication is missing.
     */
    override fun getVcSpeakerList(callback: ISpeakerListCallback?) {
        if(StarBurstSdk.getInstance().clientApi.hasAuthentication().not()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        MultiModalChatWs.getInstance(appContext).getSpeakerList(callback)
    }
}
