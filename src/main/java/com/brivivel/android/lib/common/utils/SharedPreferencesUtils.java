/*
 * Wraps one SharedPreferences file, "u_file_test", in a lazily created singleton with typed
 * getters and setters. The first call to getinstance fixes both the instance and the preferences
 * object. Every setter writes through commit, which blocks until the value is stored.
 */
package com.brivivel.android.lib.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferencesUtils preferencesUtils;
    private static SharedPreferences preferences;

    private SharedPreferencesUtils() {
    }

    /**
     * Must run before any other method, because preferences stays null until then; the contexts
     * passed on later calls are ignored.
     */
    public static SharedPreferencesUtils getinstance(Context context) {
        if (preferencesUtils == null) {
            preferencesUtils = new SharedPreferencesUtils();
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences("u_file_test", Context.MODE_PRIVATE);

        }
        return preferencesUtils;
    }


    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }


    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * There is no default parameter here, so a missing key yields an empty string.
     */
    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }


    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public int getIntValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }


    public void setFloatValue(String key, float value) {
        preferences.edit().putFloat(key, value).commit();
    }

    public float getFloatValue(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }


    /**
     * The boxed value is unboxed for putLong, so a null argument throws NullPointerException.
     */
    public void setLongValue(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public long getLongValue(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Removes every key in the file. The commit result is dropped, so this returns true in all
     * cases.
     */
    public boolean cleanAll() {
        preferences.edit().clear().commit();
        return true;
    }

}
