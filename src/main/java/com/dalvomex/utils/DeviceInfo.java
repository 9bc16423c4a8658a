package com.dalvomex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts about the device. Every getter but getMACAddress returns a non-null String ("" when the
 * fact is unknown).
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getDeviceModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID can be null. orEmpty keeps the rule that this method never returns null.
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getOSVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    public static String getDeviceName() {
        return orEmpty(Build.DEVICE);
    }

    public static String getLanguage() {
        // This is "" when the default locale has no language.
        return Locale.getDefault().getLanguage();
    }

    public static String getNational() {
        // This is "" when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager and a null operator name both give "".
        return manager == null ? "" : orEmpty(manager.getNetworkOperatorName());
    }

    /**
     * The Wi-Fi MAC address, or null when it cannot be read (no Wi-Fi service, or the app lacks
     * ACCESS_WIFI_STATE).
     */
    @SuppressWarnings("deprecation")
    public static String getMACAddress(Context context) {
        try {
            // The application context is used, so the WifiManager keeps no reference to an
            // activity context passed in.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTabletDevice(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size buckets rise from small to normal, large and xlarge, so >= LARGE covers both
        // large and xlarge. An undefined size (0) is not a tablet.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
