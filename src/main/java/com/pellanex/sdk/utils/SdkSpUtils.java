package com.pellanex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.req.VcData;
import com.pellanex.sdk.req.VcSpeaker;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SharedPreferences store. init must run before any read or write.
 */
public class SdkSpUtils {

    public static final String SP_NAME = "starburst_sdk";
    public static final String KEY_MSG_LIST = "vc_msg_list";
    public static final String KEY_VC_SPEAKER = "vc_speaker";

    private static volatile SdkSpUtils instance;

    private SharedPreferences sp;

    public static SdkSpUtils getInstance() {
        if (instance == null) {
            synchronized (SdkSpUtils.class) {
                if (instance == null) {
                    instance = new SdkSpUtils();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void saveValue(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getStringValue(String key) {
        return sp.getString(key, "");
    }

    /**
     * The cached voice chat messages, stored as a JSON array; empty if none.
     */
    public List<VcData> getMsgList() {
        String json = getStringValue(KEY_MSG_LIST);
        List<VcData> list = TextUtils.isEmpty(json) ? null : JsonUtils.stringToList(json, VcData.class);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Keeps the speaker (e.g. a newly cloned voice) as JSON.
     */
    public void setVcSpeaker(VcSpeaker speaker) {
        saveValue(KEY_VC_SPEAKER, JsonUtils.objectToString(speaker));
    }

    /**
     * The SDK folder AiAgentSdk creates, ending with a slash.
     */
    public String getSdkPath() {
        return AiAgentSdk.getInstance().getSdkPath();
    }
}
