/*
 * Shows a contact success message with one text line and optional cancel and restart buttons. The
 * text comes from the builder's success_text1. Builder.show chooses a constructor by theme id, the
 * constructor copies builder values, and onCreate inflates the layout and fills in the text.
 * Listeners are attached only when the layout contains the buttons. Each press dismisses the
 * dialog before calling the matching callback if one is set. show resizes the window to the
 * builder's width and height after it is displayed.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fentelin.ufile.R;

public class DialogContactSuccess extends Dialog implements View.OnClickListener {

    private CharSequence error1;
    /**
     * Taken from the builder's success_text1. When it is null, the layout's own text stays.
     */
    private CharSequence success;
    private Context context;
    private TextView tv_contact_success;
    /**
     * Width and height in pixels or LayoutParams constants, WRAP_CONTENT by default, applied in
     * show.
     */
    private int width;
    private int height;
    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private boolean hideSubtitle = false;
    private boolean showBoldText = true;
    /**
     * Builder.show uses this constructor for a positive theme id. The builder is read before
     * onCreate, so initView sees the text.
     */
    public DialogContactSuccess(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        this.readValueFromBuilder(builder);
    }

    public DialogContactSuccess(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        this.readValueFromBuilder(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since Android refuses feature requests once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_contact_success);
        initView();
    }

    /**
     * The buttons are null-checked, so a layout that omits either one still inflates and only the
     * buttons present respond.
     */
    private void initView() {
        tv_contact_success = findViewById(R.id.dialog_contact_success);
        if (success != null)
            tv_contact_success.setText(success);
        View btnCancel = findViewById(R.id.btn_cancel);
        if (btnCancel != null)
            btnCancel.setOnClickListener(this);
        View btnRestart = findViewById(R.id.btn_restart);
        if (btnRestart != null)
            btnRestart.setOnClickListener(this);
    }

    /**
     * Copies builder values once, at construction, so builder edits made after show are not seen.
     */
    private void readValueFromBuilder(Builder builder) {
        this.success = builder.success_text1;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    @Override
    public void onClick(View v) {
        // Both branches dismiss first and then call the callback only when it is non-null. A press
        // with no callback just closes the dialog.
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_restart:
                this.dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
        }

    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the builder's size replaces the one the theme and layout gave
        // the window.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = height;
        params.width = width;
        this.getWindow().setAttributes(params);
    }

    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }

    /**
     * Collects settings until show. The dialog reads its context, success_text1, size and both
     * callbacks.
     */
    public static class Builder {

        private CharSequence error;
        private CharSequence error1;
        private Context context;

        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        /**
         * -1 means no theme was given, and show then falls back to common_dialog_style.
         */
        private int themeResId = -1;

        private boolean hideSubTitle = false;
        private boolean showBoldText = true;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        private CharSequence success_text1;

        public CharSequence getSuccess_text1() {
            return success_text1;
        }

        public Builder setSuccess_text1(CharSequence success_text1) {
            this.success_text1 = success_text1;
            return this;
        }

        private CharSequence success_text2;

        public CharSequence getSuccess_text2() {
            return success_text2;
        }

        public Builder setSuccess_text2(CharSequence success_text2) {
            this.success_text2 = success_text2;
            return this;
        }

        public CharSequence getError1() {
            return error1;
        }

        public Builder setError1(CharSequence error1) {
            this.error1 = error1;
            return this;
        }

        public CharSequence getError() {
            return error;
        }

        public Builder setError(CharSequence error) {
            this.error = error;
            return this;
        }

        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * The resource is resolved immediately, so the context passed to the builder must be
         * non-null.
         */
        public Builder setConfirmPrompt(int confirmPrompt) {
            this.confirmPrompt = context.getString(confirmPrompt);
            return this;
        }

        public Builder setConfirmPrompt(CharSequence confirmPrompt) {
            this.confirmPrompt = confirmPrompt;
            return this;
        }

        public Builder setCancelPrompt(int cancelPrompt) {
            this.cancelPrompt = context.getString(cancelPrompt);
            return this;
        }

        public Builder setCancelPrompt(CharSequence cancelPrompt) {
            this.cancelPrompt = cancelPrompt;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public void show() {
            // Any non-positive id, including the -1 default, goes to the two-argument constructor
            // and its fixed style.
            if (themeResId > 0) {
                new DialogContactSuccess(context, themeResId, this).show();
            } else {
                new DialogContactSuccess(context, this).show();
            }
        }

    }


}
