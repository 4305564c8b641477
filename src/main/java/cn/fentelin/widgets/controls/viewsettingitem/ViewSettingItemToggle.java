package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.fentelin.widgets.controls.MyToggleButton;

/**
 * A settings row with an on/off switch: the user's switching is told to the listener with this
 * row as the view; setValue and toggleValue set the switch from code without telling it.
 */
public class ViewSettingItemToggle extends ViewSettingItem {

    private final MyToggleButton toggle;

    public ViewSettingItemToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        iv_end.setVisibility(GONE);
        toggle = new MyToggleButton(context, null);
        addView(toggle);
    }

    public void setValue(boolean value) {
        toggle.toggleValue(value);
    }

    public void toggleValue(boolean value) {
        toggle.toggleValue(value);
    }

    public void settitle(String title) {
        tv_title.setText(title);
    }

    /**
     * Shows or hides the row's icon.
     */
    public void setIv_img(boolean show) {
        iv_img.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggle.setEnabled(enabled);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        toggle.setOnToggleListener((button, value) -> listener.onToggle(this, value));
    }

    public interface OnToggleListener {
        void onToggle(View view, boolean value);
    }
}
