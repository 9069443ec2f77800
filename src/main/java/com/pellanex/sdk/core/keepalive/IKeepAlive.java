package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the app alive in the background: battery-optimisation check, settings shortcut,
 * foreground notification and start/stop.
 */
public interface IKeepAlive {

    boolean isIgnoringBatteryOptimizations(Context context);

    void jumpToSettings(Activity activity);

    void setNotificationConfig(NotificationConfig config);

    void startKeepAlive(Context context);

    void stopKeepAlive(Context context);
}
