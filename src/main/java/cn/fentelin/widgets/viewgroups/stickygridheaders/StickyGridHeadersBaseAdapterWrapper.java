package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a grouped adapter out on a grid: each group starts on a new row with its header, which
 * spans the whole row (the row's other cells are empty fillers), and its last row is filled up
 * with empty cells.
 */
public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

    static final int POSITION_HEADER = -1;
    static final int POSITION_FILLER = -2;

    private final GridView mGridView;
    private final StickyGridHeadersSimpleAdapter mDelegate;
    private final List<Integer> mGroupSizes = new ArrayList<>();

    public StickyGridHeadersBaseAdapterWrapper(GridView gridView, StickyGridHeadersSimpleAdapter delegate) {
        mGridView = gridView;
        mDelegate = delegate;
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                countGroups();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                countGroups();
                notifyDataSetInvalidated();
            }
        });
        countGroups();
    }

    private void countGroups() {
        mGroupSizes.clear();
        for (int i = 0; i < mDelegate.getCount(); i++) {
            if (i == 0 || mDelegate.getHeaderId(i) != mDelegate.getHeaderId(i - 1)) {
                mGroupSizes.add(0);
            }
            mGroupSizes.set(mGroupSizes.size() - 1, mGroupSizes.get(mGroupSizes.size() - 1) + 1);
        }
    }

    private int columns() {
        return Math.max(1, mGridView.getNumColumns());
    }

    /**
     * Maps a grid position to the item it shows: an item gets its adapter position; a header gets
     * POSITION_HEADER with the adapter position of its group's first item as mHeader; an empty
     * cell, or a position past the end, gets POSITION_FILLER.
     */
    public Position translatePosition(int position) {
        int columns = columns();
        int first = 0;
        for (int size : mGroupSizes) {
            if (position < columns) {
                return new Position(position == 0 ? POSITION_HEADER : POSITION_FILLER, first);
            }
            position -= columns;
            if (position < size) {
                return new Position(first + position, first);
            }
            int cells = (size + columns - 1) / columns * columns;
            if (position < cells) {
                return new Position(POSITION_FILLER, first);
            }
            position -= cells;
            first += size;
        }
        return new Position(POSITION_FILLER, first);
    }

    @Override
    public int getCount() {
        int columns = columns();
        int count = 0;
        for (int size : mGroupSizes) {
            count += columns + (size + columns - 1) / columns * columns;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() ? mDelegate.getItem(p.mPosition) : null;
    }

    @Override
    public long getItemId(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() ? mDelegate.getItemId(p.mPosition) : p.mPosition;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return translatePosition(position).isViewTypeItem();
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() ? mDelegate.getItemViewType(p.mPosition)
                : mDelegate.getViewTypeCount() + (p.mPosition == POSITION_HEADER ? 0 : 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Position p = translatePosition(position);
        if (p.isViewTypeItem()) {
            return mDelegate.getView(p.mPosition, convertView, parent);
        }
        if (p.mPosition == POSITION_FILLER) {
            return convertView != null ? convertView : new View(parent.getContext());
        }
        // The header cell is as wide as the grid, so it covers the row's filler cells.
        FrameLayout header = convertView != null ? (FrameLayout) convertView : new FrameLayout(parent.getContext());
        View old = header.getChildAt(0);
        View view = mDelegate.getHeaderView(p.mHeader, old, header);
        if (view != old) {
            header.removeAllViews();
            header.addView(view);
        }
        header.setLayoutParams(new AbsListView.LayoutParams(
                mGridView.getWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight(),
                AbsListView.LayoutParams.WRAP_CONTENT));
        return header;
    }

    public static class Position {
        /**
         * The item's adapter position, or POSITION_HEADER or POSITION_FILLER.
         */
        public final int mPosition;
        /**
         * The adapter position of the first item of the group.
         */
        public final int mHeader;

        Position(int position, int header) {
            mPosition = position;
            mHeader = header;
        }

        public boolean isViewTypeItem() {
            return mPosition >= 0;
        }
    }
}
