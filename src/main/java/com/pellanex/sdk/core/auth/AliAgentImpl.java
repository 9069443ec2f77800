/*
 * Relays the auth handshake between the earbud and AuthApiImpl. Requests leave through send, and
 * each device reply comes back through onDataUpload, which routes it by sid: to registration, to
 * the pending FGS check, or back into AuthApiImpl via doConnect and onSignUpdated. The FGS check
 * runs once per call. checkFgsState stores a callback and sends FND. The FND reply either finishes
 * the check or starts register, whose success sends FGS. fgsChecked then reports the result and
 * clears the callback. The constructor registers this object for AuthApiImpl's IoT connect events,
 * which are only logged here.
 */
package com.pellanex.sdk.core.auth;

import android.content.Context;

import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.device.bt.domain.SendData;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Device side of the auth: talks with the earbud in sid messages {sid, data, ver} (data is a JSON
 * string). They go out through the IAliBt given to customBtImpl (unencrypted, BLE cmd 0x41) and
 * the device answers with the same sid on cmd 65.
 * - FND: does the device hold its triplet? Reply {code:0} yes, or {code:1, productKey,
 *   deviceName, sign, timestamp, sonce} to have it registered (sign: hmacsha1 register sign).
 * - FGS: the registered triplet for the device to keep, from FGSInfoConfig. Reply {code:0}.
 * - GTD: {timestamp}; reply {productKey, deviceName, sign}, its hmacsha1 token sign for it.
 * - TKN: {appId, token, timestamp}; reply {sign}, its business sign (HMAC-SHA256) for them.
 */
public class AliAgentImpl implements IAliAgent, IConnectCallback {
    public static final String TAG = "AliAgentImpl";

    /**
     * Last timestamps sent in TKN and GTD; this class sets them but never reads them.
     */
    public static String sGetSignTimestamp;
    public static String sAuthTimestamp;

    public Context mContext;
    public IAliBt mAliBt;
    /**
     * The one pending FGS check; a new checkFgsState replaces an earlier callback, which then
     * never gets an answer.
     */
    public IFgsStateCheckCallback mFgsStateCheckCallback;

    public AliAgentImpl(Context context) {
        mContext = context;
        // Subscribes to AuthApiImpl's IoT events; the handlers at the end of this class only log
        // them.
        AuthApiImpl.getInstance(context).addLpConnectStateCallback(this);
    }

    @Override
    public void customBtImpl(IAliBt iAliBt) {
        SobLog.d(TAG, "customBtImpl ==> " + iAliBt);
        mAliBt = iAliBt;
        if (iAliBt != null) {
            // Every device reply reaches onDataUpload. With a null impl mAliBt becomes null, and
            // send then drops every message.
            iAliBt.setBtDataUploadCallback(this::onDataUpload);
        }
    }

    @Override
    public void deviceConnect() {
        // NTP-adjusted time; the GTD reply carries the triplet and sign that go to
        // AuthApiImpl.doConnect.
        sAuthTimestamp = String.valueOf(NtpTimeSync.getAdjustedTime());
        send("GTD", "timestamp", sAuthTimestamp);
    }

    @Override
    public void getSignByTokenFromDevice(String token, String timestamp, String appId) {
        sGetSignTimestamp = timestamp;
        // The TKN reply's sign is handed to AuthApiImpl.onSignUpdated.
        send("TKN", "appId", appId, "token", token, "timestamp", timestamp);
    }

    @Override
    public void disconnectLp() {
        SobLog.d(TAG, "disconnectLp");
        // Cleared first, so a check still in flight gets no answer once disconnected.
        mFgsStateCheckCallback = null;
        AuthApiImpl.getInstance(mContext).disconnect();
    }

    @Override
    public void checkFgsState(IFgsStateCheckCallback iFgsStateCheckCallback) {
        mFgsStateCheckCallback = iFgsStateCheckCallback;
        // send returns false only when no bt impl is set, so the check fails at once with code -1.
        if (!send("FND")) {
            fgsChecked(-1, "bt not ready");
        }
    }

