/*
 * Lists contact backup files (.vcf) from the shared backup helper and lets the user delete one or
 * restore contacts from it in one of two ways. getSyncData runs on a worker thread: it syncs the
 * helper, gathers the files, the parsed vCard map and the local contact count, then posts
 * WHAT_MESSAGE so mHandler can fill the adapter on the main thread. The helper's callback turns
 * progress events into handler messages. When a restore finishes (WHAT_END) the list is reloaded,
 * and that reload chains to WHAT_GET_DATA to show a success dialog once. Worker threads and the
 * main thread share vCard, absFiles1, contact_local, localContactInfos_old and the two restore
 * flags.
 */
package cn.fentelin.ufile.backup.client;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.adapter.RecordsContactsAdapter;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.dialog.DialogContactProgress;
import cn.fentelin.ufile.dialog.DialogContactRecovery;
import cn.fentelin.ufile.dialog.DialogContactSuccess;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

public class ActivityContactsBackupRecords extends BaseActivity {
    private static final String TAG = "ActivityContacts";
    public static final String TAG_ALIAS = "alias";
    public static final String TAG_ID = "id";
    /**
     * Copied in onCreate from ActivityContactsBackup's static field; when it is null, initCallBack
     * and getSyncData return early and no list is loaded.
     */
    private ContactBackupHelper backupHelper;
    private RecyclerView backup_records_recycle;
    private CommonDialog commonDialog;
    private RecordsContactsAdapter adapter;
    /**
     * Holds the list delivered by the last WHAT_MESSAGE and stays null until then; click positions
     * and delete positions index into it.
     */
    private List<AbsFile> absFiles1;
    private SwipeRefreshLayout backup_records_sw;
    /**
     * Message codes for mHandler. The hex codes are 106 to 109, so none of them clash with the
     * decimal ones.
     */
    private final int WHAT_UPDATE_ITEM = 100;
    private final int WHAT_GET_DATA = 101;
    private final int WHAT_END = 102;
    private final int WHAT_ERROR_SERVER = 103;
    private final int WHAT_ERROR_LOCAL = 105;
    private final int WHAT_ERROR = 104;
    private final int WHAT_PUSH = 0x6A;
    private final int WHAT_DELETE = 0x6B;
    private final int WHAT_START = 0x6C;
    private final int WHAT_OLD = 0x6D;
    private final int WHAT_MESSAGE = 110;
    private PopWindowConfirmPrompt popWindowDelete;
    private ContactBackupHelper.ContactBackupCallBack callBack;
    /**
     * Local contact count from the last load, taken from the bundle key "local" and passed to the
     * recovery dialog.
     */
    private int contact_local = 0;
    private int contact_backup = 0;
    private long lastUpdate;
    /**
     * Maps a backup file name to that file's parsed vCards. getSyncData builds a complete new map
     * and then assigns it, and volatile makes the new reference visible to the main thread.
     */
    private volatile Map<String, Map<String, VCard>> vCard;

