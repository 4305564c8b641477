package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar counting done steps out of a capacity.
 */
public class ProgressIndicator extends ProgressBar {

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setCapacity(int capacity) {
        setMax(capacity);
    }
}
