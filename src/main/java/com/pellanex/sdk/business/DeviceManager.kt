package com.pellanex.sdk.business

import com.pellanex.sdk.api.IDeviceManagerApi
import com.pellanex.sdk.api.IGetFileCallback
import com.pellanex.sdk.api.OnDeviceRecordStateListener
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.utils.SobLog

/**
 * Device-side facade over AiAgentSdk and the BLE data managers.
 */
object DeviceManager : IDeviceManagerApi {
    private const val TAG = "DeviceManager"

    @JvmStatic
    fun getInstance(): DeviceManager = this

    /**
     * The device message layer has no file-list request, so there is nothing to ask the device
     * for; IGetFileCallback has no result method either.
     */
    override fun getDeviceAudioFiles(pageNum: Int, callback: IGetFileCallback?) {
        SobLog.d(TAG, "getDeviceAudioFiles pageNum = $pageNum: not supported by the device protocol")
    }

    /**
     * Kept on VoiceChatBtDataManager, where AsrBtDataManager reports device record start, end and
     * errors.
     */
    override fun setOnDeviceRecordStateListener(onDeviceRecordStateListener: OnDeviceRecordStateListener?) {
        VoiceChatBtDataManager.getInstance().onDeviceRecordStateListener = onDeviceRecordStateListener
    }

    override fun initBtHandler(stateListener: IOnBtInitStateListener?) {
        AiAgentSdk.getInstance().initBtMsg(stateListener)
    }

    override fun setBtMsgCallBack(btMsgCallback: IBtMsgCallback?) {
        AiAgentSdk.getInstance().setBtMsgCallback(btMsgCallback)
    }
}
