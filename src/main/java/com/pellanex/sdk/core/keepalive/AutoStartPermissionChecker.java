/*
 * Estimates whether auto-start is enabled by lowercasing Build.MANUFACTURER and picking a check
 * for each vendor. The Xiaomi and OPPO checks read an integer from Settings.Secure under a key
 * built from the package name, and only the value 1 counts as enabled. The Huawei, VIVO, Samsung
 * and Meizu checks return whether a vendor settings activity resolves on the device, through
 * isActivityExists. An unrecognised manufacturer gets true from the final return, and so does any
 * exception thrown by a check.
 */
package com.pellanex.sdk.core.keepalive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * @description 自启动权限检测工具类（支持小米、华为、OPPO、VIVO、三星、魅族）
 */
public class AutoStartPermissionChecker {

    /**
     * 检查应用是否已开启自启动权限
     * 
     * @param context 应用上下文
     * @return true 表示已开启或无法检测（假定已开启），false 表示未开启
     */
    public static boolean isAutoStartEnabled(Context context) {
        // Matching uses contains on the lowercased name, so "Xiaomi" becomes "xiaomi" and matches
        // the first branch; when a name contains more than one vendor string, the earliest branch
        // wins.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        try {
            if (manufacturer.contains("xiaomi")) {
                return checkXiaomi(context);
            } else if (manufacturer.contains("huawei")) {
                return checkHuawei(context);
            } else if (manufacturer.contains("oppo")) {
                return checkOppo(context);
            } else if (manufacturer.contains("vivo")) {
                return checkVivo(context);
            } else if (manufacturer.contains("samsung")) {
                return checkSamsung(context);
            } else if (manufacturer.contains("meizu")) {
                return checkMeizu(context);
            }
        } catch (Exception e) {
            // After the trace is printed, control falls through to the final return, so a failed
            // check counts as enabled rather than disabled.
            e.printStackTrace();
        }
        // 未识别的设备或无法检测时，默认返回 true
        return true;
    }

    /**
     * 小米/红米检测
     */
    public static boolean checkXiaomi(Context context) {
        // 尝试通过 Settings.Secure 读取自启动状态
        int enabled = Settings.Secure.getInt(context.getContentResolver(), 
                "auto_start_" + context.getPackageName(), 0);
        // A missing key yields the default 0, so a device with no such setting reports not
        // enabled.
        return enabled == 1;
    }

    /**
     * 华为检测
     */
    public static boolean checkHuawei(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", 
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // This tests only that the vendor page can be resolved; it reads no per-app state.
        return isActivityExists(context, intent);
    }

    /**
     * OPPO 检测
     */
    public static boolean checkOppo(Context context) {
        int enabled = Settings.Secure.getInt(context.getContentResolver(), 
                "op_auto_start_" + context.getPackageName(), 0);
        // The rule matches the Xiaomi check: only 1 is enabled, and absent or any other value is
        // disabled.
        return enabled == 1;
    }

    /**
     * VIVO 检测
     */
    public static boolean checkVivo(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.vivo.abe", 
                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
        return isActivityExists(context, intent);
    }

    /**
     * 三星检测
     */
    public static boolean checkSamsung(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.sm", 
                "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
        return isActivityExists(context, intent);
    }

    /**
     * 魅族检测
     */
    public static boolean checkMeizu(Context context) {
        // Unlike the other activity checks, this one resolves by action plus the default category
        // instead of an explicit class name, with the package name passed as an extra.
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        return isActivityExists(context, intent);
    }

    /**
     * 检查 Intent 指向的 Activity 是否存在
     */
    public static boolean isActivityExists(Context context, Intent intent) {
        // A null resolution means no activity on this device matches the intent, and the vendor
        // checks report that as false.
        return context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
