/*
 * An error dialog, inflated from dialog_contact_error, that shows one error text with a cancel
 * button and a restart button. The nested Builder collects the text, window size and callbacks.
 * Builder.show constructs the dialog, and readValueFromBuilder copies the error text, context,
 * size and both callbacks into it. onCreate fills the view and wires the buttons, and show then
 * applies the size. Restart runs confirmCallback and cancel runs cancelCallback, each after the
 * dialog is dismissed.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.fentelin.ufile.R;

public class DialogContactError extends Dialog implements View.OnClickListener {

    private Button btn_cancal;
    private Button btn_confirm;

    private ConfirmCallback confirmCallback;

    private CancelCallback cancelCallback;

    private CharSequence error;
    private CharSequence error1;
    private TextView tv_error;
    private TextView tv_error1;

    private Context context;
    private boolean hideSubtitle = false;
    private boolean showBoldText = true;
    /**
     * The window size set in show; the Builder defaults both to WRAP_CONTENT.
     */
    private int width;
    private int height;

    /**
     * Falls back to the theme R.style.common_dialog_style.
     */
    public DialogContactError(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        readValueFromBuilder(builder);
    }

    public DialogContactError(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects feature requests once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact_error);
        initView();
    }

    private void initView() {

        tv_error = (TextView) findViewById(R.id.dialog_contact_error);
        View btnCancel = findViewById(R.id.btn_cancel);
        // findViewById returns null if the layout lacks the ID, and the null check then skips the
        // listener instead of failing.
        if (btnCancel != null)
            btnCancel.setOnClickListener(this);
        View btnRestart = findViewById(R.id.btn_restart);
        if (btnRestart != null)
            btnRestart.setOnClickListener(this);
        // When null, the error view keeps the text from the layout.
        if (error != null) {
            tv_error.setText(error);
        }
    }

    /**
     * A single copy at construction time; later Builder edits do not reach this dialog.
     */
    private void readValueFromBuilder(Builder builder) {

        this.error = builder.error;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    /**
     * The dialog is dismissed before either callback runs. A missing callback just closes it, and
     * other views fall through the switch with no effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_restart:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
        }
    }

    /**
     * Applied after super.show, which builds the content on the first show. For example,
     * setWidth(500) gives a window 500 pixels wide.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        lp.width = width;
        getWindow().setAttributes(lp);
    }

    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }

    /**
     * Setters return the Builder for chaining, and each show call creates a new dialog.
     */
    public static class Builder {
        private CharSequence error;
        private CharSequence error1;

        private Context context;
        /**
         * -1 means no theme was set, so show uses the constructor with common_dialog_style.
         */
        private int themeResId = -1;
        private boolean hideSubTitle = false;
        private boolean showBoldText = true;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        public Builder(Context c) {
            this.context = c;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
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

        /**
         * This text goes into the dialog_contact_error TextView when the dialog is created.
         */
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

        public Builder setConfirmPrompt(int id) {
            this.confirmPrompt = context.getString(id);
            return this;
        }

        public Builder setConfirmPrompt(CharSequence confirmPrompt) {
            this.confirmPrompt = confirmPrompt;
            return this;
        }

        public Builder setCancelPrompt(int id) {
            this.cancelPrompt = context.getString(id);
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

        /**
         * Only a theme ID greater than 0 selects the theme constructor; for example, 0 falls back
         * to common_dialog_style.
         */
        public void show() {
            if (themeResId > 0) {
                DialogContactError dialogContactError = new DialogContactError(context, themeResId, this);
                dialogContactError.show();
            } else {
                DialogContactError dialogContactError = new DialogContactError(context, this);
                dialogContactError.show();
            }

        }
    }
}
