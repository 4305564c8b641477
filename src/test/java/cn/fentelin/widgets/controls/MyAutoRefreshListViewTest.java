/*
 * Drives the pull-to-refresh list with hand-made touch sequences under Robolectric and counts
 * calls to its refresh listener. It checks the pull threshold, and that a refresh in progress
 * blocks another one until onRefreshComplete().
 */
package cn.fentelin.widgets.controls;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Pulling the list down from its top refreshes it, a short pull does not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyAutoRefreshListViewTest {

    @Test
    public void pullPastTheRefreshHeightRefreshes() {
        MyAutoRefreshListView list = new MyAutoRefreshListView(RuntimeEnvironment.getApplication(), null);
        int[] refreshes = {0};
        list.setOnRefreshListener(() -> refreshes[0]++);
        // 56 dp in pixels; a pull of exactly this many pixels must not refresh.
        float refreshHeight = 56 * list.getResources().getDisplayMetrics().density;
        pull(list, refreshHeight);
        assertEquals(0, refreshes[0]);
        // Just over twice the refresh height does refresh, so the trigger lies between these two
        // distances.
        pull(list, 2 * refreshHeight + 2);
        assertEquals(1, refreshes[0]);
        // No new refresh starts until the last one is complete.
        pull(list, 3 * refreshHeight);
        assertEquals(1, refreshes[0]);
        list.onRefreshComplete();
        pull(list, 3 * refreshHeight);
        assertEquals(2, refreshes[0]);
    }

    /**
     * One vertical drag: down at y 0, move to y distance, up there, at 0, 10 and 20 ms, with x
     * fixed at 10.
     */
    private static void pull(MyAutoRefreshListView list, float distance) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, distance, 0));
    }
}
