/*
 * Declares device-side operations: paging through the device's audio files, registering listeners
 * for record state changes and for Bluetooth messages, and initialising the Bluetooth handler with
 * a state listener.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;

public interface IDeviceManagerApi {
    /**
     * 获取设备音频文件列表
     */
    void getDeviceAudioFiles(int pageNum, IGetFileCallback callback);

    /**
     * 设置设备状态监听
     */
    void setOnDeviceRecordStateListener(OnDeviceRecordStateListener onDeviceRecordStateListener);

    /**
     * 初始化BtHandler
     */
    void initBtHandler(IOnBtInitStateListener stateListener);

    /**
     * 设置蓝牙消息监听
     */
    void setBtMsgCallBack(IBtMsgCallback btMsgCallback);
}
