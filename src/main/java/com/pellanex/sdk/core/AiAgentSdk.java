/*
 * Acts as the single entry point between a host app and a Bluetooth-connected device. init sets
 * logging flags and an SDK directory and starts the HTTP client, and setBtMsgCallback hands the
 * transport callback to BleMsgManager and registers this object for incoming bytes. initBtMsg
 * marks the device connected, installs an IAliBt bridge on the agent and starts device
 * initialization, while closeBtMsg clears that connection state again. Outgoing agent data passes
 * through btVtransfersendData, which forwards only JSON messages with selected sid values, and
 * incoming bytes go from onReceicerData to BtMsgReceiverHandler. Shared state lives in the
 * singleton's public fields, notably mContext, mAliAgent, mBtDataUpload and deviceConnected.
 */
package com.pellanex.sdk.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.AckQueue;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.device.bt.FileManage;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AiAgentSdk implements IBtReceiverCallback{
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    public static volatile AiAgentSdk sInstance;
    public String TAG = "StbAgentSdk";

    public Context mContext;

    public AliAgentImpl mAliAgent;
    public IBtDataUploadCallback mBtDataUpload;
    public IBtMsgCallback mIBtMsgCallback;
    public String sdkPath;

    /**
     * Set true at the start of initBtMsg, before the device has replied, and false in closeBtMsg,
     * so it reflects those calls rather than a confirmed link.
     */
    public boolean deviceConnected = false;

    /**
     * Creates the singleton lazily; the second null check inside the lock stops two threads that
     * both saw null from each building an instance.
     */
    public static AiAgentSdk getInstance() {

        if (sInstance == null) {
            synchronized (AiAgentSdk.class) {
                if (sInstance == null) {
                    sInstance = new AiAgentSdk();
                }
            }
        }
        return sInstance;
    }



    /**
     * 将 sid 为 FGS、FND、GTD、TKN 的数据不加密转发给设备
     */
    public final void btVtransfersendData(byte[] dataBuff) {
        // The bytes are decoded with the platform default charset and parsed as one JSON object; a
        // message whose sid is FGS, FND, GTD or TKN is sent as its original bytes with 0x41, and
        // any other sid is dropped without a log or error.
        String msg = new String(dataBuff);
        SobLog.d(TAG, "btVtransfersendData--" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            SobLog.d(TAG, "stringer--" + json.getString("sid"));
            switch (json.getString("sid")) {
                case "FGS" :
                case "FND" :
                case "GTD" :
                case "TKN" :
                    SobLog.d(TAG, "stringer--发送FND-FGS-GTD -> " + json.getString("sid"));
                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(0x41, dataBuff);
                    break;
                default :
                    break;
            }

        } catch (JSONException e) {
            SobLog.d(TAG, "btVtransfersendData--JSONException--" + e.getMessage());
            // A missing sid key or non-JSON input surfaces to the caller, here the bridge's
            // sendData, as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Undoes initBtMsg: detaches the bridge, clears deviceConnected, then stops pending BLE tasks,
     * disconnects the agent and clears the receive handler, strip-width test and ack queue state.
     */
    public void closeBtMsg() {
        SobLog.d(TAG, "closeBtMsg ");
        getAgent().customBtImpl(null);
        getInstance().setDeviceConnected(false);
        BleMsgManager.getInstance().closeAllTask();
        getInstance().getAgent().disconnectLp();
        BtMsgReceiverHandler.getInstance().clear();
        StripWidthTestManage.getInstance().closeStripWidth();
        AckQueue.getInstance().clear();
    }

    /**
     * A null context is stored and then returns at once, leaving log flags, sdkPath and the HTTP
     * client untouched. Otherwise isOpenLog false sets SobLog.isCloseLog true, a missing SDK
     * directory is created with failure only logged, and the last lines only log the API level and
     * device identifiers.
     */
    public void init(Context context, boolean isOpenLog, boolean isSaveLog) {
        SobLog.i(TAG, "init---context--" + context);
        mContext = context;
        if (null == mContext) {
            return;
        }

        SobLog.isCloseLog = !isOpenLog;
        SobLog.saveLog = isSaveLog;

        sdkPath = getFileRoot() + "/starburstsdk/";
        File sdkFilePath = new File(sdkPath);
        if (!sdkFilePath.exists()) {
            boolean isMks = sdkFilePath.mkdirs();
            SobLog.show("HttpUtil",
                    "文件创建" + (isMks ? "成功" : "失败") +  "-" + sdkPath);
        }
        HttpClientManage.getInstance().init(mContext);

        int version = Build.VERSION.SDK_INT;
        SobLog.i(TAG, "api_version---" + version);

        String model = Build.MODEL;
        String brand = Build.BRAND;
        SobLog.i(TAG, "model---" + model + "--brand---" + brand);

        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        SobLog.i(TAG, "product---" + product + "--manufacturer---" + manufacturer);

    }

    /**
     * The app-specific external files directory is used when storage is mounted and that directory
     * is available, and internal files otherwise; both come from StarBurstSdk's context, not
     * mContext, so that SDK must already hold a context. Callers append /starburstsdk/ to the
     * result.
     */
    public final String getFileRoot(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File external = StarBurstSdk.getInstance().getSdkContext().getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }

        return StarBurstSdk.getInstance().getSdkContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper and the retry runnable runs there.
     */
    public void initBtMsg(IOnBtInitStateListener listener) {
        SobLog.d(TAG, "initBtMsg ");
        NtpTimeSync.syncTime(); // ntp时间同步
        getInstance().setDeviceConnected(true);
        // Data the agent sends through this bridge goes to btVtransfersendData, and the upload
        // callback the agent supplies is kept in mBtDataUpload.
        getAgent().customBtImpl(new IAliBt() {
            @Override
            public void sendData(byte[] data, ISend2BtCallback callback) {
                SobLog.d(TAG, "setBtDataUploadCallback---data==> " + new String(data) );
                btVtransfersendData(data);
            }

            @Override
            public void setBtDataUploadCallback(IBtDataUploadCallback callback) {
                SobLog.d(TAG, "setBtDataUploadCallback---data==> " );
                mBtDataUpload = callback;
            }

        });
        
        BleMsgManager.getInstance().sendDeviceInit(listener);
        // Passes mBtDataUpload as it stands now, which is filled only if the agent has already
        // called setBtDataUploadCallback on the bridge above.
        BtMsgReceiverHandler.getInstance().init(mBtDataUpload);
        AckQueue.getInstance().init();
        // Only this one retry is scheduled; if it also gets no 4FF0 reply, nothing further is
        // attempted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!BtMsgReceiverHandler.getInstance().receiver4FF0) {
                    BleMsgManager.getInstance().getDeviceInit(); // 10秒后仍未收到4FF0则再次请求设备初始化
                }
            }
        },10000);

    }

    /**
     * Builds the same path init would set when init returned early or never ran; the directory
     * itself is not created here.
     */
    public String getSdkPath() {
        if (TextUtils.isEmpty(sdkPath)) {
            sdkPath = getFileRoot() + "/starburstsdk/";
        }
        return sdkPath;
    }

    public void sendFileToDevice(String fileName) {
        File file = new File(fileName);
        FileManage.getInstance().sendFileToDevice(fileName);
    }

    /**
     * The agent is built on first use with whatever mContext holds then, so a call before init
     * builds it with a null context and keeps that instance.
     */
    public IAliAgent getAgent() {
        if (null == mAliAgent) {
            mAliAgent = new AliAgentImpl(mContext);
        }
        return mAliAgent;
    }


    @Override
    public void onReceicerData(byte[] dataBuff) {
        // Incoming transport bytes arrive here because setBtMsgCallback registered this object as
        // the receiver.
        BtMsgReceiverHandler.getInstance().onReceiverData(dataBuff);
    }


    /**
     * For a null callback only the field is cleared; BleMsgManager.init and receiver registration
     * are skipped.
     */
    public void setBtMsgCallback(IBtMsgCallback callback) {
        mIBtMsgCallback = callback;
        if (mIBtMsgCallback != null) {
            mIBtMsgCallback.setReceivedCallBack(AiAgentSdk.this);
            BleMsgManager.getInstance().init(mIBtMsgCallback);
        }
    }

    public void setBtSendFileProgressListener(IFileSendProgressCallback callback) {
        FileManage.getInstance().setIFileSendProgressCallback(callback);
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }
}
