/*
 * An expandable list that offers every touch event to a swipe tracker first, skipping the list's
 * own dispatch whenever the tracker consumes the event.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import cn.fentelin.widgets.swipelistview.SwipeMenuLayout;

/**
 * The task list: its running-task rows (RunningTaskLayout) open their menu when swiped left.
 */
public class TaskListView extends ExpandableListView {

    private final SwipeMenuLayout.Tracker mTracker = new SwipeMenuLayout.Tracker();

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Short-circuit: super.dispatchTouchEvent runs only when the tracker returns false, so a
        // consumed event never reaches the list's scrolling or its rows.
        return mTracker.onTouch(this, ev, null) || super.dispatchTouchEvent(ev);
    }
}
