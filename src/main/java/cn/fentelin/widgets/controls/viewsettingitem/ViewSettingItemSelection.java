package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * One choice of a settings list: a check mark shows while it is selected, and tapping it selects
 * it and tells the listener, which unselects the other choices.
 */
public class ViewSettingItemSelection extends ViewSettingItem {

    public ViewSettingItemSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        iv_end.setImageResource(android.R.drawable.checkbox_on_background);
        setItemSelected(false);
    }

    public void setItemSelected(boolean selected) {
        iv_end.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        setOnClickListener(v -> {
            setItemSelected(true);
            listener.onSelected(v);
        });
    }

    public interface OnSelectedListener {
        void onSelected(View view);
    }
}
