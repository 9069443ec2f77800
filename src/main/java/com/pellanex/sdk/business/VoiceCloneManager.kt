/*
 * Process-wide singleton that streams audio from the SDK's shared recorder into the VoiceCloneWs
 * socket for voice cloning. startVoiceClone first checks authentication and that a recorder
 * exists, reporting failures through the stored callback. Only then does it start the socket and
 * recording. Recorded chunks are forwarded to VoiceCloneWs.data by a listener that is attached
 * when the recorder reports it has started and detached on stop or error. stopVoiceClone ends the
 * upload and stops the recorder. The callback should be set before starting, because errors raised
 * while it is null are dropped.
 */
package com.pellanex.sdk.business

import android.content.Context
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.api.IVoiceCloneManager
import com.pellanex.sdk.core.clone.VoiceCloneWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

class VoiceCloneManager(private val appContext: Context) :
        IVoiceCloneManager {
    /**
     * Receives errors raised here (missing authentication, missing recorder, recorder failure)
     * that never reach VoiceCloneWs; while it is null those errors are silently lost.
     */
    private var mVoiceCloneCallback: IVoiceCloneCallback? = null

    companion object {
        const val TAG = "VoiceCloneManager"

        @Volatile
        private var instance: VoiceCloneManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from each creating one. Only the
         * application context is kept.
         */
        @JvmStatic
        fun getInstance(context: Context): VoiceCloneManager {
            return instance
                ?: synchronized(this) {
                    instance ?: VoiceCloneManager(context.applicationContext).also {
                        instance = it
                    }
                }
        }
    }

    override fun getVoiceCloneText(): String {
        return VoiceCloneWs.getInstance().getCloneText()
    }

    override fun setVoiceCloneCallback(callback: IVoiceCloneCallback) {
        if (mVoiceCloneCallback != null){
            VoiceCloneWs.getInstance().setiVoiceCloneCallback(mVoiceCloneCallback)
        }
        // The same callback is handed to VoiceCloneWs, so socket events and the local checks
        // report to one listener.
        mVoiceCloneCallback = callback
        VoiceCloneWs.getInstance().setiVoiceCloneCallback(callback)
    }

    override fun startVoiceClone() {
        // Checks stop at the first failure: no authentication gives -1002 and no recorder gives
        // 1000. In both cases neither the socket nor recording is started.
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            mVoiceCloneCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        if (StarBurstSdk.getInstance().audioRecorder == null) {
            mVoiceCloneCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }
        VoiceCloneWs.getInstance().start()
        StarBurstSdk.getInstance().audioRecorder?.startRecording(object : IBaseAudioRecorder.RecorderStateListener{
            // Created once per start call, so the add and remove calls below refer to the same
            // object.
            val audioListener = object :
                    BaseAudioRecorder.AudioDataFiredListener {
                override fun onAudioDataFired(data: ByteArray) {
                    VoiceCloneWs.getInstance().data(data)
                }

            }
            // Audio is forwarded only after the recorder reports it has started; the format, codec
            // and package sizes are ignored.
            override fun onStarted(format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int) {
                StarBurstSdk.getInstance().audioRecorder?.addOnAudioDataFiredListener(audioListener)
            }

            override fun onStopped() {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
            }

            override fun onFileSaved(path: String) {

            }

            // Detaches the forwarder, reports the recorder message with code 1000, then runs the
            // normal stop path.
            override fun onError(message: String) {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
                mVoiceCloneCallback?.onError(1000, message)
                stopVoiceClone()
            }

        })
    }

    /**
     * Ends the socket upload before stopping the recorder, then clears the recorder's listeners.
     */
    override fun stopVoiceClone() {
        VoiceCloneWs.getInstance().finishSend()
        StarBurstSdk.getInstance().audioRecorder?.stopRecording()
        StarBurstSdk.getInstance().audioRecorder?.clearListeners()
    }
}
