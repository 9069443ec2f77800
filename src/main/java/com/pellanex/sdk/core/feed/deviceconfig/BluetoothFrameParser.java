/*
 * Splits a raw configuration frame into a header and type-length-value items without interpreting
 * any value. The layout is one data-type byte and one item-count byte. Each item that follows is a
 * type byte, a length byte and that many value bytes.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.business.BizLog;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BluetoothFrameParser {
    public static final String TAG = "devBluetoothFrameParser";

    public BluetoothFrame parse(byte[] rawData) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rawData));
        BluetoothFrame frame = new BluetoothFrame();

        frame.dataType = dis.readUnsignedByte();
        SobLog.d(TAG, "Data Type: 0x" + Integer.toHexString(frame.dataType));

        // The count and each length are unsigned bytes, so a frame carries at most 255 items of at
        // most 255 bytes each.
        frame.configCount = dis.readUnsignedByte();
        BizLog.appendAndLog(new StringBuilder("Config Count: "), frame.configCount, TAG);

        // Each item: type (1 byte), length (1 byte), value (length bytes)
        for (int i = 0; i < frame.configCount; i++) {
            int itemType = dis.readUnsignedByte();
            SobLog.d(TAG, "Config Item Type: 0x" + Integer.toHexString(itemType));
            int itemLength = dis.readUnsignedByte();
            BizIntLogUtils.logInt("Config Item Length: ", itemLength, TAG);

            byte[] itemValue = new byte[itemLength];
            // readFully throws EOFException if the frame ends early, failing the whole parse;
            // bytes after the last counted item are ignored. For example, 01 01 11 02 80 3E yields
            // one item, type 0x11, value 80 3E.
            dis.readFully(itemValue);

            SobLog.d(TAG, "Processing -> " + ByteTools.byteArrToHex(itemValue));

            frame.configItems.add(
                    new BluetoothFrame.ConfigItem(
                            itemType,
                            itemLength,
                            itemValue
                    )
            );
        }
        return frame;
    }
}
