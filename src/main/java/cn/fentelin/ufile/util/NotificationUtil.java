/*
 * Infers whether notifications use a dark theme by inflating the content layout of an empty
 * notification, reading its text color and testing how far that color lies from black.
 * getNotificationColor prefers the title TextView's color and falls back to findColor's walk of
 * the view tree, with -1 meaning no color was found.
 */
package cn.fentelin.ufile.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.LinkedList;
import java.util.List;

public class NotificationUtil {
    /**
     * True when the text color is not near black; the -1 fallback is 0xFFFFFFFF (white), about
     * 441.7 from black, so it also yields true.
     */
    public static boolean isDarkNotificationTheme(Context context) {
        return !isSimilarColor(Color.BLACK, getNotificationColor(context));
    }


    public static int getNotificationColor(Context context) {
        NotificationCompat.Builder nb=new NotificationCompat.Builder(context);
        Notification n=nb.build();
        // The builder's content view is used first, and the built notification's contentView only
        // when that is null.
        RemoteViews contentView=nb.getContentView();
        if (contentView == null) {
            contentView = n.contentView;
        }
        if (contentView!=null){
            int layoutId=contentView.getLayoutId();
            ViewGroup viewGroup=(ViewGroup)LayoutInflater.from(context).inflate(layoutId,null,false);
            if (viewGroup.findViewById(android.R.id.title)!=null){
                return ((TextView)viewGroup.findViewById(android.R.id.title)).getCurrentTextColor();
            }
            return findColor(viewGroup);
        }
        return -1;
    }

    /**
     * Alpha is forced to 0xff so only RGB counts; a Euclidean distance under 180 means similar,
     * e.g. black against gray 117,117,117 is about 202.6, so not similar.
     */
    private  static boolean isSimilarColor(int baseColor, int color){
        int simpleBaseColor = baseColor | 0xff000000;
        int simpleColor = color | 0xff000000;
        int baseRed = Color.red(simpleBaseColor);
        int baseGreen = Color.green(simpleBaseColor);
        int baseBlue = Color.blue(simpleBaseColor);
        int red = Color.red(simpleColor);
        int green = Color.green(simpleColor);
        int blue = Color.blue(simpleColor);
        double distance = Math.sqrt( (baseRed - red)*(baseRed - red) + (baseGreen - green) * (baseGreen - green) + (baseBlue - blue) * (baseBlue - blue));
        if (distance < 180d ) {
            return true;
        }
        return false;
    }

    /**
     * Breadth-first walk that uses the list as a queue; later TextViews overwrite earlier ones, so
     * the last color other than -1 visited is returned.
     */
    private static int findColor(ViewGroup viewGroup){
        int color = -1;
        List<ViewGroup> viewGroupList = new LinkedList<>();
        viewGroupList.add(viewGroup);
        while (viewGroupList.size() > 0) {
            ViewGroup gp = ((LinkedList<ViewGroup>) viewGroupList).getFirst();
            for (int i = 0 ; i < gp.getChildCount(); i++) {
                if (gp.getChildAt(i) instanceof ViewGroup) {
                    viewGroupList.add((ViewGroup)gp.getChildAt(i));
                } else if (gp.getChildAt(i) instanceof TextView) {
                    if (((TextView)gp.getChildAt(i)).getCurrentTextColor() != -1) {
                        color = ((TextView)gp.getChildAt(i)).getCurrentTextColor();
                    }
                }
            }
            // remove(gp) drops the first occurrence, which is the head just processed.
            viewGroupList.remove(gp);
        }
        return color;
    }
}
