/*
 * Application subclass that, in each process of the app, stores itself and its application context
 * in static fields, loads saved settings, starts the network state helper and hands itself to
 * WSApplication; only the main process also initialises DBManager. Other code reaches the shared
 * instance and context through getThis and getContext, which return null until onCreate has run.
 * getResources puts back the chosen locale and a font scale of 1 whenever the current
 * configuration differs from them.
 */
package cn.fentelin.ufile.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cn.fentelin.ufile.backup.carddavdb.DBManager;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.network.NetworkStateHelper;

import org.lorrenia.ws.WSApplication;

import java.util.Iterator;
import java.util.List;

public class BaseApplication extends MultiDexApplication {
    private static final String TAG = "BaseApplication";
    /**
     * Set in onCreate and never cleared; static so that code without a Context can still reach the
     * application.
     */
    private static BaseApplication instance;
    private static Context context;
    /**
     * One LayoutParams object for the whole process; getMywmParams returns this same object, so a
     * change made by one caller is seen by all.
     */
    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    private Intent wsServIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("TAGG", "start::1::--->" + System.currentTimeMillis());

        String processName = getProcessNameByPID(this, Process.myPid());
        Log.e(TAG, "onCreate: " + processName);
        instance = this;
        context = getApplicationContext();
        // Saved settings (language, wifi-only, default folder, identifier) are read at start.
        Configurations.loadData(context, false);
        // Only the process named exactly "cn.fentelin.ufile" initialises DBManager. Other processes of
        // the app skip it, and so does the case where the pid lookup returns "".
        if ("cn.fentelin.ufile".equals(processName)) {
            DBManager.init(instance);
        }
        NetworkStateHelper.INSTANCE.init(getApplicationContext());

        MultiDex.install(this);

        WSApplication.self = this;
    }

    public static BaseApplication getThis() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Walks the running app processes and returns the name of the first one whose pid matches. The
     * loop checks hasNext before each next, so a list with no match ends with "" rather than an
     * exception.
     */
    public String getProcessNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningApps.iterator();

        ActivityManager.RunningAppProcessInfo processInfo;
        do {
            if (!iterator.hasNext()) {
                return "";
            }

            processInfo = iterator.next();
        } while(processInfo.pid != pid);

        return processInfo.processName;
    }

    public WindowManager.LayoutParams getMywmParams() {
        return wmParams;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config;
        // Runs on every call: if the font scale is not exactly 1, or the locale differs from
        // Configurations.getCurLocale, the configuration is replaced by defaults plus that locale.
        // For example, a system font scale of 1.3 comes back as 1.0, and every other setting is
        // reset to its default as well.
        if (res.getConfiguration().fontScale != (float) 1
                || !res.getConfiguration().locale.equals(Configurations.getCurLocale(this))) {
            config = new Configuration();
            config.setToDefaults();
            config.locale = Configurations.getCurLocale(this);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
