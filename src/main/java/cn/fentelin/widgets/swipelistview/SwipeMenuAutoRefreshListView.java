/*
 * Sends every touch first through a SwipeMenuLayout.Tracker and then, unless the tracker claims
 * it, through the pull-to-refresh handling. It also wraps the caller's adapter, so that each row
 * becomes a SwipeMenuLayout holding the adapter's view and a menu built from the creator. Tapping
 * a menu button closes its row and reports the caller's position. The creator is consulted only
 * when a new row is built, and the interpolators each time a row is bound.
 */
package cn.fentelin.widgets.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import cn.fentelin.widgets.controls.MyAutoRefreshListView;

/**
 * A pull-to-refresh list whose rows open a swipe menu (made by the menu creator) when swiped
 * left. Positions given to the listeners are those of the caller's adapter.
 */
public class SwipeMenuAutoRefreshListView extends MyAutoRefreshListView {

    /**
     * One tracker per list; it keeps the row being swiped from one event to the next.
     */
    private final SwipeMenuLayout.Tracker mTracker = new SwipeMenuLayout.Tracker();
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private Interpolator mOpenInterpolator;
    private Interpolator mCloseInterpolator;

    public SwipeMenuAutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        mOpenInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mCloseInterpolator = interpolator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once a swipe is recognised, its later events and its ending up or cancel return true and
        // never reach the list or the pull code. On the move that starts a swipe, the tracker
        // rewrites the event to a cancel and returns false. The superclass then sees that cancel,
        // which ends any pull and drops the header unless it is refreshing.
        return mTracker.onTouch(this, ev, mOnSwipeListener) || super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps each row of the adapter in a SwipeMenuLayout; everything else is the adapter's own.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Observers register straight on the caller's adapter, so its notifyDataSetChanged
        // refreshes this list.
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                // Passing view types through means the list recycles a row only into a position of
                // the same type, so the content handed back to the adapter suits it.
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every view this method returns is a SwipeMenuLayout, so a recycled convertView
                // is one too.
                SwipeMenuLayout row = (SwipeMenuLayout) convertView;
                // The adapter gets the old row's content to reuse. If it returns that same view,
                // the row and its menu are kept; otherwise a new row with a new menu wraps the new
                // view.
                View content = adapter.getView(position, row == null ? null : row.mContent, parent);
                if (row == null || row.mContent != content) {
                    row = new SwipeMenuLayout(getContext(), content, createMenuView());
                }
                // Set on every bind, so interpolators given later reach recycled rows too.
                row.mOpenInterpolator = mOpenInterpolator;
                row.mCloseInterpolator = mCloseInterpolator;
                // A recycled row may have been left open; this animates its content back to
                // translation 0.
                row.closeMenu();
                return row;
            }
        });
    }

    /**
     * Each row gets its own SwipeMenu. With no creator the layout stays empty, and opening the row
     * moves the content by that empty width.
     */
    private View createMenuView() {
        final SwipeMenu menu = new SwipeMenu();
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        final LinearLayout layout = new LinearLayout(getContext());
        for (int i = 0; i < menu.mItems.size(); i++) {
            SwipeMenuItem item = menu.mItems.get(i);
            ImageView button = new ImageView(getContext());
            button.setBackgroundResource(item.mBackground);
            button.setImageResource(item.mIcon);
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(v -> {
                ((SwipeMenuLayout) layout.getParent()).closeMenu();
                if (mOnMenuItemClickListener != null) {
                    // The list position counts the pull header, so subtracting the header count
                    // gives the caller's position. With one header, list position 3 is reported as
                    // 2.
                    mOnMenuItemClickListener.onMenuItemClick(getPositionForView(v) - getHeaderViewsCount(), menu, index);
                }
            });
            // The item's width is in pixels; the button's height fills the row.
            layout.addView(button, new LinearLayout.LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
        }
        return layout;
    }
}
