/*
 * Holds the settings for the keep-alive foreground notification and its channel, and is built only
 * through Builder. The Builder starts from defaults for the channel id, channel name, importance,
 * title and text, and any field not set keeps its default. build copies all six values into an
 * instance whose fields are final. It throws IllegalArgumentException when the icon id is still 0.
 */
package com.pellanex.sdk.core.keepalive;

/**
 * @description 用于配置前台服务通知的参数模型
 * 包含通知的基本配置信息（标题、内容、图标等）和通道配置
 * 通过 Builder 模式构建实例
 */
public class NotificationConfig {
    // 通知渠道配置
    public final String channelId;
    public final String channelName;
    public final int importance;

    // 通知内容配置
    public final String title;
    public final String content;
    public final int iconResId;

    /**
     * Private, so Builder.build, which checks the icon first, is the only way to create an
     * instance.
     */
    private NotificationConfig(Builder builder) {
        this.channelId = builder.channelId;
        this.channelName = builder.channelName;
        this.importance = builder.importance;
        this.iconResId = builder.iconResId;
        this.title = builder.title;
        this.content = builder.content;
    }

    // Getter 方法
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public int getIconResId() { return iconResId; }
    public String getChannelId() { return channelId; }
    public String getChannelName() { return channelName; }
    public int getImportance() { return importance; }

    public static class Builder {
        // 通道默认配置
        public String channelId = "KeepAliveChannel";
        public String channelName = "Background Service";
        /**
         * Passed unchanged to NotificationChannel as the channel's importance.
         */
        public int importance = 2;
        public String title = "Service Running";
        public String content = "Keeping app alive";
        /**
         * The int default is 0, and build rejects 0, so every caller must call setIconResId, as
         * KeepAliveService does with the app icon.
         */
        public int iconResId;

        // Setters
        public Builder setChannelId(String id) { channelId = id; return this; }
        public Builder setChannelName(String name) { channelName = name; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setContent(String content) { this.content = content; return this; }
        public Builder setIconResId(int resId) { iconResId = resId; return this; }
        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        // Builder
        public NotificationConfig build() {
            // 0 is the unset value, so a builder whose icon was never set fails here instead of
            // producing a notification with no icon.
            if (iconResId == 0) {
                throw new IllegalArgumentException("Notification icon must be set");
            }
            return new NotificationConfig(this);
        }
    }
}
