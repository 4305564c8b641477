/*
 * Shows one text row per channel name and marks the row at index selected.
 */
package cn.fentelin.ufile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fentelin.ufile.R;

import java.util.List;

/**
 * Channel names of PopSelectChannel; the selected row is marked.
 */
public class AdapterChannels extends BaseAdapter {
    private Activity activity;
    private List<String> channels;
    /**
     * -1 marks no row, since no position equals it.
     */
    private int selected = -1;

    public AdapterChannels(Activity activity, List<String> channels) {
        this.activity = activity;
        this.channels = channels;
    }

    /**
     * Does not refresh the list; the caller has to call notifyDataSetChanged for the mark to move.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_text_row, parent, false);
        }
        // The row layout's root must be a TextView for this cast to hold.
        TextView tv_channel = (TextView) convertView;
        tv_channel.setText(channels.get(position));
        tv_channel.setSelected(position == selected);
        return convertView;
    }
}
