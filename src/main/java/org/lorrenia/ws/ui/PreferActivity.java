package org.lorrenia.ws.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.lorrenia.ws.Constants;
import org.lorrenia.ws.WSApplication;

/**
 * The web server's saved settings ("serv_port", "serv_root" in the default preferences, as strings).
 * Only restoring them into Constants.Config is used.
 */
public class PreferActivity {
    /**
     * A key that was never saved leaves its Config value as it is.
     */
    public static void restore(String... keys) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WSApplication.self);
        for (String key : keys) {
            String value = sp.getString(key, null);
            if (value == null) {
                continue;
            }
            if ("serv_port".equals(key)) {
                Constants.Config.PORT = Integer.parseInt(value);
            } else if ("serv_root".equals(key)) {
                Constants.Config.SERV_ROOT_DIR = value;
            }
        }
    }

    public static void restoreAll() {
        restore("serv_port", "serv_root");
    }
}
