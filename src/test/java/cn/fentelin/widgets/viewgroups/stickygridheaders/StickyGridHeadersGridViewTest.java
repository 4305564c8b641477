/*
 * Lays out a three-column sticky-header grid over five photos grouped by day. It checks how each
 * grid position translates to a header, a filler or a photo index, and that an item click reports
 * the photo index rather than the grid position.
 */
package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersBaseAdapterWrapper.POSITION_FILLER;
import static cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersBaseAdapterWrapper.POSITION_HEADER;
import static org.junit.Assert.assertEquals;

/** The photo grid's positions (header rows, items, fillers) map back to the photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickyGridHeadersGridViewTest {

    @Test
    public void gridPositionsMapToItems() {
        StickyGridHeadersGridView grid = new StickyGridHeadersGridView(RuntimeEnvironment.getApplication(), null);
        grid.setNumColumns(3);
        // Two days: four photos, then one.
        grid.setAdapter(new Photos(new long[]{7, 7, 7, 7, 9}));
        // An exact 300 by 900 pixel measure gives the grid a size before positions are translated.
        grid.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY));
        int h = POSITION_HEADER, f = POSITION_FILLER;
        // With three columns a header takes a whole row as itself plus two fillers, and a day's
        // last row is padded with fillers. Day 7 takes a header row, photos 0 to 2, then photo 3
        // and two fillers; day 9 takes a header row, then photo 4 and two fillers. Entry 15 lies
        // one past getCount() and is still expected to be a filler.
        int[] expected = {h, f, f, 0, 1, 2, 3, f, f, h, f, f, 4, f, f, f};
        assertEquals(15, grid.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("grid position " + i, expected[i], grid.translatePosition(i).mPosition);
        }
        // At the second header row, mHeader is 4, the index of day 9's only photo.
        assertEquals(4, grid.translatePosition(9).mHeader);

        int[] clicked = {-1};
        grid.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
        // Grid position 12 holds photo 4, so the listener gets 4.
        grid.performItemClick(null, 12, 0);
        assertEquals(4, clicked[0]);
    }

    private static class Photos extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private final long[] days;

        Photos(long[] days) {
            this.days = days;
        }

        @Override
        public int getCount() {
            return days.length;
        }

        @Override
        public Object getItem(int position) {
            return days[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public long getHeaderId(int position) {
            // Photos with the same day value share one header.
            return days[position];
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }
    }
}
