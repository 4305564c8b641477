package cn.fentelin.widgets.controls;

import android.content.Context;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.widgets.swipelistview.SwipeMenuLayout;

/**
 * The row of a running task (R.layout.running_task_layout). Swiped left in a TaskListView it
 * shows a menu with a function button (pause, resume or retry) and a delete button.
 */
public class RunningTaskLayout extends SwipeMenuLayout {

    private OnMenuClickListener mListener;

    public RunningTaskLayout(Context context) {
        super(context, inflate(context, R.layout.running_task_layout, null),
                inflate(context, R.layout.running_task_layout_menu, null));
        findViewById(R.id.rtl_function).setOnClickListener(v -> mListener.functionMenuClick(this));
        findViewById(R.id.rtl_delete).setOnClickListener(v -> mListener.deleteMenuClick(this));
    }

    public void setFunctionText(int resId) {
        ((TextView) findViewById(R.id.rtl_function)).setText(resId);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mListener = listener;
    }

    public interface OnMenuClickListener {
        void functionMenuClick(RunningTaskLayout runningTaskLayout);

        void deleteMenuClick(RunningTaskLayout runningTaskLayout);
    }
}
