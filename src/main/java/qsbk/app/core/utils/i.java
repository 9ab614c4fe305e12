/*
 * Reads the OS version, app version, manifest meta-data and the device's ANDROID_ID through the
 * application context from b_2. Each returns an empty value instead of throwing when a lookup
 * fails.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Device and app facts for the about screen and the requests.
 */
public class i {

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo packageInfo() {
        Context context = b_2.getInstance().getAppContext();
        try {
            // Flags 0 asks for the basic package info, which carries versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo makes getAppVersion return null and getAPPVersionCode return 0.
            return new PackageInfo();
        }
    }

    public static String getAppVersion() {
        return packageInfo().versionName;
    }

    public static int getAPPVersionCode() {
        return packageInfo().versionCode;
    }

    /** From the application's meta-data "BUILD_TIME" in the manifest. */
    public static String getBuildTime() {
        return metaData("BUILD_TIME");
    }

    /** From the application's meta-data "CHANNEL" in the manifest. */
    public static String getChannel() {
        return metaData("CHANNEL");
    }

    private static String metaData(String key) {
        Context context = b_2.getInstance().getAppContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // Missing meta-data or a missing key gives ""; other values are turned into text, so
            // an integer 20 gives "20".
            Object value = data == null ? null : data.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(b_2.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id becomes "" so that callers can build strings from it.
        return id == null ? "" : id;
    }
}
