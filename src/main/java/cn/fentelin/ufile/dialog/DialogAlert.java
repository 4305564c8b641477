/*
 * A two-button confirmation dialog that is set up through its nested Builder. The caller sets
 * title, subtitle, size, button text and callbacks on the Builder, then calls Builder.show. That
 * builds the dialog, copies every setting once in readValueFromBuilder, and shows it. On first
 * show, onCreate inflates dialog_alert and initView applies the title, subtitle, bold style and
 * button text. show then resizes the window to the stored width and height. Either button
 * dismisses the dialog before its callback runs.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.widgets.controls.TextButton;

/**
 * 提交alert弹窗
 */
public class DialogAlert extends Dialog implements View.OnClickListener {

    private TextButton btn_cancel;

    private TextButton btn_confirm;

    private Context context;

    private CharSequence title;
    private CharSequence subtitle;
    /**
     * When true, initView hides the subtitle with GONE, so it takes no space in the layout.
     */
    private boolean hideSubTitle = false;
    private boolean showBoldText = true;

    /**
     * The window size in pixels, or a LayoutParams constant such as WRAP_CONTENT, which is the
     * Builder's default. It is applied in show.
     */
    private int height;
    private int width;

    /**
     * When null, the buttons keep the text defined in the layout.
     */
    private CharSequence confirmPrompt;
    private CharSequence cancelPrompt;

    private TextView tv_title;
    private TextView tv_subtitle;

    private ConfirmCallback confirmCallback;

    private CancelCallback cancelCallback;
    /**
     * Used when the Builder has no positive theme ID; the dialog then uses
     * R.style.customizedDialog.
     */
    private DialogAlert(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        readValueFromBuilder(builder);
    }

    private DialogAlert(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    /**
     * Values are copied once at construction, so changing the Builder afterwards does not affect a
     * dialog that already exists.
     */
    private void readValueFromBuilder(Builder builder){
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.height = builder.height;
        this.width = builder.width;
        this.confirmPrompt = builder.confirmPrompt;
        this.cancelPrompt = builder.cancelPrompt;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉Dialog的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before this call, because Android refuses feature
        // requests once content has been added.
        setContentView(R.layout.dialog_alert);
        initView();
    }

    /**
     * A null title or subtitle keeps the layout's text. Bold style and subtitle visibility are set
     * explicitly in both branches, so the layout defaults never decide them.
     */
    private void initView() {
        tv_title = (TextView)findViewById(R.id.tv_title);
        if (title != null) {
            tv_title.setText(title);
        }
        if (showBoldText) {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        tv_subtitle = (TextView)findViewById(R.id.tv_subtitle_switch);
        if (subtitle != null) {
            tv_subtitle.setText(subtitle);
        }
        if (hideSubTitle) {
            tv_subtitle.setVisibility(View.GONE);
        } else {
            tv_subtitle.setVisibility(View.VISIBLE);
        }

        btn_cancel= (TextButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm=(TextButton)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        if (cancelPrompt != null) {
            btn_cancel.setText(cancelPrompt);
        }
        if (confirmPrompt != null) {
            btn_confirm.setText(confirmPrompt);
        }
    }

    /**
     * The dialog is dismissed first, so it is already closed when the callback runs. A missing
     * callback just closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_confirm:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }

    }

    /**
     * The size is applied after super.show, which runs onCreate on the first show. For example,
     * setWidth(600) gives a window 600 pixels wide, and the default WRAP_CONTENT fits the window
     * to its content.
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
     * Each setter returns the Builder so calls can be chained. Every call to show creates a new
     * dialog.
     */
    public static class Builder {
        private Context context;
        /**
         * -1 means no theme was given, so show uses the constructor with the default theme.
         */
        private int themeResId = -1;
        private CharSequence title;
        private CharSequence subtitle;
        private boolean hideSubTitle = false;
        private boolean showBoldText = true;
        private int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        private int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        public Builder(Context c) {
            this.context = c;
        }

        public Builder(Context c, int themeResId) {
            this.context = c;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The resource ID is resolved to text right away through context.getString.
         */
        public Builder setTitle(int id) {
            this.title = context.getString(id);
            return this;
        }

        /**
         * hideSubTitle and showSubTitle both write the same flag, so whichever is called last
         * decides.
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
            this.hideSubTitle = false;
            return this;
        }

        public Builder showSubTitle(int id) {
            this.subtitle = context.getString(id);
            this.hideSubTitle = false;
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
         * Only a theme ID greater than 0 selects the theme constructor. For example, new
         * Builder(c, 0) falls back to R.style.customizedDialog.
         */
        public void show() {
            if (themeResId > 0) {
                DialogAlert dialogAlert = new DialogAlert(context, themeResId, this);
                dialogAlert.show();
            } else {
                DialogAlert dialogAlert = new DialogAlert(context, this);
                dialogAlert.show();
            }
        }

    }
}
