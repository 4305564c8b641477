package cn.fentelin.ufile.preview.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen size in pixels, read once at start. */
public class ScreenParamConstants {
    public static int screenWidth;
    public static int screenHeight;

    public static void initialize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
