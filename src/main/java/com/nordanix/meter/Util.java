package com.nordanix.meter;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static checks of the device and the meter's settings.
 */
public class Util {

    // the earlier meter app, whose package is the one of this code
    private static final String OLD_METER_PACKAGE = "com.nordanix.meter";
    private static final String TEST_SERVER_HOST = "test.meter-panel.example";

    // whether the earlier meter is installed; its package is then stored as OLD_INSTALLED_PACKAGE
    public static boolean isOldMeterInstalled() {
        try {
            // The app context must be set before this call, or it throws NullPointerException.
            MeterRegInfo.getAppContext().getPackageManager().getPackageInfo(OLD_METER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Stored only when the package is found; an absent package leaves the setting unchanged.
        new MeterRegInfo().setStringValue("OLD_INSTALLED_PACKAGE", OLD_METER_PACKAGE);
        return true;
    }

    // usage access exists from Lollipop on
    public static boolean requiresUsagePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // whether a settings screen answers the usage access intent
    public static boolean usageAccessMenuWorks() {
        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        // An empty list means no activity handles the intent, so starting it would throw
        // ActivityNotFoundException.
        return !MeterRegInfo.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean hasUsagePermission() {
        Context context = MeterRegInfo.getAppContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports errors as a mode instead of throwing. Only MODE_ALLOWED counts,
        // so MODE_DEFAULT and MODE_IGNORED read as denied.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    // whether registration is set to the test server, so that the time check asks the same one
    public static boolean isTestEnv() {
        // An unset host reads as empty and never matches, so the default is not the test server.
        return new MeterRegInfo().getStringValue("POST_SERVER_HOST_REG_VALUE").equalsIgnoreCase(TEST_SERVER_HOST);
    }

    // the time format of the event records
    public static String formatDateTime(Date date) {
        // A new formatter on each call, since SimpleDateFormat keeps state between calls. It uses
        // the device's time zone and writes no offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }
}
