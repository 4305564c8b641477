package cn.fentelin.ufile.util;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class MyAnimationDrawable {
    /**
     * Plays the animation-list resource once on the view. onStart runs at once, onComplete after
     * the frames' total duration; either may be null.
     */
    public static void animateRawManuallyFromXML(int resourceId, ImageView imageView, Runnable onStart, Runnable onComplete) {
        AnimationDrawable animation = (AnimationDrawable) imageView.getContext().getDrawable(resourceId);
        animation.setOneShot(true);
        imageView.setImageDrawable(animation);
        animation.start();
        if (onStart != null) onStart.run();
        if (onComplete != null) {
            long total = 0;
            for (int i = 0; i < animation.getNumberOfFrames(); i++) total += animation.getDuration(i);
            imageView.postDelayed(onComplete, total);
        }
    }
}
