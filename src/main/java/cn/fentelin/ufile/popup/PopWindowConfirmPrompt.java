/*
 * Confirmation prompt pinned to the bottom of the window that holds the parent view. The Builder
 * only collects the context, parent, size and focus settings; the public constructor consumes it.
 * Callers set a title and callback, then call show(). Either button closes the prompt, but only
 * confirm reaches the callback.
 */
package cn.fentelin.ufile.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.ufile.R;

/**
 * A question with confirm and cancel, at the bottom of the parent view. Only confirm calls back.
 */
public class PopWindowConfirmPrompt extends PopupWindow implements View.OnClickListener {

    private View parent;
    private TextView tv_title;
    private ConfirmCallback callback;

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static class Builder {
        private Context context;
        private View parent;
        /**
         * Defaults: full width, height of the content, and not focusable unless set.
         */
        private int width = ViewGroup.LayoutParams.MATCH_PARENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean focusable;

        public Builder(Context context, View parent) {
            this.context = context;
            this.parent = parent;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }
    }

    /**
     * The layout is inflated with no parent, so its size comes from the builder's width and
     * height.
     */
    public PopWindowConfirmPrompt(Builder builder) {
        super(LayoutInflater.from(builder.context).inflate(R.layout.popup_confirm_prompt, null),
                builder.width, builder.height, builder.focusable);
        parent = builder.parent;
        // With a transparent background set, the popup can close on an outside touch.
        setBackgroundDrawable(new ColorDrawable(0));
        tv_title = (TextView) getContentView().findViewById(R.id.tv_title);
        getContentView().findViewById(R.id.tv_confirm).setOnClickListener(this);
        getContentView().findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setTitle(int resId) {
        tv_title.setText(resId);
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // The parent view only locates the window; the prompt sits at its bottom edge with no
        // offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Closes for both buttons; cancel does nothing else.
        dismiss();
        if (v.getId() == R.id.tv_confirm && callback != null) {
            callback.onConfirm();
        }
    }
}
