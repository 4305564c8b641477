package cn.fentelin.widgets.swipelistview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list row whose content slides left to uncover a menu at its right end. The list passes its
 * touches to a {@link Tracker}, which opens the menu on a leftward swipe over the row and closes
 * it on a rightward one.
 */
public class SwipeMenuLayout extends FrameLayout {

    final View mContent;
    private final View mMenu;
    Interpolator mOpenInterpolator;
    Interpolator mCloseInterpolator;

    public SwipeMenuLayout(Context context, View content, View menu) {
        super(context);
        mContent = content;
        mMenu = menu;
        menu.setVisibility(INVISIBLE);
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void openMenu() {
        mMenu.setVisibility(VISIBLE);
        mContent.animate().translationX(-mMenu.getWidth()).setInterpolator(mOpenInterpolator);
    }

    public void closeMenu() {
        mContent.animate().translationX(0).setInterpolator(mCloseInterpolator)
                .withEndAction(() -> mMenu.setVisibility(INVISIBLE));
    }

    /**
     * Follows the touches of one list. A move that goes sideways further than the touch slop and
     * than it goes up or down, starting over a SwipeMenuLayout row, is a swipe: the list gets a
     * cancel instead (so no click or scroll follows) and none of the swipe's later events.
     */
    public static class Tracker {

        private float mDownX;
        private float mDownY;
        private SwipeMenuLayout mRow;
        private int mPosition;

        /**
         * Returns true for the events the list must not handle.
         */
        public boolean onTouch(ListView list, MotionEvent ev, OnSwipeListener listener) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mRow = null;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mRow != null) {
                        return true;
                    }
                    float dx = Math.abs(ev.getX() - mDownX);
                    int position = list.pointToPosition((int) mDownX, (int) mDownY);
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    if (row instanceof SwipeMenuLayout && dx > Math.abs(ev.getY() - mDownY)
                            && dx > ViewConfiguration.get(list.getContext()).getScaledTouchSlop()) {
                        mRow = (SwipeMenuLayout) row;
                        mPosition = position - list.getHeaderViewsCount();
                        if (listener != null) {
                            listener.onSwipeStart(mPosition);
                        }
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mRow == null) {
                        return false;
                    }
                    if (ev.getX() < mDownX) {
                        mRow.openMenu();
                    } else {
                        mRow.closeMenu();
                    }
                    if (listener != null) {
                        listener.onSwipeEnd(mPosition);
                    }
                    mRow = null;
                    return true;
            }
            return false;
        }
    }
}
