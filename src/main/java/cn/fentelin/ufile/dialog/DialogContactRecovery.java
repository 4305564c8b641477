/*
 * Lets the user choose how contacts are restored from a backup, then runs the restore on a worker
 * thread. The merge row and the local row swap the selection icons, swap the preview image and set
 * recoveryType. The recovery button closes this dialog and opens a DialogAlert whose confirm
 * callback, built by createConfirm, starts a thread. That thread calls
 * ContactBackupHelper.Backop_local with the stored VCard map and the current recoveryType. The
 * thread sends the returned int to mHandler, which dismisses the loading dialog and logs the
 * result. The helper must be given to the Builder before the confirm is tapped.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;

import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

public class DialogContactRecovery extends Dialog implements View.OnClickListener {

    private CharSequence contact_backup;
    private CharSequence contact_local;

    /**
     * Supplied by the builder and used only on the worker thread started from the confirm
     * callback.
     */
    private ContactBackupHelper backupHelper;
    /**
     * Contacts keyed by string, passed unchanged to Backop_local.
     */
    private Map<String, VCard> VCard;

    private Context context;
    private Button btn_confirm, btn_cancal;
    private int width;
    private int height;
    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private boolean hideSubtitle = false;
    private boolean showBoldText = true;
    private TextView tv_contact_backup;
    private TextView tv_contact_local;
    private ImageView dialog_contact_img;
    private RelativeLayout backup_contact_view_local;
    private RelativeLayout backup_contact_view_merge;
    private ImageView dialog_contact_cover;
    private ImageView dialog_contact_intelligence;
    private TextView dialog_contact_recovery;
    /**
     * Starts true on every new instance, as recoveryType starts at 0.
     */
    private boolean check_intelligence = true;
    /**
     * 0 is set by the merge row and 1 by the local row. The worker thread reads it when the backup
     * call starts.
     */
    public int recoveryType = 0;
    /**
     * Created in initView. mHandler calls its dismissLoadingDialog when a restore result arrives.
     */
    private CommonDialog commonDialog;

    /**
     * Builder.show uses this constructor when its theme id is positive. The builder is read before
     * onCreate, so initView can use the context and texts.
     */
    public DialogContactRecovery(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        this.readValueFromBuilder(builder);
    }

    public DialogContactRecovery(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        this.readValueFromBuilder(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, because Android rejects window features once content
        // exists.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_contact_recovery);
        initView();
    }

    private void initView() {
        // Built here, before any listener is attached, so it exists by the time a result can reach
        // mHandler.
        commonDialog = new CommonDialog(context);
        tv_contact_backup = findViewById(R.id.dialog_contact_backup);
        if (contact_backup != null)
            tv_contact_backup.setText(contact_backup);
        tv_contact_local = findViewById(R.id.dialog_contact_local);
        if (contact_local != null)
            tv_contact_local.setText(contact_local);
        dialog_contact_cover = findViewById(R.id.dialog_contact_cover);
        dialog_contact_intelligence = findViewById(R.id.dialog_contact_intelligence);
        dialog_contact_recovery = findViewById(R.id.dialog_contact_recovery);
        backup_contact_view_local = findViewById(R.id.backup_contact_view_local);
        backup_contact_view_merge = findViewById(R.id.backup_contact_view_merge);
        dialog_contact_img = findViewById(R.id.dialog_contact_img);

        // Only the two option rows and the recovery text get listeners. The icon views merely
        // change image in response.
        backup_contact_view_local.setOnClickListener(this);
        backup_contact_view_merge.setOnClickListener(this);
        dialog_contact_recovery.setOnClickListener(this);
    }

    /**
     * Copies builder values once, so later builder changes do not affect a dialog that is already
     * shown.
     */
    private void readValueFromBuilder(Builder builder) {
        this.contact_backup = builder.contact_backup;
        this.contact_local = builder.contact_local;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.backupHelper = builder.backupHelper;
        this.VCard = builder.VCard;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_contact_view_local:
                // Marks the local row as selected: its icon shows selected, the merge icon shows
                // unselected, the preview switches to the cover image, and recoveryType becomes 1.
                dialog_contact_cover.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_selected_icon));
                dialog_contact_intelligence.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_unselected_icon));
                check_intelligence = false;
                dialog_contact_img.setImageDrawable(context.getResources().getDrawable(R.drawable.ufile_list_cover));
                recoveryType = 1;
                break;
            case R.id.backup_contact_view_merge:
                // Mirrors the local branch for the merge row and puts recoveryType back to 0, the
                // value every new instance starts with.
                dialog_contact_intelligence.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_selected_icon));
                dialog_contact_cover.setImageDrawable(context.getResources().getDrawable(R.drawable.backup_unselected_icon));
                check_intelligence = true;
                dialog_contact_img.setImageDrawable(context.getResources().getDrawable(R.drawable.ufile_list_merge));
                recoveryType = 0;
                break;
            case R.id.dialog_contact_recovery:
                // createConfirm has to run before the alert builder reads this.confirm. Otherwise
                // the first click would pass a null callback.
                this.dismiss();
                createConfirm();
                // Asks for confirmation with a notice that contacts are first backed up to the
                // server and can be retrieved from the current point in time. Continuing depends
                // on the alert calling the callback that createConfirm just built.
                new DialogAlert.Builder(context)
                        .setTitle("恢复提示")
                        .showSubTitle("通讯录恢复前将会自动备份一份到服务器，如恢复遇到问题，可选择当前时间点记录找回")
                        .showBoldText(false)
                        .setConfirmCallback(this.confirm)
                        .show();
                break;
        }
    }

    /**
     * Replaced on every recovery click, so it always holds the callback built for the latest
     * alert.
     */
    private DialogAlert.ConfirmCallback confirm;

    /**
     * Builds a fresh callback on each recovery click. Its confirm dismisses this dialog and runs
     * the restore off the main thread, so the UI is not blocked while it runs.
     */
    private void createConfirm() {
        confirm = new DialogAlert.ConfirmCallback() {

            @Override
            public void confirm() {
                DialogContactRecovery.this.dismiss();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // recoveryType is read when the thread reaches this call. For example, if
                        // the local row was tapped last, 1 is passed. The int that comes back is
                        // sent as the message code.
                        int result = backupHelper.Backop_local(1, VCard, recoveryType);
                        mHandler.sendEmptyMessage(result);
                    }
                }).start();
            }
        };
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the dialog, normally
     * the main thread, so handleMessage runs there. Every result first dismisses the loading
     * dialog. The codes -1 and 1 are then logged, and any other code only dismisses.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            commonDialog.dismissLoadingDialog();
            switch (msg.what) {
                case -1:
                    Log.e("TAG", "handleMessage: -1");
                    break;
                case 1:
                    Log.e("TAG", "handleMessage: 1");
                    break;
            }
        }
    };

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the builder's width and height override the size given by the
        // theme and layout.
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
     * Holds settings until show. The dialog copies the contact texts, size, callbacks, backup
     * helper and VCard map.
     */
    public static class Builder {

        private CharSequence contact_backup;
        private CharSequence contact_local;
        private ContactBackupHelper backupHelper;
        private Map<String, VCard> VCard;
        private Context context;
        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        /**
         * -1 means no theme was given, and show then uses common_dialog_style.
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

        public Map<String, VCard> getVCard() {
            return VCard;
        }

        public Builder setVCard(Map<String, VCard> vCard) {
            this.VCard = vCard;
            return this;
        }

        public ContactBackupHelper getBackupHelper() {
            return backupHelper;
        }

        public Builder setBackupHelper(ContactBackupHelper backupHelper) {
            this.backupHelper = backupHelper;
            return this;
        }

        public CharSequence getContact_backup() {
            return contact_backup;
        }

        public Builder setContact_backup(CharSequence contact_backup) {
            this.contact_backup = contact_backup;
            return this;
        }

        public CharSequence getContact_local() {
            return contact_local;
        }

        public Builder setContact_local(CharSequence contact_local) {
            this.contact_local = contact_local;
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
         * Resolves the resource immediately through the context, so the builder must have a
         * non-null context.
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
            // Any id that is not positive, including the -1 default, takes the constructor with
            // the fixed style.
            if (themeResId > 0) {
                new DialogContactRecovery(context, themeResId, this).show();
            } else {
                new DialogContactRecovery(context, this).show();
            }
        }

    }


}
