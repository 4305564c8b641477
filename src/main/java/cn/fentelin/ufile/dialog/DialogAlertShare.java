/*
 * A confirmation dialog with a title, an optional subtitle and two plain Buttons, inflated from
 * dialog_alert_share. It follows the same flow as DialogAlert. The nested Builder gathers text,
 * size and callbacks, and Builder.show constructs the dialog, which copies those settings in
 * readValueFromBuilder. onCreate then fills the views in initView, and show sizes the window.
 * Clicking either button closes the dialog and then calls the matching callback if one was given.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;

/**
 * 提交alert弹窗
 */
public class DialogAlertShare extends Dialog implements View.OnClickListener {

    private Button btn_cancel;

    private Button btn_confirm;

    private Context context;

    private CharSequence title;
    private CharSequence subtitle;
    /**
     * When true, the subtitle view is set to GONE and leaves no gap.
     */
    private boolean hideSubTitle = false;
    private boolean showBoldText = true;

    /**
     * The window size applied in show, in pixels or as a LayoutParams constant; the Builder
     * defaults both to WRAP_CONTENT.
     */
    private int height;
    private int width;

    /**
     * When null, the button labels from dialog_alert_share stay unchanged.
     */
    private CharSequence confirmPrompt;
    private CharSequence cancelPrompt;

    private TextView tv_title;
    private TextView tv_subtitle;

    private ConfirmCallback confirmCallback;

    private DialogAlertShare.CancelCallback cancelCallback;
    /**
     * The default constructor, with theme R.style.customizedDialog.
     */
    private DialogAlertShare(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        readValueFromBuilder(builder);
    }

    /**
     * Reached only when the Builder holds a theme ID greater than 0.
     */
    private DialogAlertShare(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    /**
     * A one-time copy of the Builder's state; edits to the Builder after construction are not seen
     * here.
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
        // This has to follow requestWindowFeature, because Android throws if a window feature is
        // requested after content is set.
        setContentView(R.layout.dialog_alert_share);
        initView();
    }

    /**
     * Text is replaced only when the value is non-null. The typeface and subtitle visibility are
     * always set, one way or the other.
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

        // The cast requires the layout to define these IDs as Button views.
        btn_cancel= (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm=(Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        if (cancelPrompt != null) {
            btn_cancel.setText(cancelPrompt);
        }
        if (confirmPrompt != null) {
            btn_confirm.setText(confirmPrompt);
        }
    }

    /**
     * Dismissing before the callback means any dialog or screen the callback opens appears after
     * this one has closed.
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
            // Any other clicked view is ignored.
            default:
                break;
        }

    }

    /**
     * LayoutParams are updated after super.show, which creates the content on the first show. For
     * example, setHeight(400) produces a window 400 pixels tall.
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
     * The setters chain by returning this. show builds and displays a fresh dialog on every call.
     */
    public static class Builder {
        private Context context;
        /**
         * -1 marks "no theme", so show picks the constructor with the default theme.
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
         * The string resource is looked up immediately with context.getString.
         */
        public Builder setTitle(int id) {
            this.title = context.getString(id);
            return this;
        }

        /**
         * This flag is shared with showSubTitle, so the last call wins.
         */
        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        /**
         * Sets the text and also clears any earlier hideSubTitle call.
         */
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
         * The theme constructor is chosen only for a theme ID above 0. An ID of 0 or -1 uses
         * R.style.customizedDialog.
         */
        public void show() {
            if (themeResId > 0) {
                DialogAlertShare dialogAlertShare = new DialogAlertShare(context, themeResId, this);
                dialogAlertShare.show();
            } else {
                DialogAlertShare dialogAlertShare = new DialogAlertShare(context, this);
                dialogAlertShare.show();
            }
        }

    }
}
