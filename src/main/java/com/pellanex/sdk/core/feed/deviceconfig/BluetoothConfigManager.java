/*
 * Decodes a Bluetooth device configuration frame into one shared DeviceConfig.
 * BluetoothFrameParser splits the frame into type-length-value items. Each item then goes through
 * parseSingleConfig, parseField and processField, which finds the item's handler in
 * FieldProcessorRegistry. Fields absent from a frame keep their earlier or default values.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BluetoothConfigManager {
    public static final String TAG = "devBluetoothConfigParser";

    public final DeviceConfig mConfig = new DeviceConfig();
    /**
     * Double-checked locking in getInstance relies on this being volatile, so other threads never
     * see a partly built instance.
     */
    public static volatile BluetoothConfigManager instance;

    public final void processField(int type, int length, DataInputStream dis)  throws IOException {
        FieldProcessorRegistry.FieldProcessor processor = FieldProcessorRegistry.getProcessor(type);
        BizIntLogUtils.logInt("processField", type, TAG);
        if (processor != null) {
            // Handlers read a fixed one or two bytes themselves; an unknown type skips its
            // declared length instead.
            processor.process(mConfig, dis, length);
        } else {
            // Unknown type: skip its payload
            dis.skipBytes(length);
        }
    }

    public static BluetoothConfigManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothConfigManager.class) {
                if (instance == null) {
                    instance = new BluetoothConfigManager();
                }
            }
        }
        return instance;
    }

    public DeviceConfig getConfig() {
        return mConfig;
    }

    public void parseDevConfig(byte[] data) throws IOException {
        BluetoothFrameParser frameParser = new BluetoothFrameParser();
        // A truncated frame throws here, before any item is applied.
        BluetoothFrame frame = frameParser.parse(data);

        SobLog.d(TAG, "解析配置项数量: " + frame.configCount);

        for (BluetoothFrame.ConfigItem item : frame.getConfigItems()) {
            parseSingleConfig(item.type, item.length, item.value);
        }
        mConfig.printConfig();
    }

    public final void parseField(int type, int length, byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        SobLog.d(TAG, "size = " + dis.available());

        // The value must hold at least the declared length, or the item is rejected before any
        // handler reads it.
        if (dis.available() < length) {
            throw new IOException("Incomplete data for type: 0x" + Integer.toHexString(type));
        }

        processField(type, length, dis);
    }

    public final void parseSingleConfig(int type, int length, byte[] itemData) {
        try {
            parseField(type, length, itemData);
        } catch (Exception e) {
            SobLog.d(TAG, "解析配置类型 0x" + Integer.toHexString(type) + " 失败" + e);
        }
    }
}
