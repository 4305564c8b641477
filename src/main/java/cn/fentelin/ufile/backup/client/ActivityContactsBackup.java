/*
 * Runs a contact sync between the phone and one remote account, chosen in the launch intent either
 * by a CardDAV alias or by a stored account id. initValues builds a shared ContactBackupHelper
 * from a local and a remote service. onCreate registers a callback and starts a background read of
 * pending changes. The helper's callbacks become mHandler messages, so view updates happen on the
 * thread that created the activity. The user picks merge, replace-local or replace-server mode,
 * and the start button runs the sync on a new thread. When a run ends, the account's last-update
 * time is refreshed in whichever database it came from.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.ufile.backup.carddavdb.ContactAccountInfoDb;
import cn.fentelin.ufile.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.carddav.utils.CommonService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactLocalService;
import cn.fentelin.widgets.controls.ProgressIndicator;

import com.githang.statusbar.StatusBarCompat;

import java.util.Map;

/**
 * 联系人同步界面
 */
public class ActivityContactsBackup extends BaseActivity {
    private static final String TAG = "ActivityContactsBackup";
    /**
     * Intent extra key for a CardDAV account alias; initValues checks it before TAG_ID, and it is
     * also forwarded to the records screen.
     */
    public static final String TAG_ALIAS = "alias";
    /**
     * Intent extra key for the id of an account in ContactAccountInfoDb; it is used only when no
     * alias is given.
     */
    public static final String TAG_ID = "id";
    //控件
    private ProgressIndicator progress;
    /**
     * Shown only for CardDAV runs, in sync; hidden again in handleMessage once a run completes
     * fully.
     */
    private View view_progress;
    private TextView text_progress;
    private Button btn_start;
    //界面旧按钮
    private ImageView preSelectImg;
    //界面旧文字
    private TextView preSelectText;
    //备份服务器
    private ContactBackupService remoteServer;
    /**
     * Static; onDestroy clears it so it does not outlive this screen. onResume registers the
     * callback again so progress reaches the screen that is showing.
     */
    public static ContactBackupHelper backupHelper;
    //更新时间
    private long lastUpdate;
    //当同步模式， 0：合并, 1：替换本地，2：替换服务器
    private int currModel = 0;
    //当前进度
    private volatile int curr;
    //总量
    private int sum;
    //该次任务的信息
    private ContactTaskInfo taskInfo;
    // 合并模式
    private ImageView mergeImg;
    // 替换本地模式
    private ImageView localImg;
    // 替换服务器模式
    private ImageView serverImg;
    //三个备份模式文字介绍
    private TextView mergeHintText,localHintText,serverHintText;
    /**
     * Loading dialog shown while pending data is fetched and while a non-CardDAV sync runs;
     * handleMessage dismisses it.
     */
    private CommonDialog commonDialog;
    // 操作消息
    private final int WHAT_UPDATE_ITEM = 100;
    // 读数据完成消息
    private final int WHAT_GET_DATA = 101;
    // 操作完成消息
    private final int WHAT_END = 102;
    // 获取服务器数据错误
    private final int WHAT_ERROR_SERVER = 103;
    /**
     * Posted by onGetLocalDataError. Every WHAT_ value must stay distinct, because handleMessage
     * switches on them.
     */
    private final int WHAT_ERROR_LOCAL = 105;
    // 操作错误消息
    private final int WHAT_ERROR = 104;
    // 下拉控件
    private SwipeRefreshLayout contacts_backup_view_sw;
    /**
     * Only one of the two databases is assigned, matching whichever extra initValues used;
     * updateLastUpdateTime relies on the same choice.
     */
    private CardDavAccountInfoDb cardDavAccountInfoDb;
    private ContactAccountInfoDb contactAccountInfoDb;
    //备份的账户标识
    private String alias;
    /**
     * Assigned inside the else-if condition of initValues, so it stays null when an alias was
     * given.
     */
    private String id;
    /**
     * Holds the most recently built callback; each getCallBack call replaces it.
     */
    private ContactBackupHelper.ContactBackupCallBack callBack;

    /**
     * 备份状态监听
     */
    private ContactBackupHelper.ContactBackupCallBack getCallBack() {
        // A fresh callback is built on every call, and onResume calls this again. Only item
        // success, final, the error hooks and get-data-final post messages; the other hooks do
        // nothing.
        callBack = new ContactBackupHelper.ContactBackupCallBack() {
            @Override
            public void onItemSuccess() {
                // The counter is advanced here on the helper's calling thread and read by
                // handleMessage when it draws progress.
                curr++;
                mHandler.sendEmptyMessage(WHAT_UPDATE_ITEM);
            }

            @Override
            public void onItemFailed() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onPushSuccess() {

            }

            @Override
            public void onFeleteSuccess() {

            }

            @Override
            public void onFinal() {
                // Marks the end of a run; WHAT_END decides between partial-failure and complete
                // handling.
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
                mHandler.sendEmptyMessage(WHAT_ERROR_LOCAL);
            }

            @Override
            public void onGetDataFinal() {
                Log.e(TAG, "onGetDataFinal123: " );
                // WHAT_GET_DATA reapplies the current mode with force, so the hint text is
                // recomputed from the freshly read data.
                mHandler.sendEmptyMessage(WHAT_GET_DATA);

            }

            @Override
            public void setOld(Map<String, LocalContactInfo> map) {

            }
        };
        return callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // Order matters: initValues creates backupHelper and commonDialog, initCallBack needs the
        // helper, and getSyncData uses both.
        initValues();
        initActionBar();
        initCallBack();
        getSyncData();
    }

