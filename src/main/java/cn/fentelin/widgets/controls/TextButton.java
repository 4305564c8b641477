package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A plain text label that dialogs use as a button through a click listener.
 */
public class TextButton extends TextView {

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
