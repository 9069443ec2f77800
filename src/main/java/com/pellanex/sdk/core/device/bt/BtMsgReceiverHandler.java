/*
 * Turns raw Bluetooth bytes from the device into decoded BleData messages and routes each message
 * by command type to the managers that handle it, from one background looper thread.
 * onReceiverData posts the bytes to mDataHandler, which decodes them, drops repeated split
 * payloads and passes each message to distributeBleData. From there an unsplit message goes
 * straight to mDistributeHandler, and a split one goes to MsgPackageManage, which init hands
 * mDistributeHandler. mDistributeHandler's switch runs the link handshake and config refresh,
 * file, HTTP, ASR and voice-chat traffic, ack resends and cached-auth lookups. init must run
 * first: until the looper thread has built its handlers, incoming data is logged and dropped.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class BtMsgReceiverHandler {
    /**
     * Log tag passed to every SobLog call in this class.
     */
    public String TAG = "BtMsgReceiverHandler";

    /**
     * Maps a device key (Build PRODUCT-MODEL-BRAND-MANUFACTURER joined with dashes) to four hex
     * characters that are placed in the init answer in place of the SDK-level default. init fills
     * it.
     */
    public HashMap<String, String> appConfig = new HashMap<String, String>();


    /**
     * Handler on the looper thread that decodes raw bytes (MSG_RECEIVER) and sends the delayed
     * init result (MSG_GET_INIT_RESULT). It is null until MsgReceiverLooperThread.run has created
     * it.
     */
    public Handler mDataHandler;
    /**
     * Handler on the same looper thread that switches on the command type held in Message.what.
     * Because both handlers share one looper, decoding and dispatch run one message at a time, in
     * arrival order.
     */
    public Handler mDistributeHandler;
    /**
     * Last BleData accepted for each message id. The MSG_RECEIVER branch reads it to drop split
     * packets whose payload matches the previous one, and clear empties it.
     */
    public HashMap<Integer, BleData> msgReceiverMap = new HashMap<>();
    /**
     * Set when a command-79 message of data type 0 carries at least 27 bytes. It is passed to
     * FileManage for file messages and reset to null by clear.
     */
    public BleDeviceInfo bleDeviceInfo;

    public IBtDataUploadCallback mBtDataUpload;

    /**
     * Created and started only once, on the first init call. Later init calls reuse its handlers.
     */
    public MsgReceiverLooperThread msgReceiverLooperThread;

    /**
     * Message.what for raw bytes posted by onReceiverData.
     */
    public final int MSG_RECEIVER = 101;
    /**
     * Message.what for the delayed reply to an init type 2 request. arg1 carries the request's
     * message id.
     */
    public final int MSG_GET_INIT_RESULT = 102;

    /**
     * Set true when command 96 with data type 0 arrives, or when an 0xF0 init message of type 0
     * arrives. Only clear resets it.
     */
    public boolean receiver4FF0 = false;

    /**
     * Volatile so that the double-checked lock in getInstance never publishes a half-built
     * instance to another thread.
     */
    public static volatile BtMsgReceiverHandler sInstance;

    /**
     * Device value read by refreshConfig from init bytes 11 to 14 (little endian). It is copied
     * into bleDeviceInfo when device info arrives.
     */
    public int deviceCache = 0;

    /**
     * Lazily creates the shared instance, locking only while it is still null, so later calls skip
     * the lock.
     */
    public static BtMsgReceiverHandler getInstance() {
        if (sInstance == null) {
            synchronized (BtMsgReceiverHandler.class) {
                if (sInstance == null) {
                    sInstance = new BtMsgReceiverHandler();
                }
            }
        }
        return sInstance;
    }

    public BtMsgReceiverHandler() {

    }

    /**
     * Resets connection state: the package, receive and file managers, the dedup map, device info
     * and the handshake flag. The looper thread and both handlers stay alive, and only their
     * queued messages are dropped, including any pending init result. This lets a later connection
     * reuse them without another init.
     */
    public void clear() {
        MsgPackageManage.getInstance().clear();
        msgReceiverMap.clear();
        FileManage.getInstance().clear();
        bleDeviceInfo = null;
        receiver4FF0 = false;
        if (mDataHandler != null && mDistributeHandler != null) {
            mDataHandler.removeCallbacksAndMessages(null);
            mDistributeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sends a decoded message down one of two paths, chosen by the header's split field. Split 0
     * means a complete message, which goes straight to mDistributeHandler with the command type as
     * Message.what. Any other split value goes to MsgPackageManage.handlePackageMsg, which was
     * given mDistributeHandler in init.
     */
    public void distributeBleData(BleData bleData) {
        SobLog.d(TAG, "distributeBleData--CmdType--" + ByteTools.byteArrToHex(ByteTools.little_intToByte(bleData.getBlePayload().getCmdType(), 1)));
        BleHeader header = bleData.getHeader();
        Message message = new Message();
        if (header.getMsgSplit() == 0) {
            message.what = bleData.getBlePayload().getCmdType();
            message.obj = bleData;
            mDistributeHandler.sendMessage(message);
        } else {
            MsgPackageManage.getInstance().handlePackageMsg(bleData);
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, with no separator. For example, {0x0A, (byte)
     * 0xFF} gives "0AFF", and an empty array gives "".
     */
    public final String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            hexString.append(String.format("%02X", aByte));
        }
        return hexString.toString();
    }

    /**
     * Builds an int from length bytes starting at offset, least significant byte first. Masking
     * with 0xFF keeps negative bytes from sign-extending. Example: bytes {0x34, 0x12} give 0x1234
     * = 4660.
     */
    public final int parseLittleEndianInt(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= (data[offset + i] & 0xFF) << (8 * i);
        }
        return result;
    }

    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    /**
     * Stores the upload callback and fills appConfig, then starts the looper thread on the first
     * call. On later calls, MsgPackageManage is given the existing dispatch handler again, since
     * clear may have reset that manager.
     */
    public void init(IBtDataUploadCallback listener) {
        SobLog.d(TAG, "init ==> " + listener);
        mBtDataUpload = listener;
        appConfig.put("PCAM10-PCAM10-OPPO-OPPO", "0200");
        appConfig.put("begonia-Redmi Note 8 Pro-Redmi-Xiaomi", "0300");
        appConfig.put("CET-AL00-CET-AL00-HUAWEI-HUAWEI", "0400");
        if (msgReceiverLooperThread == null) {
            msgReceiverLooperThread = new MsgReceiverLooperThread();
            msgReceiverLooperThread.start();
        } else {
            MsgPackageManage.getInstance().init(mDistributeHandler);
        }
    }

    /**
     * Owns the looper that both handlers run on. run prepares the looper, builds the handlers,
     * registers the dispatch handler with MsgPackageManage, then blocks in Looper.loop for the
     * life of the thread.
     */
    public class MsgReceiverLooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // The Handler is built without a Looper argument, so it binds to the looper that
            // Looper.prepare has just created on this thread.
            mDataHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_RECEIVER:
                            byte[] dataByte = (byte[]) msg.obj;
                            // BleDataTool.byte2BleData returns null for bytes it cannot decode,
                            // and those bytes are ignored.
                            BleData bleData = BleDataTool.byte2BleData(dataByte);

                            if (bleData != null) {
                                // The dedup check applies only to split packets whose id has been
                                // seen before. An unsplit message or a new id is always stored and
                                // distributed, in the else branch.
                                if (msgReceiverMap.containsKey(bleData.getHeader().getMsgId()) && bleData.getHeader().getMsgSplit() != 0) {
                                    BleData bleDataLasted = msgReceiverMap.get(bleData.getHeader().getMsgId());
                                    // Split value 1 always replaces the stored packet and is
                                    // distributed, even if its payload matches. Any other split
                                    // value is compared with the stored payload before it is
                                    // distributed.
                                    if (bleData.getHeader().getMsgSplit() == 1) {
                                        msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                        distributeBleData(bleData);
                                    } else {
                                        // 比较上一条和当前数据，避免重复数据被重复分发
                                        if (!ByteTools.byteArrToHex(bleDataLasted.getBlePayload().getDatas()).equals(ByteTools.byteArrToHex(bleData.getBlePayload().getDatas()))) {
                                            msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                            distributeBleData(bleData);
                                        }
                                    }
                                } else {
                                    msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                    distributeBleData(bleData);
                                }
                            }

                            break;
                        case MSG_GET_INIT_RESULT:
                            // The id of the type 2 init request, which the delayed reply echoes.
                            int msdId = msg.arg1;
                            //发送 初始化成功的消息
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, msdId, ByteTools.hexToByteArr("F10100"));
                            break;
                    }
                }
            };

            // Routes each complete message by command type. If msg.obj is not a BleData, or is
            // null, bleData, blePayload and header stay null.
            mDistributeHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = null;
                    BlePayload blePayload = null;
                    BleHeader header = null;
                    try {
                        bleData = (BleData) msg.obj;
                        if (bleData != null) {
                            blePayload = bleData.getBlePayload();
                            header = bleData.getHeader();
                        }
                    } catch (Exception e) {
                    }
                    switch (msg.what) {
                        // Handshake command. Data type 0 marks 96 as BleMsgManager's auth command
                        // and sets receiver4FF0. It then answers and cancels any pending delayed
                        // init result before reporting init success. Data type 2 parses the
                        // device's capability block and answers.
                        case 96:
                            SobLog.d(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + blePayload.getDatas().length);
                            int dataType = blePayload.getDataType();
                            if (dataType == 0) {
                                BleMsgManager.sBaseCmdAppDeviceAuth = 96;
                                receiver4FF0 = true;
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(96, header.getMsgId(), ByteTools.hexToByteArr("0100"));
                                mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                BleMsgManager.getInstance().initSuccess();
                            } else if (dataType == 2) {
                                byte[] resultBytes = bleData.getBlePayload().getDatas();
                                parseBluetoothData(resultBytes);
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(96, header.getMsgId(), ByteTools.hexToByteArr("0300"));
                            }
                            break;
                        // Passes the raw payload to the upload callback set in init, if one was
                        // set.
                        case 65:
                            SobLog.d(TAG, "receiver--data--CMD_FGS_FND_GTD--" + mBtDataUpload);
                            SobLog.d(TAG, "receiver--data--CMD_FGS_FND_GTD--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            if (mBtDataUpload != null)
                                mBtDataUpload.onDataUpload(blePayload.getDatas());
                            break;
                        case 64:
                            SobLog.d("receiver--data--CMD_ATTRIBUTE_CONFIG");
                            break;
                        case 69:
                            SobLog.d(TAG, "receiver--data--CMD_PHYSICAL_MODEL");
                            break;
                        case 68:
                            SobLog.d(TAG, "receiver--data--CMD_SOCKET");
                            break;
                        // Decodes an HTTP request from the payload, tags it with the message id
                        // and hands it to HttpClientManage.
                        case 67:
                            SobLog.d(TAG, "receiver--data--CMD_HTTP");
                            HttpRequestBean requestBean = BleDataTool.analysisHttp(blePayload.getDatas());
                            requestBean.setId(header.getMsgId());
                            SobLog.show(TAG, "receiver--data--requestBean--" + requestBean.toString());
                            HttpClientManage.getInstance().requestHttp(requestBean);
                            break;
                        // File messages go to FileManage together with the current device info,
                        // which may still be null before command 79 of data type 0 has arrived.
                        case 66:
                            SobLog.d(TAG, "receiver--data--CMD_FILE");
                            FileManage.getInstance().handleFileMsg(bleDeviceInfo, bleData);
                            break;
                        // Custom data for the strip-width test. With data type 0, payload byte 1
                        // is a flag. Flag 6 reads two status bytes at indexes 2 and 3: when both
                        // are 1 the test is closed, otherwise each status of 1 stops its own side.
                        // Flag 5 advances the test. With data type 1, the payload is passed on
                        // with its message id.
                        case 127:
                            SobLog.d(TAG, "receiver--data--CMD_CUSTOM_DATA");
                            byte[] customBytes = blePayload.getDatas();
                            if (blePayload.getDataType() == 0) {
                                int flag = customBytes[1];
                                if (flag == 6) {
                                    byte st1StripWidthStatus = customBytes[2];
                                    byte st2StripWidthStatus = customBytes[3];
                                    if (st1StripWidthStatus == 1 && st2StripWidthStatus == 1) {
                                        StripWidthTestManage.getInstance().closeStripWidth();
                                    } else {
                                        if (st1StripWidthStatus == 1) {
                                            StripWidthTestManage.getInstance().stopReceiver();
                                        }
                                        if (st2StripWidthStatus == 1) {
                                            StripWidthTestManage.getInstance().stopSend();
                                        }
                                    }
                                } else if (flag == 5) {
                                    StripWidthTestManage.getInstance().next();
                                }
                            } else if (blePayload.getDataType() == 1) {
                                StripWidthTestManage.getInstance().reciverData(header.getMsgId(), blePayload.getDatas());
                            }

                            break;
                        // Ack for split data. An ack group of "11" removes the message id from
                        // AckQueue. Otherwise the flag list names the parts to resend: FileManage
                        // resends when the acked command type is 66, and BleMsgManager resends for
                        // any other command. An empty or null flag list does nothing.
                        case 255:
                            byte[] ackFlagData = blePayload.getDatas();
                            SobLog.d(TAG, "CMD_ACK_SPLIT_DATA--id--" + header.getMsgId() + "---" + ByteTools.byteArrToHex(ackFlagData));
                            BleFileDataAck bleFileDataAck = BleDataTool.byteToDataAck(ackFlagData);
                            if (bleFileDataAck.getAckGroup().equals("11")) {
                                SobLog.d(TAG, "CMD_ACK_SPLIT_DATA---处理ack回复");
                                AckQueue.getInstance().removeAck(header.getMsgId());
                            } else {
                                ArrayList<String> flagList = bleFileDataAck.getAckFlag();
                                if (flagList != null && flagList.size() > 0) {
                                    if (bleFileDataAck.getAckCmdType() == 66) {
                                        FileManage.getInstance().resendFile(flagList, bleFileDataAck, header.getMsgId());
                                    } else {
                                        SobLog.d(TAG, "CMD_ACK_SPLIT_DATA---需要处理非文件分包ack");
                                        BleMsgManager.getInstance().resendMsg(header.getMsgId(), flagList, bleFileDataAck);
                                    }
                                }
                            }
                            break;
                        case 70:
                            SobLog.d(TAG, "receiver--data--CMD_LOCATION_DATA--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            break;
                        case 80:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_TEMPORARY_KEY");
                            break;
                        // Answers with command 83 once the FGS check finishes: payload {0} on
                        // success, {1} on error.
                        case 81:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_TEMPORARY_KEY");
                            break;
                        case 85:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_DEVICE_KEY");
                            break;
                        case 86:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_DEVICE_KEY");
                            break;
                        case 87:
                            SobLog.d(TAG, "receiver--data--CMD_BIND_STATE");
                            break;
                        case 88:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_SESSION_KEY");
                            break;
                        case 82:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_TRIPLET_INFO");
                            AiAgentSdk.getInstance().getAgent().checkFgsState(new IFgsStateCheckCallback() {
                                @Override
                                public void onFgsCheckSuccess() {
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(83, new byte[]{0});
                                }

                                @Override
                                public void onFgsCheckError(String msg, int code) {
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(83, new byte[]{1});
                                }
                            });
                            break;
                        case 83:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_TRIPLET_INFO");
                            break;
                        case 84:
                            SobLog.d(TAG, "receiver--data--CMD_SURE_TRIPLET_INFO");
                            break;
                        case 89:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_SESSION_KEY");
                            // Takes the first 16 payload bytes only when the payload has at least
                            // 16. Otherwise the array stays all zeros.
                            byte[] sessionKey = new byte[16];
                            if (blePayload != null) {
                                if (blePayload.getDatas() != null && blePayload.getDatas().length > 15) {
                                    System.arraycopy(blePayload.getDatas(), 0, sessionKey, 0, 16);
                                }
                            }
                            break;
                        case 75:
                            SobLog.d(TAG, "receiver--data--CMD_BT_ECASE--datatype-" + blePayload.getDataType());
                            FeedBleDataUtils.ParseCmdBtEcase(bleData);
                            break;
                        // ASR and voice-chat messages are passed whole to their managers, which
                        // read the payload themselves.
                        case 72:
                            SobLog.d(TAG, "receiver--data--CMD_AI_ASR");
                            AsrBtDataManager.getInstance().handMsg(bleData);
                            break;
                        case 74:
                            SobLog.d(TAG, "receiver--data--CMD_VOICE_CHAT");
                            VoiceChatBtDataManager.getInstance().handMsg(bleData);
                            break;
                        case 253:
                            SobLog.d(TAG, "receiver--data--CMD_CURRENT_CONTROL--" + blePayload.getDataType());
                            break;
                        case 254:
                            SobLog.d(TAG, "receiver--data--CMD_HEART");
                            break;
                        // Payload byte 1, converted by ByteTools.byte2Int, is treated as an error
                        // code. Subtracting 1000 from it gives the file id that FileManage
                        // finishes.
                        case 240:
                            SobLog.d(TAG, "receiver--data--CMD_ERROR_CODE---" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            int errorCode = ByteTools.byte2Int(blePayload.getDatas()[1]);
                            int fileId = errorCode - 1000;
                            FileManage.getInstance().fileFinish(fileId);
                            break;
                        // Link-setup command, split by data type: 0 is device info, 1 is a connect
                        // request carrying two length-prefixed strings, 2 is a time request, and
                        // 0xF0 is the init and config exchange.
                        case 79:
                            SobLog.d(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + blePayload.getDatas().length);
                            if (blePayload.getDataType() == 0) {
                                // Device info is decoded only from payloads of at least 27 bytes,
                                // and shorter ones are ignored. Whichever MTU is smaller, the
                                // current one or the device's, is kept. For example, a current 512
                                // and a device 244 give 244, while a current 180 and a device 244
                                // stay 180.
                                if (blePayload.getDatas().length >= 27) {
                                    bleDeviceInfo = BleDataTool.getDeviceInfoByBytes(blePayload.getDatas());

                                    // deviceCache comes from the most recent refreshConfig call
                                    // and is 0 if no init message has been handled yet.
                                    bleDeviceInfo.setDeviceMemory(deviceCache);
                                    SobLog.d(TAG, "bleDeviceInfo---" + bleDeviceInfo.toString());
                                    if (BleMsgManager.getInstance().getMsgMtu() > bleDeviceInfo.getDeviceInfoBleDeviceMtu()) {
                                        BleMsgManager.getInstance().setMsgMtu(bleDeviceInfo.getDeviceInfoBleDeviceMtu());
                                    }
                                    BleMsgManager.getInstance().initSuccess();
                                }
                            } else if (blePayload.getDataType() == 1) {
                                SobLog.d(TAG, "receiver--data--请求连接LP");
                                // Layout: byte 2 is the pk length n, bytes 3 to 3+n-1 are pk, byte
                                // 3+n is the dn length m, and dn follows from 4+n. The check makes
                                // sure each length byte and each string lies inside the array.
                                // Example: n=3 and m=2 need at least 9 bytes.
                                byte[] temByte = blePayload.getDatas();
                                if (temByte.length > 2 && temByte.length > 3 + ByteTools.byte2Int(temByte[2])
                                        && temByte.length >= 4 + ByteTools.byte2Int(temByte[2]) + ByteTools.byte2Int(temByte[3 + ByteTools.byte2Int(temByte[2])])) {
                                    int pkLenth = ByteTools.byte2Int(temByte[2]);
                                    byte[] pkByte = new byte[pkLenth];
                                    BizIntLogUtils.logInt("receiver--data--pk--", pkLenth, TAG);
                                    System.arraycopy(temByte, 3, pkByte, 0, pkLenth);
                                    String pk = ByteTools.getString(pkByte, "UTF8");
                                    int dnLenth = ByteTools.byte2Int(temByte[pkLenth + 3]);
                                    BizIntLogUtils.logInt("receiver--data--dnLenth--", dnLenth, TAG);
                                    byte[] dnByte = new byte[dnLenth];
                                    System.arraycopy(temByte, 4 + pkLenth, dnByte, 0, dnLenth);
                                    String dn = ByteTools.getString(dnByte, "UTF8");
                                    SobLog.d(TAG, "receiver--data--pk dn--" + pk + "--" + dn);
                                    //读取缓存
                                    String sdkKey = pk + "###" + dn;
                                    // Cached auth is stored under "pk###dn" as a hex string. If
                                    // nothing is cached, or the bounds check fails, the code goes
                                    // straight to the FGS check and deviceConnect.
                                    String cacheString = SdkSpUtils.getInstance().getStringValue(sdkKey);

                                    if (!TextUtils.isEmpty(cacheString)) {
                                        try {
                                            //获取Md5
                                            MessageDigest digestMd5 = MessageDigest.getInstance("MD5");
                                            // The MD5 of pk serves as both the AES-CBC key and the
                                            // IV for decrypting the cached hex.
                                            digestMd5.update(pk.getBytes());
                                            byte[] md5Byte = digestMd5.digest();
                                            //解密
                                            byte[] decodeByCBCByte = AesCbcTools.decodeByCBC(md5Byte, md5Byte, ByteTools.hexToByteArr(cacheString));
                                            String decodeDataString = ByteTools.getString(decodeByCBCByte, "UTF8");
                                            AuthCache cacheData = JsonUtils.stringToObject(decodeDataString, AuthCache.class);
                                            SobLog.d(TAG, "cacheData--loaded");
                                            // A cached entry is used when its token is non-empty
                                            // and its expire time is later than the NTP-adjusted
                                            // now minus five hours (5*60*60*1000 = 18,000,000 ms).
                                            // In that case hasAuth is called and the handler
                                            // returns, so the FGS check and deviceConnect below
                                            // are skipped.
                                            if (!TextUtils.isEmpty(cacheData.getToken()) && cacheData.getExpiretime() > NtpTimeSync.getAdjustedTime() - (5 * 60 * 60 * 1000)) {
                                                AuthApiImpl.getInstance(StarBurstSdk.getInstance().getSdkContext()).hasAuth(
                                                        pk,
                                                        dn,
                                                        cacheData.getDs(),
                                                        cacheData.getExpiretime(),
                                                        cacheData.getSign2(),
                                                        cacheData.getToken(),
                                                        cacheData.getTimestamp2());
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // A decrypt or parse failure is logged, then the flow
                                            // falls through to the FGS check, as it does when
                                            // nothing is cached.
                                            e.printStackTrace();
                                            ExceptionLogger.logException(e, new StringBuilder("updateToken--"), TAG);
                                        }
                                    }
                                }
                                // 鉴权
                                AiAgentSdk.getInstance().getAgent().checkFgsState(new IFgsStateCheckCallback() {
                                    @Override
                                    public void onFgsCheckSuccess() {
                                        //发送连接
                                        AiAgentSdk.getInstance().getAgent().deviceConnect();
                                    }

                                    @Override
                                    public void onFgsCheckError(String s, int i) {

                                    }
                                });
                            } else if (blePayload.getDataType() == 2) {
                                // 设备获取时间
                                SobLog.d(TAG, "receiver--data--设备同步时间");
                                // Answers a time request with the NTP-adjusted time, sent as a
                                // request on command 79 with the same data type.
                                byte[] timeBtye = ByteTools.getBytes(NtpTimeSync.getAdjustedTime());
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(79, blePayload.getDataType(), timeBtye);
                            } else if (blePayload.getDataType() == 0x10) {

                            } else if (blePayload.getDataType() == 0x11) {

                            } else if (blePayload.getDataType() == 0x12) {

                            } else if (blePayload.getDataType() == 0x13) {

                            } else if (blePayload.getDataType() == 0xF0) {
                                // Payload byte 1 is the init type. Types 1 and 2 refresh the
                                // config and then reply: type 2 after a 1200 ms delay through
                                // mDataHandler, type 1 at once. Types 3 and 4 refresh the config
                                // and cancel that delayed reply. Type 0 is handled in the block
                                // below. refreshConfig reads bytes up to index 14, so the payload
                                // must hold at least 15 bytes.
                                byte[] initData = blePayload.getDatas();
                                byte initType = initData[1];
                                if (initType == 2 || initType == 1) {
                                    refreshConfig(initData);
                                    if (initData[1] == 2) {
                                        Message message = new Message();
                                        message.what = MSG_GET_INIT_RESULT;
                                        message.arg1 = header.getMsgId();
                                        // The delayed reply is cancelled if command 96 with data
                                        // type 0, or an init of type 0, 3 or 4, arrives within
                                        // 1200 ms.
                                        mDataHandler.sendMessageDelayed(message, 1200);
                                    } else {
                                        // The answer is "F200", then four hex characters (from
                                        // appConfig for a listed device, otherwise chosen by
                                        // whether the API level is at most 29), then "0100", which
                                        // makes six bytes once converted from hex.
                                        StringBuffer initString = new StringBuffer("F200");
                                        String deviceInfoKey = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                        StringConcatLogger.concatAndLog("222--info---", deviceInfoKey, TAG);
                                        if (appConfig.containsKey(deviceInfoKey)) {
                                            initString.append(appConfig.get(deviceInfoKey));
                                        } else {
                                            if (Build.VERSION.SDK_INT <= 29) {
                                                initString.append("0000");
                                            } else {
                                                initString.append("0100");
                                            }
                                        }

                                        initString.append("0100");
                                        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, header.getMsgId(), ByteTools.hexToByteArr(initString.toString()));
                                    }
                                } else if (initType == 3 || initType == 4) {
                                    refreshConfig(initData);
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                }
                                // Init type 0 completes the handshake: it sets receiver4FF0,
                                // refreshes the config and sends the same six-byte answer as type
                                // 1. It then cancels any pending delayed reply and starts
                                // BleMsgManager's init sequence.
                                if (initData[1] == 0) {
                                    receiver4FF0 = true;
                                    refreshConfig(initData);
                                    StringBuffer initString = new StringBuffer("F200");
                                    int sdkInt = Build.VERSION.SDK_INT;

                                    ByteTools.byteArrToHex(ByteTools.int2Bytes(sdkInt, 2));
                                    String deviceInfoKey = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                    StringConcatLogger.concatAndLog("info---", deviceInfoKey, TAG);
                                    if (appConfig.containsKey(deviceInfoKey)) {
                                        initString.append(appConfig.get(deviceInfoKey));

                                    } else {
                                        if (sdkInt <= 29) {
                                            initString.append("0000");
                                        } else {
                                            initString.append("0100");
                                        }
                                    }

                                    initString.append("0100");
                                    //发送 初始化成功的消息
                                    BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, header.getMsgId(), ByteTools.hexToByteArr(initString.toString()));
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                    // sendInit runs only after the answer has been queued, so the
                                    // device receives the answer first.
                                    BleMsgManager.getInstance().sendInit();

                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Registered before Looper.loop, which blocks, so MsgPackageManage holds the dispatch
            // handler while messages are being handled.
            MsgPackageManage.getInstance().init(mDistributeHandler);

            Looper.loop();
        }
    }

    /**
     * Called from the Bluetooth receive side. It only queues the bytes, so decoding never runs on
     * the caller's thread. Data arriving before the looper thread has created mDataHandler is
     * logged and dropped.
     */
    public synchronized void onReceiverData(byte[] data) {
        if (mDataHandler == null) {
            SobLog.d(TAG, "mDataHandler is null");
            return;
        }
        String p = "";
        // Payloads longer than 300 bytes log only their length, to keep log lines short.
        if (data.length > 300) {
            p = data.length + "";
        } else {
            p = ByteTools.byteArrToHex(data);
        }
        SobLog.d(TAG, "onReceiverData--" + p);
        Message message = new Message();
        message.what = MSG_RECEIVER;
        message.obj = data;
        mDataHandler.sendMessage(message);
    }

    // 解析数据的函数
    public void parseBluetoothData(byte[] data) {
        // 确保数据长度足够
        if (data == null || data.length < 29) {
            // 29 bytes is the sum of the fields read below: 1+1+11+6+2+2+1+1+1+3.
            Log.e("BluetoothParser", "数据长度不足，无法解析");
            return;
        }

        // Field offsets: version 0, data type 1, product key 2 to 12, MAC 13 to 18, MTU 19 to 20,
        // interval 21 to 22, role 23, capability 24, connectivity 25, SDK version 26 to 28. MTU
        // and interval are read little endian, and the key, MAC and version are read as uppercase
        // hex.
        int offset = 0;

        // 1. 开头两个单字节字段
        byte protocolVersion = data[offset];
        offset += 1;
        byte dataType = data[offset];
        offset += DATA_TYPE_LENGTH;

        // 2. 产品Key (11字节)
        String productKey = bytesToHexString(subArray(data, offset, PRODUCT_KEY_LENGTH));
        offset += PRODUCT_KEY_LENGTH;

        // 3. 设备MAC (6字节)
        String deviceMac = bytesToHexString(subArray(data, offset, DEVICE_MAC_LENGTH));
        offset += DEVICE_MAC_LENGTH;

        // 4. MTU (2字节，小端序)
        int mtu = parseLittleEndianInt(data, offset, MTU_LENGTH);
        offset += MTU_LENGTH;

        // 5. 连接间隔 (2字节，小端序)
        int connectInterval = parseLittleEndianInt(data, offset, CONNECT_INTERVAL_LENGTH);
        offset += CONNECT_INTERVAL_LENGTH;

        // 6. 三个单字节字段，第二个为 Capability
        byte role = data[offset];
        offset += ROLE_LENGTH;
        byte capability = data[offset];
        offset += CAPABILITY_LENGTH;
        byte connectivity = data[offset];
        offset += CONNECTIVITY_LENGTH;

        // 7. SDK 版本（3字节）
        String sdkVersion = bytesToHexString(subArray(data, offset, SDK_VERSION_LENGTH));

        // Only the capability byte is handed on, widened to int with its sign.
        parseCapability(capability);

    }

    public final void parseCapability(int capability) {

    }

    /**
     * Reads fixed offsets of an init payload: MTU from bytes 2 to 3, type from byte 4, connect
     * interval from byte 5, cache size from 6 to 9 and the device value from 11 to 14, all little
     * endian. An array shorter than 15 bytes makes System.arraycopy throw. The message interval
     * set on FileManage and BleMsgManager is the connect interval divided by 4, using integer
     * division: an interval of 30 gives 7.
     */
    public final void refreshConfig(byte[] initData) {
        byte[] mtuByte = new byte[2];
        byte[] typeByte = new byte[1];
        byte[] connectIntervalByte = new byte[1];
        byte[] cacheByte = new byte[4];
        byte[] devicebyte = new byte[1];
        byte[] deviceByte = new byte[4];
        System.arraycopy(initData, 2, mtuByte, 0, 2);
        System.arraycopy(initData, 4, typeByte, 0, 1);
        System.arraycopy(initData, 5, connectIntervalByte, 0, 1);
        System.arraycopy(initData, 6, cacheByte, 0, 4);
        System.arraycopy(initData, 10, devicebyte, 0, 1);
        System.arraycopy(initData, 11, deviceByte, 0, 4);
        int cache = ByteTools.little_bytesToInt(cacheByte);
        int interval = ByteTools.little_bytesToInt(connectIntervalByte);
        int mtu = ByteTools.little_bytesToInt(mtuByte);
        deviceCache = ByteTools.little_bytesToInt(deviceByte);
        int time = interval / 4;
        FileManage.getInstance().setMsgTimeInterval(time);
        BleMsgManager.getInstance().setMsgInterval(time);
        SobLog.d(TAG, "222--mtu=" + mtu + "--cacheSize=" + cache + "--interval=" + interval + "--deviceCache=" + deviceCache);
        // The MTU is applied as sent, replacing any smaller value chosen earlier from device info.
        BleMsgManager.getInstance().setMsgMtu(mtu);
    }

    // 常量定义
    public static final int DEVICE_MAC_LENGTH = 6;
    public static final int PRODUCT_KEY_LENGTH = 11;
    public static final int ROLE_LENGTH = 1;
    public static final int STATUS_LENGTH = 1;
    public static final int DATA_TYPE_LENGTH = 1;
    public static final int CAPABILITY_LENGTH = 1;
    public static final int SDK_VERSION_LENGTH = 3;
    public static final int CONNECTIVITY_LENGTH = 1;
    public static final int MTU_LENGTH = 2;
    public static final int CONNECT_INTERVAL_LENGTH = 2;

    // 将字节数组转换为小端模式的整数
    public static int byteArrayToIntLittleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    // 辅助函数：从字节数组中提取子数组
    public final byte[] subArray(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }
}
