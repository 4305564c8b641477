package cn.fentelin.widgets.swipelistview;

/**
 * Fills the swipe menu of each new row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
