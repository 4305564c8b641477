/*
 * Shows the details of one ShareLink in a dialog whose size and callbacks come from a Builder. The
 * Builder collects the context, width, height, link and callbacks, and its show() constructs the
 * dialog. The dialog's constructor copies those values; onCreate then inflates the layout, and
 * initView fills the text fields from the link. Tapping the confirm button dismisses the dialog
 * and then runs the confirm callback when one is set.
 */
package cn.fentelin.ufile.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ShareLink;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogShareDetails extends Dialog implements View.OnClickListener {
    private boolean hideSubtitle = false;
    private CharSequence error1;
    private CharSequence link_title;
    private boolean showBoldText = true;
    private Context context;
    private int width;
    private int height;
    private ShareLink shareLink;
    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private RecyclerView recyclerView;
    private TextView dialog_share_name;
    private TextView dialog_share_catogare;
    private TextView dialog_share_days;
    private TextView dialog_share_sender;
    private TextView dialog_share_message;
    private TextView dialog_share_time;
    private Button dialog_share_sure;

    public DialogShareDetails(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        // Copies the builder's values at construction, so later changes to the builder do not
        // reach this dialog.
        readValueFromBuilder(builder);
    }

    public DialogShareDetails(Context context, int style, Builder builder) {
        super(context, style);
        readValueFromBuilder(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_details);
        initView();
    }

    private void initView() {
        dialog_share_name = (TextView) findViewById(R.id.dialog_share_name);
        dialog_share_catogare = (TextView) findViewById(R.id.dialog_share_catogare);
        dialog_share_days = (TextView) findViewById(R.id.dialog_share_days);
        dialog_share_sender = (TextView) findViewById(R.id.dialog_share_sender);
        dialog_share_message = (TextView) findViewById(R.id.dialog_share_message);
        dialog_share_time = (TextView) findViewById(R.id.dialog_share_time);
        dialog_share_sure = (Button) findViewById(R.id.dialog_share_sure);
        dialog_share_sure.setOnClickListener(this);
        // With no ShareLink, every field keeps its layout text and only the confirm button is
        // wired.
        if (shareLink != null) {
            dialog_share_name.setText(shareLink.getAbsfile_name());
            // A link type of 1 gets the download label; every other value, including unknown ones,
            // gets the upload label.
            if (shareLink.getLink_type() == 1) {
                dialog_share_catogare.setText("下载");
            } else {
                dialog_share_catogare.setText("上传");
            }
            // An empty time leaves the days field untouched; otherwise the value gets a day-unit
            // suffix, so 7 shows as 7天. getTime() must not be null here.
            if (!shareLink.getTime().equals("")) {
                dialog_share_days.setText(shareLink.getTime() + "天");
            }
            dialog_share_sender.setText(shareLink.getSender());
            dialog_share_message.setText(shareLink.getMessage());
            // create_time is parsed as a decimal string of epoch milliseconds, which is what Date
            // expects. A non-numeric value makes Long.valueOf throw NumberFormatException, which
            // aborts onCreate. SimpleDateFormat formats in the device's default time zone and
            // locale.
            long time = Long.valueOf(shareLink.getCreate_time());
            String sd1 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(time));
            dialog_share_time.setText(sd1);
        }
    }

    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.shareLink = builder.shareLink;
    }

    @SuppressLint ("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_share_sure:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
        }
    }

    @Override
    public void show() {
        // The size is applied after super.show(), once the window has been set up and its
        // attributes can be changed.
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        lp.width = width;
        getWindow().setAttributes(lp);
    }

    public static class Builder {

        private Context context;
        /**
         * Both default to WRAP_CONTENT, so an unset dimension lets the dialog size itself to its
         * content.
         */
        private int width = WindowManager.LayoutParams.WRAP_CONTENT, height = WindowManager.LayoutParams.WRAP_CONTENT;
        private ShareLink shareLink;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        /**
         * -1 marks that no theme was given.
         */
        private int themeResId = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public ShareLink getShareLink() {
            return shareLink;
        }

        public Builder setShareLink(ShareLink shareLink) {
            this.shareLink = shareLink;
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

        public void show() {
            // Only a positive theme id is passed on; zero or the -1 default falls back to the
            // constructor with the customizedDialog style. Each call builds and shows a new
            // dialog.
            if (themeResId > 0) {
                new DialogShareDetails(context, themeResId, this).show();
            } else {
                new DialogShareDetails(context, this).show();
            }
        }
    }

    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }
}
