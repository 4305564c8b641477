/*
 * Each time the view is set visible it starts a fresh endless fade from full to 0.2 alpha over 600
 * ms and back, and any other visibility clears it.
 */
package cn.fentelin.ufile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A text that fades in and out for as long as it is made visible.
 */
public class FlickerTextView extends TextView {

    public FlickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            clearAnimation();
            return;
        }
        // A new animation on every call replaces the running one, so repeated VISIBLE calls
        // restart the fade from full opacity.
        AlphaAnimation flicker = new AlphaAnimation(1f, 0.2f);
        flicker.setDuration(600);
        flicker.setRepeatMode(Animation.REVERSE);
        flicker.setRepeatCount(Animation.INFINITE);
        startAnimation(flicker);
    }
}
