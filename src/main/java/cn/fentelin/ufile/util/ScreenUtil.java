/*
 * Screen width in pixels from the display metrics, and a dp-to-pixel conversion passed on to
 * DensityUtil.
 */
package cn.fentelin.ufile.util;

import android.content.Context;

public class ScreenUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }
}
