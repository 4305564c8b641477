package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid of grouped items with a full-width header row before each group. Click listeners get the
 * item's adapter position; scroll listeners get grid positions, which translatePosition maps back.
 */
public class StickyGridHeadersGridView extends GridView {

    private StickyGridHeadersBaseAdapterWrapper mAdapter;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter must be a StickyGridHeadersSimpleAdapter.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = new StickyGridHeadersBaseAdapterWrapper(this, (StickyGridHeadersSimpleAdapter) adapter);
        super.setAdapter(mAdapter);
    }

    public StickyGridHeadersBaseAdapterWrapper.Position translatePosition(int position) {
        return mAdapter.translatePosition(position);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : (parent, view, position, id) ->
                listener.onItemClick(parent, view, translatePosition(position).mPosition, id));
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : (parent, view, position, id) ->
                listener.onItemLongClick(parent, view, translatePosition(position).mPosition, id));
    }
}
