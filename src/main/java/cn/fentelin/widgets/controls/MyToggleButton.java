package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off switch. A tap or drag by the user reports the new value to the listener; toggleValue
 * sets the value from code without reporting it.
 */
public class MyToggleButton extends Switch {

    private onToggleListener listener;
    private boolean silent;

    public MyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, checked) -> {
            if (!silent && listener != null) {
                listener.onToggle(this, checked);
            }
        });
    }

    public boolean getToggleValue() {
        return isChecked();
    }

    public void toggleValue(boolean value) {
        silent = true;
        setChecked(value);
        silent = false;
    }

    public void setOnToggleListener(onToggleListener listener) {
        this.listener = listener;
    }

    public interface onToggleListener {
        void onToggle(MyToggleButton toggleButton, boolean value);
    }
}
