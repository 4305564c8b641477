package cn.fentelin.widgets.swipelistview;

import android.content.Context;

/**
 * One button of a row's swipe menu: a colour resource as background, an icon and a width in px.
 */
public class SwipeMenuItem {

    int mBackground;
    int mIcon;
    int mWidth;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(int resId) {
        mBackground = resId;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
