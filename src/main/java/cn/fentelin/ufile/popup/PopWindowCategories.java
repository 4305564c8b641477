/*
 * Drop-down list of file categories. Every row of ll_categories closes the window when tapped and
 * passes its tag, read as an integer, to the callback.
 */
package cn.fentelin.ufile.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.fentelin.ufile.R;

/**
 * 分类查看的弹出窗口。每一行的tag是回调的序号：0 图片, 1 视频, 3 音乐, 4 文档, 5 其他。
 */
public class PopWindowCategories extends PopupWindow implements View.OnClickListener {

    private SelectCategoryCallback callback;

    public interface SelectCategoryCallback {
        void onSelect(int index);
    }

    public PopWindowCategories(Activity activity, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        // A background lets a touch outside the window close it.
        setBackgroundDrawable(new ColorDrawable(0));
        // Wires each direct child row; a row added later would not respond.
        ViewGroup rows = (ViewGroup) contentView.findViewById(R.id.ll_categories);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setOnClickListener(this);
        }
    }

    public void setCallback(SelectCategoryCallback callback) {
        this.callback = callback;
    }

    public void show(View parent) {
        showAsDropDown(parent);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (callback != null) {
            // Each row's tag must be a String holding an integer, or parseInt throws.
            callback.onSelect(Integer.parseInt((String) v.getTag()));
        }
    }
}
