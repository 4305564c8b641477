package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items are grouped under headers: neighbouring items with the same header id
 * share one header, made by getHeaderView for the first item of the group.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
