package com.pellanex.sdk.core.feed.deviceconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A device config frame as read by BluetoothFrameParser: the data type, the item count and the
 * items in the order received.
 */
public class BluetoothFrame {

    public int dataType;
    public int configCount;
    public List<ConfigItem> configItems = new ArrayList<>();

    public List<ConfigItem> getConfigItems() {
        return configItems;
    }

    /**
     * One type-length-value item. length is the value's byte count as sent.
     */
    public static class ConfigItem {
        public int type;
        public int length;
        public byte[] value;

        public ConfigItem(int type, int length, byte[] value) {
            this.type = type;
            this.length = length;
            this.value = value;
        }
    }
}
