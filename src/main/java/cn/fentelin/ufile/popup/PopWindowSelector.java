/*
 * A bottom popup with a title and a plain-text list built from the given strings. The caller gets
 * back only the tapped index through popSelectorListener, and the popup is dismissed before that
 * callback runs.
 */
package cn.fentelin.ufile.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.ufile.R;

import java.util.List;

/**
 * A titled list of choices at the bottom of the parent view; a tap reports the position and closes.
 */
public class PopWindowSelector extends PopupWindow implements AdapterView.OnItemClickListener {

    private View parent;
    /**
     * Called on every tap without a null check, so it must not be null.
     */
    private popSelectorListener listener;

    public interface popSelectorListener {
        void onSelected(int position);
    }

    public PopWindowSelector(Context context, List<String> items, String title, View parent, int width, int height,
                             boolean focusable, popSelectorListener listener) {
        // Inflated with a null root, so the layout root's own params are dropped and the width and
        // height passed in size the window.
        super(LayoutInflater.from(context).inflate(R.layout.popup_selector, null), width, height, focusable);
        this.parent = parent;
        this.listener = listener;
        setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) getContentView().findViewById(R.id.tv_title)).setText(title);
        ListView lv_items = (ListView) getContentView().findViewById(R.id.lv_items);
        lv_items.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        lv_items.setOnItemClickListener(this);
    }

    public void show() {
        // BOTTOM with zero offsets centres it horizontally at the bottom of parent's window.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // position is the index in items; for example, tapping the third string gives 2.
        listener.onSelected(position);
    }
}
