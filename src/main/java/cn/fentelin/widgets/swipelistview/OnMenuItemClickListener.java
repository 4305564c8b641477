package cn.fentelin.widgets.swipelistview;

/**
 * Told which menu button (index) of which row (adapter position) was tapped.
 */
public interface OnMenuItemClickListener {
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
