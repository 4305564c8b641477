package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;

/**
 * A list refreshed by pulling it down from its top: a header grows with the pull, and letting go
 * once it is taller than the refresh height calls the listener; the header stays until
 * onRefreshComplete.
 */
public class MyAutoRefreshListView extends ListView {

    private final TextView mHeader;
    private final int mRefreshHeight;
    private OnRefreshListener mOnRefreshListener;
    private int mFirstVisibleItem;
    private float mPullStartY = -1;
    private boolean mRefreshing;

    /**
     * Tells the list whether its top shows, where a pull may start. A caller that sets its own
     * scroll listener must pass the events on to this one.
     */
    public final AbsListView.OnScrollListener myOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem = firstVisibleItem;
        }
    };

    public MyAutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        setHeaderHeight(0);
        addHeaderView(mHeader, null, false);
        setOnScrollListener(myOnScrollListener);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    /**
     * The header's height is its text view's fixed height: the list measures a header whose
     * LayoutParams height is 0 as tall as its text.
     */
    private void setHeaderHeight(int height) {
        mHeader.setHeight(height);
        mHeader.setText(mRefreshing ? R.string.widget_refreshing
                : height < mRefreshHeight ? R.string.widget_pull_to_refresh : R.string.widget_release_to_refresh);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = mFirstVisibleItem == 0 && !mRefreshing ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPullStartY >= 0) {
                    setHeaderHeight((int) Math.max(0, ev.getY() - mPullStartY) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullStartY >= 0 && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mHeader.getMaxHeight() >= mRefreshHeight && mOnRefreshListener != null) {
                    // The release ends the pull, not a tap on the row under the finger.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    mRefreshing = true;
                    setHeaderHeight(mRefreshHeight);
                    mOnRefreshListener.onRefresh();
                } else if (!mRefreshing) {
                    setHeaderHeight(0);
                }
                mPullStartY = -1;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
