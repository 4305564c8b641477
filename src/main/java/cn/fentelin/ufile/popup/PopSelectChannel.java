/*
 * Side popup that lists channel names and reports which one was tapped. The constructor inflates a
 * list layout 250 dp wide and full height, and picks an animation from the anchor. `show` places
 * the popup against the activity's content view on that side. `setData` refills the list the
 * adapter was given and marks the selected index. A tap passes the position to the listener and
 * dismisses the popup.
 */
package cn.fentelin.ufile.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterChannels;
import cn.fentelin.ufile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择频道弹窗
 */

public class PopSelectChannel extends PopupWindow implements AdapterView.OnItemClickListener {
    private Activity activity;
    private View contentView;
    private ListView lv_channel;
    /**
     * This same list object is handed to the adapter, so `setData` refills it in place rather than
     * replacing it.
     */
    List<String> channels;

    /**
     * Anchor codes. `ANCHOR_LEFT` gets no animation style in the constructor, and any other value
     * makes `show` do nothing.
     */
    public static final int ANCHOR_RIGHT = 1111;
    public static final int ANCHOR_TOP = 2222;
    public static final int ANCHOR_BOTTOM = 3333;
    public static final int ANCHOR_LEFT = 4444;
    private int anchor;

    private AdapterChannels adapter;

    public PopSelectChannel(Activity activity) {
        this(activity, ANCHOR_RIGHT);
    }

    public PopSelectChannel(Activity activity, int anchor) {
        super(activity);
        channels = new ArrayList<>();
        this.activity = activity;
        this.anchor = anchor;

        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_select_channels, null);
        setContentView(contentView);

        // The width is converted from 250 dp to pixels; the height fills the parent.
        setWidth(DensityUtil.dip2px(activity, 250));
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        switch (anchor) {
            case ANCHOR_BOTTOM:
                setAnimationStyle(R.style.AnimBottom);
                break;
            case ANCHOR_TOP:
                setContentView(contentView);
                setAnimationStyle(R.style.AnimTop);
                break;
            case ANCHOR_RIGHT:
                setContentView(contentView);
                setAnimationStyle(R.style.AnimRight);
                break;
        }

        setFocusable(true);
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_popup_video));

        adapter = new AdapterChannels(activity, channels);
        lv_channel = (ListView) contentView.findViewById(R.id.lv_channel);
        lv_channel.setAdapter(adapter);
        lv_channel.setOnItemClickListener(this);
    }

    public void show() {
        switch (anchor) {
            case ANCHOR_BOTTOM:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case ANCHOR_TOP:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case ANCHOR_RIGHT:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
                break;
            case ANCHOR_LEFT:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
                break;
        }
    }

    /**
     * `channels` is copied, so later changes to the caller's list do not reach the popup. `index`
     * is only passed to `setSelected`.
     */
    public void setData(List<String> channels, int index) {
        this.channels.clear();
        this.channels.addAll(channels);
        adapter.setSelected(index);
        adapter.notifyDataSetChanged();
    }

    public void setOnSelectChannelListener(onSelectChannelListener listener) {
        this.listener = listener;
    }
    onSelectChannelListener listener;
    public interface onSelectChannelListener {
        void onSelectChannel(int index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onSelectChannel(position);
        }
        dismiss();
    }
}
