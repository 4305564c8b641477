package cn.fentelin.widgets.swipelistview;

/**
 * Told when a sideways swipe over a row (adapter position) starts and ends.
 */
public interface OnSwipeListener {
    void onSwipeStart(int position);

    void onSwipeEnd(int position);
}