    /**
     * Sends {sid, data} with data made of the key/value pairs given.
     */
    public final boolean send(String sid, String... keyValues) {
        SobLog.d(TAG, "send ==> " + sid);
        if (mAliBt == null) {
            SobLog.d(TAG, "send ==> no bt impl, " + sid + " dropped");
            return false;
        }
        JSONObject data = new JSONObject();
        try {
            // Pairs are read two at a time and an odd trailing key is skipped, e.g. ("a","1","b")
            // yields {"a":"1"}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                data.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            SobLog.d(TAG, "send ==> " + e.getMessage());
        }
        // data is nested as a JSON string inside SendData. The true returned means it was handed
        // to sendData, not that the device received it.
        mAliBt.sendData(JsonUtils.objectToString(new SendData(sid, data.toString())).getBytes(StandardCharsets.UTF_8), null);
        return true;
    }

    public final void onDataUpload(byte[] bytes) {
        try {
            // Bytes that are not JSON throw here and end in the catch below, so the message is
            // ignored.
            JSONObject msg = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String sid = msg.optString("sid");
            // A missing data field becomes an empty object, so every code reads as 0.
            JSONObject data = new JSONObject(msg.optString("data", "{}"));
            SobLog.d(TAG, "onDataUpload ==> " + sid + " code " + data.optInt("code"));
            switch (sid) {
                case "FND":
                    // Only code 1 starts registration; 0, or a missing code, completes the check
                    // as success through fgsChecked.
                    if (data.optInt("code") == 1) {
                        register(data);
                    } else {
                        fgsChecked(data.optInt("code"), data.optString("msg"));
                    }
                    break;
                case "FGS":
                    fgsChecked(data.optInt("code"), data.optString("msg"));
                    break;
                case "GTD":
                    // Missing fields reach doConnect as empty strings, since optString defaults to
                    // "".
                    AuthApiImpl.getInstance(mContext).doConnect(data.optString("productKey"), data.optString("deviceName"), data.optString("sign"));
                    break;
                case "TKN":
                    AuthApiImpl.getInstance(mContext).onSignUpdated(data.optString("sign"));
                    break;
                // Unknown sids, including the empty one of a message without sid, are ignored.
                default:
                    break;
            }
        } catch (JSONException e) {
            SobLog.d(TAG, "onDataUpload ==> not a sid message: " + e.getMessage());
        }
    }

    public final void register(JSONObject data) {
        AuthApiImpl.getInstance(mContext).doRegister(data.optString("productKey"), data.optString("deviceName"), data.optString("sign"),
                data.optString("timestamp"), data.optString("sonce"), new IRegisterCallback() {
                    @Override
                    public void onRegisterSuccess(String productKey, String deviceName, String deviceSecret, String timestamp, String sonce) {
                        // The FGS payload comes from the FGSInfoConfig statics, not from this
                        // method's arguments.
                        if (!send("FGS", "productKey", FGSInfoConfig.sProductKey, "deviceName", FGSInfoConfig.sDeviceName,
                                "deviceSecret", FGSInfoConfig.sDeviceSecret, "timestamp", FGSInfoConfig.sTimeStamp, "sonce", FGSInfoConfig.sonce)) {
                            fgsChecked(-1, "bt not ready");
                        }
                    }

                    @Override
                    public void onRegisterFailed(String msg, int code) {
                        fgsChecked(code, msg);
                    }
                });
    }

    public final void fgsChecked(int code, String msg) {
        // Read and cleared before the call, so each check reports at most once even if a later
        // reply or failure arrives.
        IFgsStateCheckCallback callback = mFgsStateCheckCallback;
        mFgsStateCheckCallback = null;
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.onFgsCheckSuccess();
        } else {
            callback.onFgsCheckError(msg, code);
        }
    }

    @Override
    public void onIotConnected() {
        SobLog.d(TAG, "onIotConnected");
    }

    @Override
    public void onIotDisconnected() {
        SobLog.d(TAG, "onIotDisconnected");
    }

    @Override
    public void onIotConnectFailure(String cause, int errorCode) {
        SobLog.d(TAG, "onIotConnectFailure ==> " + errorCode + " " + cause);
    }

    @Override
    public void onAuthentication() {
        SobLog.d(TAG, "onAuthentication");
    }
}
