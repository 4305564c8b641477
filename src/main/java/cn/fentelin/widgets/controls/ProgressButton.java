package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round progress button of a running task: the ring shows the progress (and, for a folder,
 * the bytes as a second arc); the middle shows the task's process icon while it runs and a play
 * icon while it waits, is paused or has failed.
 */
public class ProgressButton extends CircleProgressImageView {

    private int mProcessDrawable;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_media_play);
    }

    public void setProcessDrawable(int resId) {
        mProcessDrawable = resId;
    }

    public void setSecondProgress(int progress) {
        mSecondProgress = progress;
        invalidate();
    }

    public void setIsRunning(boolean running) {
        setImageResource(running ? mProcessDrawable : android.R.drawable.ic_media_play);
    }
}
