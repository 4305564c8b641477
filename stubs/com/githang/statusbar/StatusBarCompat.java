/*
 * Small stand-in for status-bar-compat (com.githang:status-bar-compat, not served by Maven Central):
 * colours the status bar and picks dark or light icons.
 */
package com.githang.statusbar;

import android.app.Activity;
import android.view.View;

public class StatusBarCompat {
    public static void setStatusBarColor(Activity activity, int color, boolean lightStatusBar) {
        activity.getWindow().setStatusBarColor(color);
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
