/*
 * Small stand-in for realtimeblurview (com.github.mmin18:realtimeblurview, not served by Maven
 * Central): a plain view in the layout where the real one blurs what lies behind it.
 */
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