    private void initValues() {
        progress = (ProgressIndicator) findViewById(R.id.contacts_backup_progress);
        view_progress = findViewById(R.id.contacts_backup_view_progress);
        text_progress = (TextView) findViewById(R.id.contacts_backup_text_progress);
        btn_start = (Button) findViewById(R.id.contacts_backup_btn_start);
        mergeImg =  findViewById(R.id.backup_contact_select_merge);
        localImg =  findViewById(R.id.backup_contact_select_local);
        serverImg =  findViewById(R.id.backup_contact_select_server);
        mergeHintText =  findViewById(R.id.backup_contact_hint_merge);
        localHintText =  findViewById(R.id.backup_contact_hint_local);
        serverHintText =  findViewById(R.id.backup_contact_hint_server);
        contacts_backup_view_sw = (SwipeRefreshLayout) findViewById(R.id.contacts_backup_view_sw);

        //注册下拉刷新的监听器
        contacts_backup_view_sw.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is stopped at once; the loading dialog shown by
                        // getSyncData indicates the fetch instead.
                        contacts_backup_view_sw.setRefreshing(false);
                        //重新获取待办数据
                        getSyncData();
                    }
                });
        commonDialog = new CommonDialog(this);
        //获取服务器别名
        alias = getIntent().getStringExtra(TAG_ALIAS);
        // An alias takes precedence; the id extra is read only when the alias is empty.
        if(!TextUtils.isEmpty(alias)){
            cardDavAccountInfoDb = CardDavAccountInfoDb.getInstance();
            CardDavAccountInfo cardDavAccountInfo = cardDavAccountInfoDb.getAccount(alias);
            // lastUpdate is the timestamp passed to getSyncData and getUpdateMessage.
            lastUpdate = cardDavAccountInfo.getLastUpdate();
            remoteServer = new CardDavService(cardDavAccountInfo);
            backupHelper = new ContactBackupHelper(new ContactLocalService(getApplicationContext(), cardDavAccountInfo.getAccount()), remoteServer);
        }else if(!TextUtils.isEmpty(id = getIntent().getStringExtra(TAG_ID))){
            contactAccountInfoDb = ContactAccountInfoDb.getInstance();
            ContactAccountInfo contactAccountInfo = contactAccountInfoDb.getAccount(id);
            lastUpdate = contactAccountInfo.getLastUpdate();
            remoteServer = new CommonService(getApplicationContext(),contactAccountInfo);
            backupHelper = new ContactBackupHelper(new ContactLocalService(getApplicationContext(),id),remoteServer);
        }
        else{
            // With no helper, getSyncData and changeModel return early, and sync stops because
            // remoteServer is still null.
            backupHelper = null;
            Toast.makeText(this,R.string.account_information_error,Toast.LENGTH_SHORT).show();
        }
    }
    //设置监听器
    private void initCallBack(){
       ContactBackupHelper.ContactBackupCallBack callBack = getCallBack();
        // Skipped when initValues found no account, so no callback is set.
        if(backupHelper!=null) {
            backupHelper.setContactBackupCallBack(callBack);
        }
    }

    /**
     * 设置标题
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_main, new
                    LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            ImageView iv_action = view.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(R.string.settings_backup_contacts);
            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
            tv_cancel.setText(R.string.backup_records);
            // Both extras are forwarded; one of them is null, depending on how this screen was
            // opened.
            tv_cancel.setOnClickListener(v->startActivity(new Intent(ActivityContactsBackup.this,ActivityContactsBackupRecords.class)
                    .putExtra(TAG_ALIAS,alias)
                    .putExtra(TAG_ID, id)));

        }
    }

    /**
     * 点击监听器
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.backup_contact_view_merge:
                // Modes 0, 1 and 2 are the values currModel holds. With force false, tapping the
                // current mode does nothing.
                changeModel(0, false);
                break;
            case R.id.backup_contact_view_local:
                changeModel(1, false);
                break;
            case R.id.backup_contact_view_server:
                changeModel(2, false);
                break;
            case R.id.contacts_backup_btn_start:
                sync();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //重新注册回调
        initCallBack();
    }

    /**
     * 同步消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_ITEM:
                    // For example, with curr 3 and sum 10 this shows "3/10", and the indicator's
                    // capacity is set to 10.
                    text_progress.setText(curr + "/" + sum);
                    progress.setCapacity(sum);
                    progress.setProgress(curr);
                    break;
                case WHAT_GET_DATA:
                    commonDialog.dismissLoadingDialog();
                    // Forcing the change re-runs getUpdateMessage even when the mode is unchanged,
                    // so the hint reflects the new data.
                    if(currModel==-1 ){
                      changeModel(0, true);
                    }else {
                       changeModel(currModel, true);
                    }
                    break;
                case WHAT_END:
                    commonDialog.dismissLoadingDialog();
                    taskInfo = null;
                    // The next getSyncData then passes a timestamp 20000 ms (20 s) after the end
                    // of this run.
                    lastUpdate = System.currentTimeMillis() + 20000;
                    // A CardDAV run that stopped short, say at 7/10, keeps the progress view
                    // visible, resets curr to 0 and shows the failure toast.
                    if (curr != sum && remoteServer.isCardDav()) {
                        btn_start.setVisibility(View.VISIBLE);
                        if (preSelectText != null) {
                            preSelectText.setVisibility(View.GONE);
                        }
                        curr = 0;
                        Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // On a full run, or any non-CardDAV run, progress is reset to 0/0, its
                        // view is hidden and the start button returns.
                        progress.setCapacity(0);
                        progress.setProgress(0);
                        text_progress.setText("0/0");
                        sum = 0;
                        curr = 0;
                        view_progress.setVisibility(View.GONE);
                        btn_start.setVisibility(View.VISIBLE);
                        if (preSelectText != null) {
                            preSelectText.setVisibility(View.GONE);
                        }
                        Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_complete, Toast.LENGTH_SHORT).show();
                    }
                    // Runs in both branches, so the stored last-update time is refreshed even
                    // after a partial CardDAV run.
                    updateLastUpdateTime();
                    break;
                case WHAT_ERROR_SERVER:
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackup.this,R.string.error_contact_server_message, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_ERROR_LOCAL:
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackup.this,R.string.error_contact_local_message, Toast.LENGTH_SHORT).show();
                    break;
                // Shows only a toast; the dialog and the start button are left as they are.
                case WHAT_ERROR:
                    Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 开始获取待办数据
     */
    private void getSyncData() {
        // taskInfo is cleared even when there is no helper.
        taskInfo = null;
        if(backupHelper==null)
            return;

        commonDialog.showLoadingDialog(getResources().getString(R.string.backup_get_message));
        // The helper does its work on this thread and reports back through the callback, ending in
        // WHAT_GET_DATA or one of the error messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                    backupHelper.getSyncData(lastUpdate);
            }
        }).start();
    }

    /**
     * 备份验证
     */
    private void sync() {
        // remoteServer is null only when initValues found no account.
        if (remoteServer == null) {
            return;
        }
        // Hidden until WHAT_END makes it visible again, so a second run cannot be started from
        // this button meanwhile.
        btn_start.setVisibility(View.GONE);
        // CardDAV runs show per-item progress fed by onItemSuccess; other services show only the
        // loading dialog.
        if (remoteServer.isCardDav()) {
            view_progress.setVisibility(View.VISIBLE);
        } else {
            commonDialog.showLoadingDialog(getString(R.string.backup_backuping));
        }
        //开始同步
        new Thread(new Runnable() {
            @Override
            public void run() {
                // currModel is read when the thread runs, so the mode selected at that moment is
                // the one used.
                backupHelper.sync(currModel);
            }
        }).start();
    }

    /**
     * @param model 模式
     * @param force 强制更新
     */
    private void changeModel(int model,boolean force) {
        // Repeated taps on the selected mode are ignored unless force is set.
        if (currModel == model && !force) {
            return;
        }
        if (backupHelper == null) {
            return;
        }
        currModel = model;
        // preSelectText is always assigned together with preSelectImg below, so it is non-null
        // here too.
        if (preSelectImg != null) {
            preSelectText.setVisibility(View.GONE);
            preSelectImg.setImageResource(R.drawable.backup_unselected_icon);
        }
        String taskString = "";
        // Total tasks are read right after the message is built for this model and timestamp; sum
        // feeds the progress text.
        taskString = backupHelper.getUpdateMessage(model,lastUpdate,this);
        sum = backupHelper.getTotalTask();
        // Callers in this file pass only 0, 1 or 2; any other value leaves the previous selection
        // in place.
        switch (model) {
            case 0:
                preSelectImg = mergeImg;
                preSelectText = mergeHintText;
                break;
            case 1:
                preSelectImg =localImg;
                preSelectText = localHintText;

                break;
            case 2:
                preSelectImg = serverImg;
                preSelectText = serverHintText;
                break;
            default:
                break;
        }
        preSelectImg.setImageResource(R.drawable.backup_selected_icon);
        preSelectText.setText(taskString);
        preSelectText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the shared helper when this screen is destroyed and clears the static field so
        // it no longer refers to this screen.
        if (backupHelper != null) {
            //释放暂停
            backupHelper.pause();
            backupHelper = null;
        }
    }


    /**
     * 更新该账号最新更新时间
     */
    private void updateLastUpdateTime(){
        // This test mirrors initValues: a non-empty alias means cardDavAccountInfoDb was set, and
        // otherwise contactAccountInfoDb was.
        if(!TextUtils.isEmpty(alias)) {
            cardDavAccountInfoDb.refreshLastUpdate(alias);
        }else {
            contactAccountInfoDb.refreshLastUpdate(id);
        }
    }
}
