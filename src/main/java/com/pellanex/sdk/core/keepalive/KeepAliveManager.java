/*
 * Keeps the app running in the background with a foreground service, a partial wake lock with a
 * timeout and a one-shot exact alarm that renews itself. It also leads the user to vendor
 * auto-start or app-detail settings. startKeepAlive starts KeepAliveService, takes the wake lock
 * and schedules an alarm five minutes ahead. AlarmReceiver answers that alarm by calling
 * startKeepAlive on the same singleton, so the cycle repeats until stopKeepAlive stops the
 * service, releases the lock and cancels the pending alarm. The singleton also holds the
 * NotificationConfig that the service reads in onCreate, so setNotificationConfig must be called
 * before the service starts for that config to take effect.
 */
package com.pellanex.sdk.core.keepalive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

/**
 * @description 保活管理器
 */
public class KeepAliveManager implements IKeepAlive {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    public static volatile KeepAliveManager instance;
    /**
     * Set in acquireWakeLock and set back to null in releaseWakeLock; while it holds a lock,
     * repeated acquires reuse it.
     */
    public PowerManager.WakeLock wakeLock;
    public AlarmManager alarmManager;
    /**
     * Kept so that cancelAlarms can cancel the same broadcast; it is nulled after a successful
     * cancel.
     */
    public PendingIntent pendingIntent;

    // 通知配置
    public static final int NOTIFICATION_ID = 1001;
    public static final String CHANNEL_ID = "KeepAliveChannel";

    // SharedPreferences 常量
    public static final String PREF_NAME = "keep_alive_pref";
    /**
     * Written as true only by the dialog's positive button, after which checkAndPrompt never shows
     * the dialog again.
     */
    public static final String KEY_USER_CONFIRMED = "user_confirmed_auto_start";

    public static final String TAG = "KeepAliveManager";

    // 闹钟行为信息
    public static final String ALARM_ACTION = "com.common.keepalive.ALARM_TRIGGER";
    /**
     * scheduleAlarms and cancelAlarms must use the same request code, action and package, or the
     * FLAG_NO_CREATE lookup in cancelAlarms finds nothing.
     */
    public final static int ALARM_REQUEST_CODE = 38183;

    // 通知配置对象
    public NotificationConfig notificationConfig;

