/*
 * Shows a dialog with a title, an optional subtitle, one text field and cancel/confirm buttons,
 * configured only through the nested Builder. The Builder collects the texts, hint, selection
 * length, focus choice, window size and two callbacks. Its show() builds the dialog, whose private
 * constructors copy those values into fields. onCreate inflates the layout and initView pushes the
 * copied values into the views, then show() resizes the window after the base show has run. A
 * button press dismisses the dialog and then either reports the cancel or hands the field's text
 * to the confirm callback.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.widgets.controls.TextButton;

public class DialogEditText extends Dialog implements View.OnClickListener {
    private Context context;

    private TextView tv_title;
    private TextView tv_subtitle;

    private LinearLayout layout_dialog;

    private EditText edt_content;

    private TextButton btn_cancel;

    private TextButton btn_confirm;

    private CharSequence title;

    private CharSequence subtitle;

    private boolean hideSubTitle = false;
    private boolean showBoldText = true;

    private CharSequence contentTxt;

    /**
     * Number of leading characters of the content to select; -1, or any value of zero or less,
     * leaves no selection.
     */
    private int selectTextWidth = -1;

    private CharSequence hinttxt;

    /**
     * True moves the initial focus to the text field; false gives it to the outer layout instead.
     */
    private boolean requestFocus = false;

    private ConfirmCallback confirmCallback;

    private CancelCallback cancelCallback;

    /**
     * Window height and width in pixels or a LayoutParams constant; the Builder defaults both to
     * WRAP_CONTENT.
     */
    private int height;

    private int width;

    /**
     * Chosen by Builder.show() only when the builder's theme id is greater than zero.
     */
    private DialogEditText(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    private DialogEditText(Context context, Builder builder) {
        super(context);
        readValueFromBuilder(builder);
    }

    /**
     * Copies every builder setting except themeResId, which only decides the constructor. This
     * must happen before onCreate, because initView and show() read these fields rather than the
     * builder.
     */
    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.contentTxt = builder.contentTxt;
        this.selectTextWidth = builder.selectTextWidth;
        this.hinttxt = builder.hinttxt;
        this.requestFocus = builder.requestFocus;
        this.height = builder.height;
        this.width = builder.width;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; the framework rejects
        // the request after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edittext);
        initView();
    }

    @Override
    public void onAttachedToWindow() {
    }

    private void initView() {
        layout_dialog = findViewById(R.id.layout_dialog);
        tv_title = findViewById(R.id.tv_title);
        // A null title keeps whatever text the layout defines.
        if (title != null) {
            tv_title.setText(title);
        }
        if (showBoldText)
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        else
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        tv_subtitle = (TextView) findViewById(R.id.tv_subtitle_switch);
        if (subtitle != null) {
            tv_subtitle.setText(subtitle);
        }
        // GONE rather than INVISIBLE, so the hidden subtitle takes no space; its text is still set
        // above if one was given.
        if (hideSubTitle) {
            tv_subtitle.setVisibility(View.GONE);
        }
        edt_content = (EditText) findViewById(R.id.edt_text);
        // A null contentTxt leaves the field empty.
        edt_content.setText(contentTxt);
        // For example, content "report.txt" with width 6 selects "report". The width must not
        // exceed the content length, or setSelection throws an IndexOutOfBoundsException.
        if (selectTextWidth > 0) {
            edt_content.setSelection(0, selectTextWidth);
        }
        if (hinttxt != null) {
            edt_content.setHint(hinttxt);
        }
        if (requestFocus) {
            edt_content.setFocusable(true);
            edt_content.setFocusableInTouchMode(true);
            edt_content.requestFocus();
        } else {
            layout_dialog.setFocusable(true);
            layout_dialog.setFocusableInTouchMode(true);
            layout_dialog.requestFocus();
        }
        btn_cancel = (TextButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm = (TextButton) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In both cases the dialog is dismissed before the callback runs. Confirm passes the
        // field's current editable text, which is still readable after dismissal.
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                if (cancelCallback != null)
                    cancelCallback.cancel();
                break;
            case R.id.btn_confirm:
                dismiss();
                if (confirmCallback != null)
                    confirmCallback.confirm(edt_content.getText());
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Applied after super.show(), because the first show runs onCreate and the window must
        // exist before its size attributes are changed.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = height;
        layoutParams.width = width;
        getWindow().setAttributes(layoutParams);
    }

    public interface ConfirmCallback {
        void confirm(CharSequence value);
    }

    public interface CancelCallback {
        void cancel();
    }

    /**
     * Only the context is required, and no value is validated here. Resource-id setters resolve
     * their strings at once through the context, so that context must be able to load them.
     */
    public static class Builder {

        private Context context;

        /**
         * -1 means no explicit theme; any value of zero or less falls back to the default dialog
         * theme.
         */
        private int themeResId = -1;

        private CharSequence title;

        private CharSequence subtitle;

        private boolean hideSubTitle = false;

        private boolean showBoldText = true;

        private CharSequence contentTxt;

        private int selectTextWidth = -1;

        private CharSequence hinttxt;

        private boolean requestFocus = false;

        private int width = WindowManager.LayoutParams.WRAP_CONTENT;

        private int height = WindowManager.LayoutParams.WRAP_CONTENT;

        private ConfirmCallback confirmCallback;

        private CancelCallback cancelCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getString(titleId);
            return this;
        }

        /**
         * One-way switch: once called, the subtitle stays hidden even if showSubTitle also sets
         * text.
         */
        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        public Builder showSubTitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder showSubTitle(int subTitleId) {
            this.subtitle = context.getString(subTitleId);
            return this;
        }

        public Builder setContentText(CharSequence contentTxt) {
            this.contentTxt = contentTxt;
            return this;
        }

        public Builder setContentText(int contentTxtRes) {
            this.contentTxt = context.getString(contentTxtRes);
            return this;
        }

        public Builder setSelectTextWidth(int selectTextWidth) {
            this.selectTextWidth = selectTextWidth;
            return this;
        }

        public Builder setHint(CharSequence hint) {
            this.hinttxt = hint;
            return this;
        }

        public Builder setHintRes(int hintRes) {
            this.hinttxt = context.getString(hintRes);
            return this;
        }

        public Builder setRequestFocus() {
            this.requestFocus = true;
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

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Each call builds and shows a new dialog and returns nothing, so the caller gets no
         * handle to dismiss it; it closes only through its own buttons.
         */
        public void show() {
            if (themeResId > 0) {
                DialogEditText dialogEditText = new DialogEditText(context, themeResId, this);
                dialogEditText.show();
            } else {
                DialogEditText dialogEditText = new DialogEditText(context, this);
                dialogEditText.show();
            }
        }
    }
}
