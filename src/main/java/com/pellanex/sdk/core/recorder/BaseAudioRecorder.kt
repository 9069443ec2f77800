/*
 * Keeps the listener registries and shared flags for an audio recorder, and passes events on to
 * those listeners. Audio chunks go through fireAudioData to every data listener. Lifecycle events
 * go through the notify methods to every state listener, and VAD changes go to the single VAD
 * listener. Both listener collections are copy-on-write sets, so dispatch runs over a snapshot, a
 * listener may remove itself during a callback, and adding an equal listener twice keeps one
 * entry. The base startRecording and stopRecording do nothing.
 */
package com.pellanex.sdk.core.recorder

import com.pellanex.sdk.core.recorder.IBaseAudioRecorder.RecorderStateListener
import java.util.concurrent.CopyOnWriteArraySet

open class BaseAudioRecorder : IBaseAudioRecorder {

    open var voiceActivationMode: VoiceActivationMode = VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END

    /**
     * 是否是从耳机录制的音频
     */
    var isRecoderFromEarphone: Boolean = false

    /**
     * 当蓝牙耳机连接时，录音时强制开启sco
     */
    private var isForceUseSco: Boolean = true

    private val audioDataFiredListeners = CopyOnWriteArraySet<AudioDataFiredListener>()
    /**
     * Only one VAD listener is held: setting a new one replaces the old one, and null removes it.
     */
    private var vadStateChangeListener: VadStateChangeListener? = null

    // 录音状态监听
    private val recorderStateListeners = CopyOnWriteArraySet<RecorderStateListener>()

    /**
     * Each listener in turn gets the same array reference, so a listener that changes it changes
     * what the later listeners see.
     */
    fun fireAudioData(data: ByteArray) {
        audioDataFiredListeners.forEach {
            it.onAudioDataFired(data)
        }
    }

    fun addOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.add(listener)
    }

    fun removeOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.remove(listener)
    }

    fun setOnVadStateChangeListener(vadStateChangeListener: VadStateChangeListener?) {
        this.vadStateChangeListener = vadStateChangeListener
    }

    fun addRecorderStateListener(listener: RecorderStateListener) {
        recorderStateListeners.add(listener)
    }

    fun removeRecorderStateListener(listener: RecorderStateListener) {
        recorderStateListeners.remove(listener)
    }

    /**
     * Removes the listeners of all three kinds, so events fired after this reach nobody.
     */
    fun clearListeners() {
        audioDataFiredListeners.clear()
        vadStateChangeListener = null
        recorderStateListeners.clear()
    }

    fun setForceUseSco(isForceUseSco: Boolean) {
        this.isForceUseSco = isForceUseSco
    }

    /**
     * True only when both flags hold, so the default isForceUseSco of true still gives false while
     * isRecoderFromEarphone is false.
     */
    fun shouldForceUseSco(): Boolean {
        return isRecoderFromEarphone && isForceUseSco
    }

    // 状态通知方法
    fun notifyStarted() {
        recorderStateListeners.forEach { it.onStarted() }
    }

    fun notifyStarted(
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int
    ) {
        recorderStateListeners.forEach {
            it.onStarted(format, codec, opusInputPackageSize, opusOutputPackageSize)
        }
    }

    fun notifyStopped() {
        recorderStateListeners.forEach {
            it.onStopped()
        }
    }

    fun notifyFileSaved(path: String) {
        recorderStateListeners.forEach {
            it.onFileSaved(path)
        }
    }

    fun notifyError(message: String) {
        recorderStateListeners.forEach {
            it.onError(message)
        }
    }

    /**
     * Does nothing when no VAD listener is set.
     */
    fun vadStateChange(isVadStarted: Boolean) {
        vadStateChangeListener?.onVadStateChange(isVadStarted)
    }

    /**
     * The listener passed in is ignored here and is not added to recorderStateListeners.
     */
    override fun startRecording(recorderStateListener: RecorderStateListener) {
    }

    override fun stopRecording() {
    }

    interface AudioDataFiredListener {
        fun onAudioDataFired(audioData: ByteArray)
    }

    interface VadStateChangeListener {
        fun onVadStateChange(isActive: Boolean)
    }

}
