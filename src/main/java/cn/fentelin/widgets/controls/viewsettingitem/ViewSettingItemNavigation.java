package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A settings row leading to another screen: tapping it tells the listener, and it shows the
 * current value as its content.
 */
public class ViewSettingItemNavigation extends ViewSettingItem {

    public ViewSettingItemNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(CharSequence content) {
        tv_content.setText(content);
    }

    public void setContent(int resId) {
        tv_content.setText(resId);
    }

    /**
     * Shows or hides the row's icon.
     */
    public void setTv_img(boolean show) {
        iv_img.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnNavigatedListener(OnNavigatedListener listener) {
        setOnClickListener(listener::onNavigated);
    }

    public interface OnNavigatedListener {
        void onNavigated(View view);
    }
}
