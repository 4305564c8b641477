/*
 * Base settings row: a horizontal, vertically centred LinearLayout that inflates its four children
 * into itself and fills icon and title from the android:src and android:text attributes.
 * Subclasses reach the children through the protected fields.
 */
package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;

/**
 * A settings row (R.layout.view_setting_item): icon (android:src), title (android:text), content
 * text and an end image.
 */
class ViewSettingItem extends LinearLayout {

    protected final ImageView iv_img;
    protected final TextView tv_title;
    protected final TextView tv_content;
    protected final ImageView iv_end;

    ViewSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels. The minimum height is three times that, 48 dp; at density 2 the padding
        // is 32 px and the minimum height 96 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(padding * 3);
        // Passing this as the root attaches the inflated views to the row, so the findViewById
        // calls below find them.
        inflate(context, R.layout.view_setting_item, this);
        iv_img = findViewById(R.id.vsi_icon);
        tv_title = findViewById(R.id.vsi_title);
        tv_content = findViewById(R.id.vsi_content);
        iv_end = findViewById(R.id.vsi_end);
        // Indices follow the order of the ids given: 0 is src and 1 is text. An attribute left out
        // of the XML reads as null.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        iv_img.setImageDrawable(a.getDrawable(0));
        tv_title.setText(a.getText(1));
        // The array must not be read after recycling, so both values are taken first.
        a.recycle();
    }
}
