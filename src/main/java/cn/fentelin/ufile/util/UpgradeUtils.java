package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.fentelin.ufile.model.VersionMsg;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The upgrade check. The version file is UTF-8 key=value lines (java.util.Properties):
 * versionCode, versionMsg, apkUrl. Its address is the system property "ufile.versionUrl", which
 * defaults to Configurations.VERSION_URL (runs and tests point it at this machine).
 */
public class UpgradeUtils {
    /** The published version, or null when the file can't be fetched or read. */
    public static VersionMsg getVersionMsg() {
        try {
            String url = System.getProperty("ufile.versionUrl", Configurations.VERSION_URL);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            Properties p = new Properties();
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                p.load(reader);
            } finally {
                conn.disconnect();
            }
            return new VersionMsg(Integer.parseInt(p.getProperty("versionCode").trim()),
                    p.getProperty("versionMsg", ""), p.getProperty("apkUrl", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** True when versionCode is newer than the installed one. */
    public static boolean shouldUpgrade(Context context, int versionCode) {
        try {
            return versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
