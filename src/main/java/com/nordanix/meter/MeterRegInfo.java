package com.nordanix.meter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The meter's settings, kept in the "MeterPrefs" preferences that Meter hands over.
 */
public class MeterRegInfo {

    public static boolean LOGGING_FLAG = false;
    public static boolean POST_ZIP_FLAG = true;  // registration posts are sent compressed

    // device overrides, for trying the screens of devices without a radio or a good number
    public static boolean set_device_no_radio = false;
    public static boolean set_device_no_phonenum = false;
    public static boolean set_device_to_have_bad_phone_number = false;
    public static String bad_phone_number = "0000000000";

    private static Context appContext = null;
    /**
     * Null until setSharedPreferences runs; every read and write below throws NullPointerException
     * before that.
     */
    private static SharedPreferences sharedPreferences = null;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setSharedPreferences(SharedPreferences prefs) {
        sharedPreferences = prefs;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static void setLoggingFlag(boolean flag) {
        LOGGING_FLAG = flag;
    }

    // next number of the sequence that orders the event records
    public static synchronized long getNextSequence() {
        // The method is synchronized and commits before returning, so two callers in this process
        // never get the same number; the first number is 1.
        long seq = sharedPreferences.getLong("SEQUENCE_REG_VALUE", 0) + 1;
        sharedPreferences.edit().putLong("SEQUENCE_REG_VALUE", seq).commit();
        return seq;
    }

    public int getValue(String key) {
        // An unset key reads as zero, so callers cannot tell a stored zero from no value.
        return sharedPreferences.getInt(key, 0);
    }

    public void setValue(String key, int value) {
        // commit writes synchronously, so a read right after sees the new value through any
        // instance, since all share the static preferences.
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public String getStringValue(String key) {
        return getStringValue(key, "");
    }

    // the stored value, or defaultValue where none is stored
    public String getStringValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setStringValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    public void setBooleanValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }
}