    public static KeepAliveManager getInstance() {
        if (instance == null) {
            synchronized (KeepAliveManager.class) {
                if (instance == null) {
                    instance = new KeepAliveManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查用户是否已经确认过，未确认则弹窗提示
     */
    public static void checkAndPrompt(Activity activity) {
        // A missing key defaults to false, so the dialog appears on first use and on every later
        // call until the user confirms.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean hasConfirmed = prefs.getBoolean(KEY_USER_CONFIRMED, false);
        if (!hasConfirmed) {
            showConfirmDialog(activity);
        }
    }

    public static void showConfirmDialog(Activity activity) {
        // Only the positive button stores the confirmation; choosing to open settings leaves the
        // flag false, so the prompt returns next time.
        new AlertDialog.Builder(activity)
                .setTitle("后台运行提示")
                .setMessage("为了保证应用在后台持续运行，请开启自动启动和忽略电池优化。\n"
                        + "您已经开启了吗？点击“已开启”将不再提示。")
                .setPositiveButton("已开启", (dialog, which) -> {
                    // 记录用户确认，下次不再提示
                    activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                            .edit().putBoolean(KEY_USER_CONFIRMED, true).apply();
                    dialog.dismiss();
                })
                .setNegativeButton("去开启", (dialog, which) -> {
                    // 跳转到厂商权限页面
                    try {
                        jumpToAutoStartSetting(activity);
                    } catch (Exception e) {
                        jumpToAppDetailSetting(activity);
                    }
                })
                .show();
    }

    public static void jumpToAppDetailSetting(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" scheme URI, for example package:com.example.app, selects this app's
            // own detail page.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Reached when no activity can handle the details intent; the user sees a short toast
            // and no further fallback is tried.
            Toast.makeText(activity, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 跳转到自启动设置
     */
    public static void jumpToAutoStartSetting(Activity activity) {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER.toLowerCase();

            // Only four vendors get a dedicated page here; Samsung, Meizu and every other
            // manufacturer go straight to the app detail page.
            if (manufacturer.contains("xiaomi")) {
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (manufacturer.contains("huawei")) {
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            } else if (manufacturer.contains("oppo")) {
                intent.setClassName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            } else if (manufacturer.contains("vivo")) {
                intent.setClassName("com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            } else {
                // 其他设备跳转到应用详情页
                jumpToAppDetailSetting(activity);
                return;
            }

            // Vendor pages vary between ROM builds, so the intent is resolved first and an
            // unresolved page falls back to app details instead of throwing.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                jumpToAppDetailSetting(activity);
            }
        } catch (Exception e) {
            // 跳转失败，降级到应用详情
            jumpToAppDetailSetting(activity);
        }
    }

    /**
     * 电池优化模块
     */
    @Override
    public boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True when the user has exempted this package from battery optimization; PowerManager has
        // this method from API 23.
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * 跳转到自启动设置
     * @param activity 用于跳转的Activity上下文
     */
    @Override
    public void jumpToSettings(Activity activity) {
        jumpToAutoStartSetting(activity);
    }


    @Override
    public void setNotificationConfig(NotificationConfig config) {
        this.notificationConfig = config;
    }

    @Override
    public void startKeepAlive(Context context) {
        // Every call repeats all three steps: a still-held wake lock is kept, and the alarm is
        // reset five minutes from now because the same request code plus FLAG_UPDATE_CURRENT
        // reuses the earlier PendingIntent.
        startKeepAliveService(context);
        acquireWakeLock(context);
        scheduleAlarms(context);
    }

    @Override
    public void stopKeepAlive(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
        releaseWakeLock();
        // Cancelling the alarm is what ends the cycle; without it, AlarmReceiver would call
        // startKeepAlive again and restart the service.
        cancelAlarms(context);
        stopForegroundService(context);
    }


    public final void stopForegroundService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, KeepAliveService.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("Stop foreground service failed"), TAG);
        }
    }

    public final void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("Release wake lock failed"), TAG);
            }

            // The field is nulled even if release throws, so the next acquireWakeLock always
            // builds a fresh lock.
            wakeLock = null;
        }
    }

    public final void startKeepAliveService(Context context) {
        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        // A service started this way has to call startForeground soon after starting, which
        // KeepAliveService does in onCreate.
        context.startForegroundService(serviceIntent);
    }

    @SuppressLint("InvalidWakeLockTag")
    public final void acquireWakeLock(Context context) {
        // Without the WAKE_LOCK permission the method returns early, and only the service and the
        // alarm keep the app alive.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            SobLog.d(TAG, "WAKE_LOCK 权限未授予，跳过 WakeLock 获取");
            return;
        }
        // A lock is created and acquired only while the field is null or the previous lock is no
        // longer held. A held lock object is left as it is.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "KeepAliveLock");
            // The 600000 ms (10 minute) timeout makes the lock lapse even if it is never released.
            // The alarm at 5 minutes finds the lock still held and keeps it, so a new lock is made
            // only after the old one has expired.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    public final void scheduleAlarms(Context context) {
        try {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(ALARM_ACTION);
            alarmIntent.setPackage(context.getPackageName());
            // The intent is limited to this app's package, so delivery depends on a receiver in
            // this app registered for ALARM_ACTION. FLAG_IMMUTABLE is required on Android 12 and later.
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    ALARM_REQUEST_CODE,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // An absolute trigger time: device-clock now + 300000 ms (5 minutes), the same clock
            // RTC_WAKEUP compares it with.
            long triggerAtMillis = System.currentTimeMillis() + 5 * 60 * 1000L;
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
            );
        } catch (Exception e) {
            // Any failure here, such as the SecurityException newer Android versions can throw for
            // exact alarms, is only logged; no renewal alarm is set and the cycle stops after the
            // current run.
            ExceptionLogger.logException(e, new StringBuilder("Schedule alarm failed"), TAG);
        }
    }

    public final void cancelAlarms(Context context) {

        try {
            // The alarm is looked up again when this instance's fields were not set here.
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            if (pendingIntent == null) {
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no match
                // exists, so with nothing scheduled the cancel is skipped.
                pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                        new Intent(ALARM_ACTION).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            }
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("Cancel alarm failed"), TAG);
        }


    }

    /**
     * A started, non-bound service: onBind returns null, onCreate posts the foreground
     * notification, and START_STICKY asks the system to recreate it after its process is killed.
     */
    public static class KeepAliveService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            NotificationConfig config =
                    KeepAliveManager.getInstance().notificationConfig;
            // A service recreated in a fresh process (sticky restart or the alarm) has no config
            // set yet: the builder's defaults with the app icon, as the plugin sets by default.
            if (config == null) {
                config = new NotificationConfig.Builder().setIconResId(getApplicationInfo().icon).build();
            }

            // The channel must exist before startForeground posts a notification that uses its id;
            // calling this again for an existing id does not create a duplicate.
            createNotificationChannel(config);

            startForeground(1,
                    buildNotification(config));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Returned on every start, including the repeated starts from startKeepAlive;
            // onCreate, and with it the notification setup, runs only when a new service instance
            // is created.
            return START_STICKY;
        }

        public final Notification buildNotification(NotificationConfig config) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(config.getTitle())
                    .setContentText(config.getContent());

            // Uses the same channel id that createNotificationChannel registered, so the
            // notification lands in that channel.
            builder.setChannelId(config.getChannelId());
            builder.setSmallIcon(config.getIconResId());

            return builder.build();
        }

        public final void createNotificationChannel(NotificationConfig config) {
            NotificationChannel channel = new NotificationChannel(
                    config.getChannelId(),
                    config.getChannelName(),
                    config.getImportance()
            );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored, so only the alarm fired by
            // scheduleAlarms restarts the keep-alive cycle.
            if (ALARM_ACTION.equals(intent.getAction())) {
                KeepAliveManager.getInstance().startKeepAlive(context);
            }
        }
    }
}
