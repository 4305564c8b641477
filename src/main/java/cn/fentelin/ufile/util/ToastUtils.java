/*
 * Shows toasts through the application context taken once, when the class loads. The showIs
 * methods display only while the static isShow flag is true, and the showNo methods ignore it.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.widget.Toast;

import cn.fentelin.ufile.application.BaseApplication;

public class ToastUtils {
    /**
     * Set when the class is first used, so BaseApplication must already hold its context by then.
     */
    private static Context context = BaseApplication.getContext();
    public static boolean isShow =true;
    public static void showIsShort(CharSequence msg){
        if(isShow) {
            try {
                // Any exception from building or showing the toast is caught and ignored.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }catch (Exception e)
            { }
        }
    }
    public static void showNoShort(CharSequence msg){
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e)
        { }
    }

    public static void showNoLong(CharSequence msg){
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }catch (Exception e)
        { }
    }

    public static void showNoAny(CharSequence msg,int time){
        // Unlike the short and long variants, this one does not catch exceptions, so failures
        // reach the caller.
        Toast.makeText(context, msg, time).show();
    }

    public static void showIsLong(CharSequence msg){
        if(isShow) {
            // Gated by isShow like showIsShort, but exceptions are not caught here.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showIsAny(CharSequence msg,int time){
        if(isShow) {
            Toast.makeText(context, msg, time).show();
        }
    }
}
