package cn.fentelin.widgets.swipelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of a row's swipe menu, left to right; the index of a button is its place here.
 */
public class SwipeMenu {

    final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