    /**
     * Returns silently when no vCards are stored for the chosen file name. Otherwise the dialog
     * shows the backup count (the map size) next to the local count. The empty confirm means the
     * reload after a restore is driven by the helper's onFinal callback, not by this dialog.
     */
    private void showDialogRecovery(final AbsFile file, int contact_local, Map<String, VCard> vCard) {
        if (vCard == null) {
            return;
        }
        new DialogContactRecovery.Builder(this).setContact_backup(vCard.size() + "").setContact_local(contact_local + "").setBackupHelper(backupHelper).setVCard(vCard)
                .setConfirmCallback(new DialogContactRecovery.ConfirmCallback() {
                    @Override
                    public void confirm() {

                    }
                }).show();
    }
    /**
     * Set by the click handler before each restore; WHAT_GET_DATA reads it to pick the success
     * dialog, a simple one when true and a before/after summary when false.
     */
    private boolean recovery_type_two = true;
    /**
     * Starts this restore at once with no confirmation: it shows a loading dialog and runs
     * Backop_localtwo on a new thread, off the main thread. The dialog is later replaced by
     * WHAT_START or dismissed by the next WHAT_MESSAGE.
     */
    private void showDialogTwo(final AbsFile file, final Map<String, VCard> vCard){
        if (vCard == null) {
            return;
        }

        commonDialog.showLoadingDialog(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                backupHelper.Backop_localtwo(vCard);
            }
        }).start();
    }
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_records);
        backup_records_recycle = findViewById(R.id.backup_records_recycle);
        isFirst = true;
        backupHelper = ActivityContactsBackup.backupHelper;
        // Registers this activity's callback on the shared helper so its events reach mHandler; it
        // must run after backupHelper is assigned above.
        initCallBack();
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);
        // Also creates commonDialog and the swipe listener, so it has to run before Onrefresh,
        // which shows the loading dialog.
        initActionBar();
        initrecycle();
        Onrefresh();
    }

    private void initrecycle() {
        // Starts empty; the real file list and vCard map arrive later through WHAT_MESSAGE.
        adapter = new RecordsContactsAdapter(new ArrayList<AbsFile>(), this, backupHelper);
        backup_records_recycle.setLayoutManager(new LinearLayoutManager(this));
        backup_records_recycle.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecordsContactsAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int positon) {
                // Dispatches on the id of the tapped child view. The file comes from absFiles1,
                // and the vCard key comes from the adapter's list at the same position, which was
                // set from absFiles1.
                switch (view.getId()) {
                    case R.id.adapter_contacts_records_delete:
                        showPopWindowDelete(absFiles1.get(positon), positon);
                        break;
                    case R.id.adapter_contacts_records_recovery:
                        recovery_type_two = false;
                        // A file name with no entry in vCard yields null, and showDialogRecovery
                        // then does nothing.
                        showDialogRecovery(absFiles1.get(positon), contact_local,vCard.get(adapter.getmList().get(positon).getFileName()));
                        break;
                    case R.id.adapter_contacts_records_two:
                        recovery_type_two = true;
                        showDialogTwo(absFiles1.get(positon), vCard.get(adapter.getmList().get(positon).getFileName()));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initCallBack() {
        // Each event only posts a message to mHandler, so every UI change happens on the main
        // thread no matter which thread the helper calls from.
        callBack = new ContactBackupHelper.ContactBackupCallBack() {
            @Override
            public void setOld(Map<String, LocalContactInfo> localContactInfos_old) {
                // Carries the local contacts as they were before the restore; WHAT_OLD stores them
                // for the before/after summary.
                Message msg = mHandler.obtainMessage();
                msg.obj = localContactInfos_old;
                msg.what = WHAT_OLD;
                msg.sendToTarget();
            }

            @Override
            public void onStart() {
                mHandler.sendEmptyMessage(WHAT_START);
            }

            @Override
            public void onItemSuccess() {
                mHandler.sendEmptyMessage(WHAT_UPDATE_ITEM);
            }

            // No message is posted for item failures, local-data errors or the end of data
            // loading, so these cause no UI change here.
            @Override
            public void onItemFailed() {

            }

            @Override
            public void onPushSuccess() {
                mHandler.sendEmptyMessage(WHAT_PUSH);
            }

            @Override
            public void onFeleteSuccess() {
                mHandler.sendEmptyMessage(WHAT_DELETE);
            }

            @Override
            public void onFinal() {
                // Completion of a helper operation starts the reload that ends with the success
                // dialog.
                mHandler.sendEmptyMessage(WHAT_END);
            }

            @Override
            public void onError() {
                mHandler.sendEmptyMessage(WHAT_ERROR);
            }

            @Override
            public void onGetServerDataError() {
                mHandler.sendEmptyMessage(WHAT_ERROR_SERVER);
            }

            @Override
            public void onGetLocalDataError() {
            }

            @Override
            public void onGetDataFinal() {

            }
        };
        // The callback object is always built, but it is registered only when a helper exists.
        if(backupHelper == null){
            return;
        }
        backupHelper.setContactBackupCallBack(callBack);
    }
    private boolean isFirst;
    /**
     * Deletes on a background thread and ignores the outcome; the caller removes the row right
     * away without waiting.
     */
    private void deleteFile(final AbsFile absFile){
        new Thread(new Runnable() {
            @Override
            public void run() {
                absFile.delete();
            }
        }).start();
    }
    /**
     * Set by WHAT_END and cleared by WHAT_GET_DATA. Trace: onFinal, then WHAT_END (flag true),
     * then Onrefresh, then WHAT_MESSAGE sends WHAT_GET_DATA, which clears the flag and shows the
     * dialog. A later pull-to-refresh finds it false and shows nothing.
     */
    private boolean hasRecavery = false;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_MESSAGE:
                    commonDialog.dismissLoadingDialog();
                    Bundle data = msg.getData();
                    // The worker sends its file list as obj and the local count in the bundle key
                    // "local".
                    absFiles1 = (List<AbsFile>) msg.obj;
                    contact_local = data.getInt("local");
                    // vCard was assigned by the worker before it sent this message, so the map
                    // matches this list.
                    adapter.setIntegers(vCard);
                    adapter.setmList(absFiles1);
                    adapter.notifyDataSetChanged();
                    if(hasRecavery){
                        // The success dialog is sent as a separate message only when the reload
                        // followed a restore.
                        mHandler.sendEmptyMessage(WHAT_GET_DATA);
                    }
                    break;
                case WHAT_GET_DATA:
                    // Shown once after a recovery has finished and the list was reloaded
                    if(hasRecavery) {
                        hasRecavery = false;
                        // A true flag gives the plain success dialog. A false flag builds a
                        // summary from the current local count and UpdateMessage, which compares
                        // localContactInfos_old from the last WHAT_OLD with the current local
                        // contacts.
                        if(recovery_type_two){
                            new DialogContactSuccess.Builder(ActivityContactsBackupRecords.this).setConfirmCallback(new DialogContactSuccess.ConfirmCallback() {
                                @Override
                                public void confirm() {

                                }
                            }).show();
                        }else{
                            new DialogContactProgress.Builder(ActivityContactsBackupRecords.this)
                                    .setSuccess_text1("\u901a\u8baf\u5f55\u6062\u590d\u6210\u529f\uff0c\u5f53\u524d\u624b\u673a\u8054\u7cfb\u4eba" + backupHelper.getLocalContactInfos().size())
                                    .setSuccess_text2(backupHelper.UpdateMessage(localContactInfos_old, backupHelper.getLocalContactInfos(), ActivityContactsBackupRecords.this))
                                    .setConfirmCallback(new DialogContactProgress.ConfirmCallback() {
                                        @Override
                                        public void confirm() {

                                        }
                                    }).show();
                        }
                    }
                    break;
                case WHAT_END:
                    // Marks that a restore ended, then reloads so the list and counts reflect the
                    // new state.
                    hasRecavery = true;
                    Onrefresh();
                    break;
                case WHAT_ERROR_SERVER:
                    // Only the server-data error dismisses the loading dialog; the local and
                    // general errors just show a toast.
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackupRecords.this, R.string.error_contact_server_message, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_ERROR_LOCAL:
                    Toast.makeText(ActivityContactsBackupRecords.this, R.string.error_contact_local_message, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_ERROR:
                    Toast.makeText(ActivityContactsBackupRecords.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_PUSH:
                    // Shows the write-stage text while the helper pushes data.
                    commonDialog.showLoadingDialog(getString(R.string.backup_write), false);
                    break;
                case WHAT_START:
                    // Dismisses first so the server-stage text replaces any loading dialog already
                    // showing.
                    commonDialog.dismissLoadingDialog();
                    commonDialog.showLoadingDialog(getString(R.string.backup_server), false);
                    break;
                case WHAT_OLD:
                    // Kept until the next restore's success summary reads it.
                    localContactInfos_old = (Map<String, LocalContactInfo>) msg.obj;
                    break;
            }
        }

    };
    /**
     * Shared entry point for the first load, pull-to-refresh and the reload after a restore: it
     * shows the loading dialog, then starts getSyncData.
     */
    private void Onrefresh(){
        commonDialog.showLoadingDialog(getString(R.string.backup_get_message),true);
        getSyncData();
    }
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            LayoutInflater mInflater = LayoutInflater.from(this);
            View actionBarView = mInflater.inflate(R.layout.action_bar_common, new LinearLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);
            ((TextView) actionBarView.findViewById(R.id.action_bar_common_text_title)).setText(R.string.backup_records);
            actionBarView.findViewById(R.id.action_bar_common_iv_back).setOnClickListener(view -> {
                finish();
            });
        }
        commonDialog = new CommonDialog(this);
        backup_records_sw = findViewById(R.id.backup_records_sw);
        backup_records_sw.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the loading dialog shows progress instead.
                backup_records_sw.setRefreshing(false);
                Onrefresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The position captured at tap time is used after confirmation to remove that row.
     */
    private void showPopWindowDelete(final AbsFile absFile, final int position) {
        new DialogAlert.Builder(this).setTitle(getString(R.string.alert_window_tips)).setConfirmPrompt(R.string.ok)
                .showSubTitle(getString(R.string.popup_delete_backup_records))
                .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        deleteFile(absFile);
                        // Removes by index from absFiles1 and refreshes the whole adapter.
                        absFiles1.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }).show();





    }
    private Map<String, LocalContactInfo> localContactInfos_old;
    private void getSyncData() {
        if(backupHelper == null){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs before the file list, vCard map and local contacts are read from the helper
                // below.
                backupHelper.getSyncData(lastUpdate);
                AbsFile[] abs = backupHelper.listBackupFiles();
                List<AbsFile> absFiles = new ArrayList<>();
                for (AbsFile file : abs) {
                    // A substring test, so a name such as "a.vcf.bak" also passes, not only names
                    // ending in ".vcf".
                    if (file.getFileName().contains(".vcf")) {
                        absFiles.add(file);
                    }
                }
                // A new map is filled first and only then assigned, so the main thread reads it
                // only after this thread has finished filling it.
                Map<String, Map<String, VCard>> map = new HashMap<>();
                map.putAll(backupHelper.getVcardMap());
                vCard = map;
                // Reverses the listing order, so the last listed file appears first; for example
                // [a, b, c] becomes [c, b, a].
                Collections.reverse(absFiles);
                Log.e(TAG, "Collections1: " + vCard.size() + "||" + absFiles.size());
                Log.e(TAG, "Collections2: " + vCard);
                Log.e(TAG, "Collections3: " + absFiles);
                Map<String, LocalContactInfo> localContactInfos = backupHelper.getLocalContactInfos();
                Bundle bundle = new Bundle();
                // Only the count crosses threads in the bundle; the contact map itself stays with
                // the helper.
                bundle.putInt("local", localContactInfos.size());


                Message message = mHandler.obtainMessage();
                message.setData(bundle);
                message.what = WHAT_MESSAGE;
                message.obj = absFiles;
                message.sendToTarget();
            }
        }).start();
    }

}
