/*
 * The main screen of the app. It keeps six fragments (local files, remote server, transfer tasks,
 * settings, photo category and file category) in one container and switches between them by hiding
 * and showing, never by replacing. It swaps a custom action bar and a bottom bar to match the
 * current fragment and the view or operate mode held by MySubjects. It observes seven MySubjects
 * subjects, and it routes their mode, selection, delete, rename, move and copy notifications to
 * the fragment that currentFragment names; switchFragment must update that field before
 * switchActionBar reads it. Broadcast receivers, a bound backup service and a main-thread Handler
 * carry the rest of the work: locating folders, tracking network state, closing, installing
 * updates, storing backup records, starting auto backups and polling running transfers.
 */
package cn.fentelin.ufile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupRecordsInfo;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.IBackupService;
import cn.fentelin.ufile.backup.carddavdb.RecordsDb;
import cn.fentelin.ufile.backup.client.ActivityBackupEntry;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.database.ShareLinkDb;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.dialog.DialogLinkCreate;
import cn.fentelin.ufile.fragment.FragmentCategoryBase;
import cn.fentelin.ufile.fragment.FragmentCategoryFiles;
import cn.fentelin.ufile.fragment.FragmentCategoryPhotos;
import cn.fentelin.ufile.fragment.FragmentFiles;
import cn.fentelin.ufile.fragment.FragmentLocal;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.fragment.FragmentSettings;
import cn.fentelin.ufile.fragment.FragmentTask;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.ShareLink;
import cn.fentelin.ufile.model.VersionMsg;
import cn.fentelin.ufile.popup.PopWindowCategories;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.popup.PopWindowOperation;
import cn.fentelin.ufile.popup.PopWindowRemoteServer;
import cn.fentelin.ufile.popup.PopWindowShareTo;
import cn.fentelin.ufile.preview.utils.ScreenParamConstants;
import cn.fentelin.ufile.service.DownloadService;
import cn.fentelin.ufile.subject.IObserver;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.Contracts;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.DocumentsUtils;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileShare;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.StringUtils;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.TextUtil;
import cn.fentelin.ufile.util.UpgradeUtils;
import cn.fentelin.ufile.view.CtrlPanelLayout;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.ejlchina.okhttps.OkHttps;
import com.githang.statusbar.StatusBarCompat;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Acts as the listener for three things. Tab changes on the bottom RadioGroup arrive in
 * onCheckedChanged, clicks on the bottom operation buttons and two tab buttons arrive in onClick,
 * and MySubjects notifications arrive in Update.
 */
public class ActivityMain extends BaseFragmentActivity implements OnCheckedChangeListener, OnClickListener , IObserver {
    // Fragment标识
    public static final int FRAGMENT_LOCAL = 0;
    /**
     * These values are what currentFragment holds. switchFragment, switchActionBar, onKeyDown and
     * Update all switch on them, so a new page needs a case in each of those places.
     */
    public static final int FRAGMENT_SERVER = 1;
    public static final int FRAGMENT_TRANSMIT = 2;
    public static final int FRAGMENT_SETTINGS = 3;
    /**
     * The two category views have no tab of their own. They are opened from the categories popup,
     * and they return to the local or the server page depending on whether rb_mobile is checked.
     */
    public static final int FRAGMENT_CATE_PHOTO = 4;
    public static final int FRAGMENT_CATE_FILES = 5;

    /**
     * 打开文件的广播IntentAction
     */
    public final static String OPEN_FOLDER_ACTION = "OPEN_FOLDER_ACTION";

    /**
     * These are the extra keys read by onNewIntent and by OpenFolderBroadcastReceiver. A missing
     * server index reads as -1, which locateFile treats as the local storage.
     */
    public static final String KEY_SERVER_INDEX = "KEY_SERVER_INDEX";
    public static final String KEY_FOLDER_NAME_PATH = "KEY_FOLDER_NAME_PATH";
    public static final String KEY_FOLDER_ID_PATH = "KEY_FOLDER_ID_PATH";
    public static final String KEY_FILE_NAME = "KEY_FILE_NAME";
    public static final String KEY_FILE_ID = "KEY_FILE_ID";

    /**
     * Result code ActivityThirdPartyOAuth.RESULT_ADD_SERVER with a SERVER_STR extra is expected
     * back for this request.
     */
    public static final int REQUEST_ADD_SERVER = 7394;
    /**
     * onActivityResult opens ActivitySwitchUser only when ActivityAccount returns
     * RESULT_SWITCH_ACCOUNT for this request code.
     */
    private static final int REQUEST_SWITCH_ACCOUNT = 1000;
    // 标识来自自动备份业务
    public static int backup = 0;

    // 管理权限的请求
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * checkPermissions requests the whole array at once, but it only tests the write permission
     * first. If write is already granted, none of these four permissions is requested.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Starts at FRAGMENT_LOCAL, and initFragment sets it again. After that, only switchFragment
     * changes it, and the select-all button, the back key and every Update route read it.
     */
    private int currentFragment = 0;
    private static final String TAG = "ACTIVITY_MAIN";

    /**
     * Whether rb_mobile is checked decides if the category views return to the local page or to
     * the server page. Only rb_mobile and rb_server get click listeners.
     */
    private RadioButton rb_mobile, rb_server, rb_task, rb_setting;
    private RadioGroup rpTab; // tab选项
    private LinearLayout ll_bottom_operation; // 底部操作栏
    private TextView tv_open, tv_upload, tv_download, tv_share, tv_delete;
    private ImageView iv_more;

    // 在actionBar加载的View
    private View actionBar_local, actionBar_remote_server, actionBar_tasks, actionBar_settings, actionBar_operate,
            actionBar_no_server, actionBar_category;

    // 分类查看中的PopWindow
    private PopWindowCategories popWindowCategories;

    /**
     * These fields stay null until registerBroadcastReceivers runs. unRegisterReceivers
     * null-checks each one.
     */
    private OpenFolderBroadcastReceiver openFolderBroadcastReceiver;
    private NetworkConnectionReceiver networkConnectionReceiver;

    // 退出接收器
    private ShutDownBroadCastReceiver shutDownBroadCastReceiver;

    // 页面管理器
    FragmentLocal fragmentLocal;
    /**
     * Each fragment field is filled in one of two ways. When fragments are restored,
     * onAttachFragment fills it with the restored instance; otherwise initFragment creates a new
     * one. The first way keeps initFragment from adding a second copy.
     */
    FragmentServer fragmentServer;
    FragmentTask fragmentTask;
    FragmentSettings fragmentSetting;
    //分类查看
    FragmentCategoryPhotos fragCatePhotos;
    FragmentCategoryFiles fragCateFiles;

    // 根据不同的Fragment显示的弹出窗口
    private PopWindowRemoteServer popWindowRemoteServer;
    /**
     * Every popup here is created lazily the first time it is needed and then reused.
     */
    private PopWindowOperation popWindowOperation;
    private PopWindowShareTo popWindowShareTo;
    private PopWindowConfirmPrompt popWindowDelete;
    private static boolean isFirst = true;
    //备份service
    protected IBackupService backupService;
    //备份记录接收器
    private BackupRecords backupRecords;
    /**
     * This filter matches the "records" action for backupRecords. It is registered in onCreate and
     * unregistered directly in onDestroy, not through unRegisterReceivers.
     */
    private IntentFilter intentFilter;

    // 微信分享
    private static final String APP_ID = "YOUR_WX_APP_ID";

    //更新广播
    private UpdateReceiver updatereceiver;
    //小窗管理类
    private CtrlPanelLayout ctrlPanelLayout;

    /**
     * A WHAT_UPGRADE message carries a VersionMsg in obj. MSG_TASK carries nothing and keeps
     * re-posting itself while transfers exist.
     */
    private final int WHAT_UPGRADE = 101;
    private final int MSG_TASK = 333;
    //使用handler处理逻辑
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so the dialogs and screen calls here are safe to make from
            // the background version-check thread by posting a message.
            switch (msg.what) {
                case WHAT_UPGRADE://版本升级更新
                    // The server message contains literal backslash-n pairs, and these are turned
                    // into real line breaks. The negative button, labelled for an immediate
                    // update, opens the APK URL in a browser. The positive button is labelled
                    // cancel and has no listener.
                    final VersionMsg versionMsg = (VersionMsg) msg.obj;
                    new AlertDialog.Builder(ActivityMain.this)
                            .setTitle(R.string.version_update)//标题
                            .setMessage(versionMsg.getVersionMsg().replace("\\n", "\n"))//内容
                            .setNegativeButton(getResources().getString(R.string.immediate_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    //更新
                                    openBrowser(ActivityMain.this, versionMsg.getApkUrl());
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.cancel), null)
                            .create().show();
                    break;
                case MSG_TASK://查询任务并排序
                    // Each tick checks the total task count. At zero, polling stops. Otherwise the
                    // running list of each of the three task types is sorted and the next tick is
                    // queued.
                    if (TaskUtil.getInstance().getAllTransformSize() == 0) {
                        // Update sends MSG_TASK on every mode change while tasks exist, so several
                        // chains can be queued at once. Removing all MSG_TASK messages at idle
                        // stops every chain together.
                        this.removeMessages(MSG_TASK);
                        // Contracts.isTransferring marks whether a transfer was running on the
                        // previous tick. ScreenON is called each time that flag flips in either
                        // direction. It is also called once more on every idle tick.
                        if (Contracts.isTransferring) {
                            Contracts.isTransferring = false;
                            Contracts.ScreenON(ActivityMain.this);
                        }
                        Contracts.ScreenON(ActivityMain.this);
                    } else {
                        if (!Contracts.isTransferring) {
                            Contracts.isTransferring = true;
                            Contracts.ScreenON(ActivityMain.this);
                        }
                        // Indices 0 to 2 are the same three task types that fillInTasks loads.
                        // Empty running lists are skipped.
                        for (int x = 0; x < 3; x++) {
                            if (TaskUtil.getInstance().getRunningTaskList(x).size() > 0) {
                                TaskUtil.getInstance().sortTasks(x);
                            }
                        }
                        // The 500 ms delay sets the polling rate. The loop ends only when
                        // getAllTransformSize reaches zero.
                        this.sendEmptyMessageDelayed(MSG_TASK, 500);
                    }
                    break;
            }
        }
    };
    private MyIUiListener myIUiListener;

    /**
     * 第一次创建时调用
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initBottomBar looks up the tab and operation views,
        // and the action bar views must exist before initBottomBar calls switchBottomBar. That is
        // why the init calls below run in this order.
        setContentView(R.layout.activity_main);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        Log.e("TAG", "启动主页面");
        // 检查权限
        checkPermissions();
        // 初始化ActionBar
        initActionBar();
        // 初始化Fragment
        initFragment();
        // 初始化底部导航栏
        initBottomBar();
        // 初始化观察者
        MySubjects.getInstance().getModeSubject().Attach(this);
        // Each Attach here has a matching Detach in onDestroy. A new subject needs an entry in
        // both places and a case in Update, or notifications will reach a destroyed activity.
        MySubjects.getInstance().getServerSubject().Attach(this);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);
        MySubjects.getInstance().getDeleteConfirmSubject().Attach(this);
        MySubjects.getInstance().getRenameSubject().Attach(this);
        MySubjects.getInstance().getMoveToSubject().Attach(this);
        MySubjects.getInstance().getCopyToSubject().Attach(this);
        // 读取数据库数据并显示
        fillInTasks();
        // 注册广播接收器
        registerBroadcastReceivers();
        //微信注册
        regToWx();
        myIUiListener = new MyIUiListener();
        Log.e(TAG, "onCreate: " + isFirst);
        // The connection callback may start auto backups as soon as the service binds. onDestroy
        // unbinds the same mConnection.
        bindBackupService();
        //版本检查
        getVersionMsg();

        //屏幕适配
        ScreenParamConstants.initialize(this);
        //浮窗
        ctrlPanelLayout = CtrlPanelLayout.getInstance(this);

        //接收备份的记录
        backupRecords = new BackupRecords();
        // Registered as not exported, so only broadcasts from inside the app reach BackupRecords.
        // It is handled apart from the other receivers, and onDestroy unregisters it directly.
        intentFilter = new IntentFilter();
        intentFilter.addAction("records");
        ContextCompat.registerReceiver(this, backupRecords, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 打开intentAction后调用
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");
        // A relaunch of this activity carrying location extras goes straight to locateFile. With
        // no server index extra, the value -1 selects the local branch.
        locateFile(intent.getIntExtra(KEY_SERVER_INDEX, -1),
                intent.getStringExtra(KEY_FOLDER_NAME_PATH),
                intent.getStringExtra(KEY_FOLDER_ID_PATH),
                intent.getStringExtra(KEY_FILE_NAME),
                intent.getStringExtra(KEY_FILE_ID));
    }

    /**
     * 成功绑定到Activity 调用此方法
     *
     * @param fragment
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // During restore, the FragmentManager reattaches the saved fragments before initFragment
        // runs. The first instance of each type is kept, so initFragment sees non-null fields and
        // does not create duplicates.
        if (fragmentLocal == null && fragment instanceof FragmentLocal) {
            fragmentLocal = (FragmentLocal) fragment;
        }
        if (fragmentServer == null && fragment instanceof FragmentServer) {
            fragmentServer = (FragmentServer) fragment;
        }
        if (fragmentTask == null && fragment instanceof FragmentTask) {
            fragmentTask = (FragmentTask) fragment;
        }
        if (fragmentSetting == null && fragment instanceof FragmentSettings) {
            fragmentSetting = (FragmentSettings) fragment;
        }
        if (fragCatePhotos == null && fragment instanceof FragmentCategoryPhotos) {
            fragCatePhotos = (FragmentCategoryPhotos) fragment;
        }
        if (fragCateFiles == null && fragment instanceof FragmentCategoryFiles) {
            fragCateFiles = (FragmentCategoryFiles) fragment;
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are dropped first, so no broadcast can call into fragments while the observers
        // are being detached. After that come the floating panel, the backup records receiver and
        // the service binding.
        unRegisterReceivers();

        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getServerSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
        MySubjects.getInstance().getDeleteConfirmSubject().Detach(this);
        MySubjects.getInstance().getRenameSubject().Detach(this);
        MySubjects.getInstance().getMoveToSubject().Detach(this);
        MySubjects.getInstance().getCopyToSubject().Detach(this);
        ctrlPanelLayout.onDestroy();
        unregisterReceiver(backupRecords);
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The floating panel is hidden whenever the activity stops. onResume decides again, after
        // a delay, whether to show it.
        ctrlPanelLayout.hide();
    }

    /**
     * 每次进入Activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        // backup becomes 2 when the cancel button in the backup-mode server bar launches
        // ActivityBackupEntry. Coming back here then jumps to the settings tab once, and the flag
        // is reset so later resumes do not jump.
        if (backup == 2) {
            //移动到备份界面
            rb_setting.setChecked(true);
            backup = 0;
        }
        // After a 1000 ms delay, the panel is shown if it wants to be shown and overlay permission
        // is granted. Without permission, a dialog offers the system overlay settings for this
        // package, and its confirm action sits on the negative button.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //桌面小窗
                if (ctrlPanelLayout.shouldShow()) {
                    if (checkAlertWindowsPermission(ActivityMain.this)) {
                        ctrlPanelLayout.showDesk();
                    } else {
                        new AlertDialog.Builder(ActivityMain.this)
                                .setTitle(R.string.alert_window_tips)
                                .setMessage(R.string.alert_window_message)
                                .setPositiveButton(R.string.cancel, null)
                                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + getPackageName())), 101);
                                    }
                                })
                                .create().show();
                    }
                }
            }
        }, 1000);
    }

    //打开超链接
    private void openLink() {
        // Shows the text of the first clipboard item in a long toast. Nothing happens when there
        // is no clipboard service or no primary clip.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            CharSequence address = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            Toast.makeText(this, address, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 将数据库的数据填充到任务列表
     */
    private void fillInTasks() {
        // For each task type 0 to 2, the finished list is cleared before it is filled, so calling
        // this again does not duplicate entries. Only the first 100 rows (offset 0) are loaded per
        // type.
        TaskUtil taskUtil = TaskUtil.getInstance();
        int limit = 100;
        int offset = 0;
        TaskDBHelper taskDBHelper = TaskDBHelper.getInstance(this.getApplicationContext());
        // 依次处理三种任务类型
        for (int idx : new int[]{0, 1, 2}) {
            taskUtil.getFinishedTaskList(idx).clear();
            taskUtil.getFinishedTaskList(idx).addAll(taskDBHelper.fetchFinishedTasks(idx, limit, offset));
        }
    }

    private void registerBroadcastReceivers() {
        //注册打开文件的广播接收器
        openFolderBroadcastReceiver = new OpenFolderBroadcastReceiver();
        // Only in-app senders can trigger folder location, because this receiver is registered as
        // not exported.
        ContextCompat.registerReceiver(this, openFolderBroadcastReceiver, new IntentFilter(OPEN_FOLDER_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //注册网络状态广播接收器
        networkConnectionReceiver = new NetworkConnectionReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity receiver uses plain registerReceiver because CONNECTIVITY_ACTION comes
        // from the system. The next call sets NetworkUtil's state right away, without waiting for
        // the first broadcast.
        registerReceiver(networkConnectionReceiver, networkFilter);
        //初始化网络状态
        NetworkUtil.refreshNetworkState(this);

        //注册退出广播接收器
        shutDownBroadCastReceiver = new ShutDownBroadCastReceiver();
        IntentFilter closeFilter = new IntentFilter();
        // The close request must use the exact action string "ACTION_CLOSE".
        // ShutDownBroadCastReceiver then checks an int extra before it acts.
        closeFilter.addAction("ACTION_CLOSE");
        ContextCompat.registerReceiver(this, shutDownBroadCastReceiver, closeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //注册下载完成广播接收者
        updatereceiver = new UpdateReceiver();
        // The filter matches DownloadService.BROADCAST_ACTION with the default category.
        // UpdateReceiver installs the downloaded APK when that broadcast arrives.
        IntentFilter downloadFilter = new IntentFilter(DownloadService.BROADCAST_ACTION);
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this, updatereceiver, downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterReceivers() {
        // Each receiver is unregistered only if it was created. backupRecords is not handled here;
        // onDestroy unregisters it itself.
        if (openFolderBroadcastReceiver != null) {
            unregisterReceiver(openFolderBroadcastReceiver);
        }

        if (networkConnectionReceiver != null) {
            unregisterReceiver(networkConnectionReceiver);
        }

        if (shutDownBroadCastReceiver != null) {
            unregisterReceiver(shutDownBroadCastReceiver);
        }
        //取消注册下载完成广播接收者
        if (updatereceiver != null) {
            unregisterReceiver(updatereceiver);
        }
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        // Only the write permission is tested. When it is missing, all entries of
        // PERMISSIONS_STORAGE are requested together with code REQUEST_EXTERNAL_STORAGE.
        int permission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请写的权限，会弹出对话框
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * 附加到窗口时
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        // Inflates each custom action bar view once, up front, and stores its key subviews as
        // tags. switchActionBar can then swap and toggle them without looking them up again. A
        // throwaway LinearLayout parent with attach set to false gives the views layout params
        // without adding them anywhere.
        ActionBar actionBar = getActionBar();

        //编辑操作选择文件时的Action Bar
        actionBar_operate = LayoutInflater.from(this).inflate(R.layout.action_bar_select_files,
                new LinearLayout(this), false);
        // Cancel clears the selection and notifies first, so the bottom buttons and the select-all
        // label update. Then it returns to view mode, which switches the action bar and the bottom
        // bar.
        TextView tv_cancel = (TextView) actionBar_operate.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                MySubjects.getInstance().getSelectFileSubject().Notify();
                // 回到普通模式
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                MySubjects.getInstance().getModeSubject().Notify();
            }
        });
        // Select-all works as a toggle on the isFileAllSelected flag. With the flag false, one
        // press clears the list, adds every file the current page shows and sets the flag. A
        // second press clears the list and resets the flag. On the task and settings pages it does
        // nothing.
        TextView tv_selectAll = (TextView) actionBar_operate.findViewById(R.id.tv_select_all);
        tv_selectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentFiles fragAll = null;
                FragmentCategoryBase fragCate = null;
                if (currentFragment == FRAGMENT_LOCAL || currentFragment == FRAGMENT_SERVER) {
                    if (currentFragment == FRAGMENT_LOCAL) {
                        fragAll = fragmentLocal;
                    } else {
                        fragAll = fragmentServer;
                    }
                    if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                        // 清空
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    } else {
                        // 全选
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()
                                .addAll(fragAll.getCurrentFiles());
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);

                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    }
                    // List fragments redraw through refreshData, while the category fragments use
                    // notifyDataSetChanged below.
                    fragAll.refreshData();
                } else if (currentFragment == FRAGMENT_CATE_FILES || currentFragment == FRAGMENT_CATE_PHOTO) {
                    if (currentFragment == FRAGMENT_CATE_FILES) {
                        fragCate = fragCateFiles;
                    } else {
                        fragCate = fragCatePhotos;
                    }
                    if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                        // 清空
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    } else {
                        // 全选
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()
                                .addAll(fragCate.getCurrentFiles());
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(true);

                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    }
                    fragCate.notifyDataSetChanged();
                }
            }
        });
        // The unkeyed tag holds the select-all TextView, so Update can switch its label between
        // select all and deselect all.
        actionBar_operate.setTag(tv_selectAll);

        // 本地文件管理One Explorer in Local
        actionBar_local = LayoutInflater.from(this).inflate(R.layout.action_bar_local, new LinearLayout(this),
                false);
        // The local page starts at its root, so the back arrow begins hidden. The arrow and
        // layout_categories are always toggled opposite to each other, both by the showBackImg
        // callback and by switchActionBar.
        final ImageView iv_back_local = (ImageView) actionBar_local.findViewById(R.id.iv_back);
        iv_back_local.setVisibility(View.GONE);
        iv_back_local.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentLocal.onBackKeyPressed();
            }
        });
        final LinearLayout layout_category = (LinearLayout) actionBar_local
                .findViewById(R.id.layout_categories);
        layout_category.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopWindowCategories(layout_category);
            }
        });
        // The tags are keyed by the view ids, and switchActionBar reads them back with the same
        // ids.
        actionBar_local.setTag(R.id.layout_categories, layout_category);
        actionBar_local.setTag(R.id.iv_back, iv_back_local);

        // 没有远程文件服务器 No Server
        actionBar_no_server = LayoutInflater.from(this).inflate(R.layout.action_bar_no_server, new LinearLayout(this),
                false);

        // 远程文件服务器Remote server
        actionBar_remote_server = LayoutInflater.from(this).inflate(R.layout.action_bar_remote_server,
                new LinearLayout(this), false);
        // The arrow only asks the server fragment to go up a level. Its boolean result is ignored
        // here.
        final ImageView iv_back_remote = (ImageView) actionBar_remote_server.findViewById(R.id.iv_back);
        iv_back_remote.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentServer.onBackKeyPressed();
            }
        });
        // The remote bar has its own categories entry. The popup is anchored to whichever layout
        // was tapped.
        final LinearLayout layout_category_remote = (LinearLayout) actionBar_remote_server
                .findViewById(R.id.layout_categories);
        layout_category_remote.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopWindowCategories(layout_category_remote);
            }
        });
        TextView tv_title = (TextView) actionBar_remote_server.findViewById(R.id.tv_title);
        TextView tv_cancel_remote = (TextView) actionBar_remote_server.findViewById(R.id.tv_cancel);
        // The cancel text is visible only when backup is 1. Tapping it opens the backup entry
        // screen and sets backup to 2, so onResume jumps to the settings tab on return.
        tv_cancel_remote.setOnClickListener(v -> {
            //备份返回
            Intent intent = new Intent(this, ActivityBackupEntry.class);
            startActivity(intent);
            backup = 2;
        });
        //用户图标
        ImageView iv_account = (ImageView) actionBar_remote_server.findViewById(R.id.iv_account);

        // The account icon starts ActivityAccount for a result, and onActivityResult checks for a
        // switch-account reply.
        iv_account.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivityAccount.class);
                startActivityForResult(intent, REQUEST_SWITCH_ACCOUNT);
            }
        });

        // The remote bar keeps five tagged subviews, which switchActionBar toggles for root depth
        // and backup mode.
        actionBar_remote_server.setTag(R.id.iv_account, iv_account);
        actionBar_remote_server.setTag(R.id.tv_cancel, tv_cancel_remote);
        actionBar_remote_server.setTag(R.id.tv_title, tv_title);
        actionBar_remote_server.setTag(R.id.layout_categories, layout_category_remote);
        actionBar_remote_server.setTag(R.id.iv_back, iv_back_remote);

        //任务列表Task List
        actionBar_tasks = LayoutInflater.from(this).inflate(R.layout.action_bar_tasks, new LinearLayout(this),
                false);

        //设置Settings
        actionBar_settings = LayoutInflater.from(this).inflate(R.layout.action_bar_settings, new LinearLayout(this),
                false);

        //分类查看Categories
        actionBar_category = LayoutInflater.from(this).inflate(R.layout.action_bar_category, new LinearLayout(this),
                false);
        // The action icon leaves the category view. It goes back to the local or server page
        // depending on which tab is checked.
        ImageView iv_action = (ImageView) actionBar_category.findViewById(R.id.iv_action);
        iv_action.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchFragment(rb_mobile.isChecked() ? FRAGMENT_LOCAL : FRAGMENT_SERVER);
            }
        });
        TextView tv_cateTitle = (TextView) actionBar_category.findViewById(R.id.tv_title);
        actionBar_category.setTag(R.id.tv_title, tv_cateTitle);
        ImageView iv_search = (ImageView) actionBar_category.findViewById(R.id.iv_search);
        // Search is passed to whichever category fragment is showing. On any other page the tap
        // does nothing.
        iv_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentFragment == FRAGMENT_CATE_FILES){
                    fragCateFiles.searchFile();
                }else if(currentFragment == FRAGMENT_CATE_PHOTO){
                    fragCatePhotos.searchFile();
                }
            }
        });
        // Only the custom view is displayed. Which view that is gets set later by switchActionBar.
        // If there is no action bar, the inflated views are never shown.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    private void initFragment() {
        Log.d("ACTIVITY_MAIN", "init fragment");
        // 初始化Fragment
        if (fragmentLocal == null) {
            // The back-image callback lets the local fragment report entering or leaving its root,
            // so the arrow and the categories entry update at once.
            fragmentLocal = new FragmentLocal();
            // 图片回调
            fragmentLocal.setBackImgCallback(new FragmentLocal.BackImgCallback() {
                // 显示后退图片
                @Override
                public void showBackImg(boolean isShow) {
                    ImageView backImg = (ImageView) actionBar_local
                            .getTag(R.id.iv_back);
                    LinearLayout categories = (LinearLayout) actionBar_local
                            .getTag(R.id.layout_categories);
                    // The tags are null until initActionBar has run. The check keeps an early
                    // callback from crashing.
                    if (backImg != null && categories != null) {
                        if (isShow) {
                            backImg.setVisibility(View.VISIBLE);
                            categories.setVisibility(View.GONE);
                        } else {
                            backImg.setVisibility(View.GONE);
                            categories.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        if (fragmentServer == null) {
            fragmentServer = new FragmentServer();
        }
        if (fragmentTask == null) {
            fragmentTask = new FragmentTask();
        }
        if (fragmentSetting == null) {
            fragmentSetting = new FragmentSettings();
        }

        if (fragCatePhotos == null) {
            fragCatePhotos = new FragmentCategoryPhotos();
        }
        if (fragCateFiles == null) {
            fragCateFiles = new FragmentCategoryFiles();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // isAdded skips fragments that the FragmentManager restored. Adding them again would put
        // two copies in the container.
        if (!fragmentLocal.isAdded()) {
            // 第一次使用add()，每次进入只走一次，相当于oncreate
            fragmentTransaction.add(R.id.fragment_container, fragmentLocal,
                    "LOCAL");
        }
        if (!fragmentServer.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragmentServer,
                    "SERVER");
        }
        if (!fragmentTask.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragmentTask,
                    "TASK");
        }
        if (!fragmentSetting.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragmentSetting,
                    "SETTINGS");
        }
        if (!fragCatePhotos.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragCatePhotos,
                    "PHOTOS");
        }
        if (!fragCateFiles.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragCateFiles,
                    "OTHERS");
        }

        // All hides and the single show are in one transaction, so only the local page appears.
        // currentFragment is set to match even after a restore.
        fragmentTransaction.hide(fragCateFiles);
        fragmentTransaction.hide(fragCatePhotos);
        fragmentTransaction.hide(fragmentServer);
        fragmentTransaction.hide(fragmentTask);
        fragmentTransaction.hide(fragmentSetting);
        fragmentTransaction.show(fragmentLocal);
        currentFragment = FRAGMENT_LOCAL;
        fragmentTransaction.commit();

        Log.e("TAGG", "start:--->" + System.currentTimeMillis());
    }

    /**
     * 初始化底部导航栏
     */
    private void initBottomBar() {

        // 管理
        rpTab = (RadioGroup) this.findViewById(R.id.bottom_bar);
        // The tab ids used here are the same ones onCheckedChanged switches on.
        rb_mobile = (RadioButton) this.findViewById(R.id.rb_mobile);
        rb_server = (RadioButton) this.findViewById(R.id.rb_server);
        rb_task = (RadioButton) this.findViewById(R.id.rb_task);
        rb_setting = (RadioButton) this.findViewById(R.id.rb_setting);
        // Only the local and server tabs get click listeners. A tap on an already checked server
        // tab does not change the checked state, so onClick is the only way to reopen the server
        // popup.
        rb_mobile.setOnClickListener(this);
        rb_server.setOnClickListener(this);

        // Checking rb_mobile before the change listener is attached (the last line of this method)
        // means no switchFragment runs during init. initFragment has already shown the local page.
        rb_mobile.setChecked(true);
        // 底部操作栏
        ll_bottom_operation = (LinearLayout) this.findViewById(R.id.ll_bottom_operation);

        iv_more = (ImageView) ll_bottom_operation.findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);
        tv_open = (TextView) ll_bottom_operation.findViewById(R.id.tv_open);
        tv_open.setOnClickListener(this);
        tv_upload = (TextView) ll_bottom_operation.findViewById(R.id.tv_upload);
        tv_upload.setOnClickListener(this);
        tv_download = (TextView) ll_bottom_operation.findViewById(R.id.tv_download);
        tv_download.setOnClickListener(this);
        tv_share = (TextView) ll_bottom_operation.findViewById(R.id.tv_share);
        tv_share.setOnClickListener(this);
        tv_delete = (TextView) ll_bottom_operation.findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this);

        // Sets the starting visibility of the tab bar and the operation bar from the current mode.
        switchBottomBar();
        rpTab.setOnCheckedChangeListener(this);
    }

    /**
     * 切换ActionBar
     */
    public void switchActionBar() {
        // Without an action bar nothing is switched. Operate mode takes priority over the page,
        // showing the selection bar with a black status bar. Every other case restores the blue
        // status bar.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // 选择文件模式
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
            actionBar.setCustomView(actionBar_operate);
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.black), false);

        } else {
            // 根据不同的Fragment切换不同的ActionBar
            switch (currentFragment) {
                case FRAGMENT_LOCAL:
                    actionBar.setCustomView(actionBar_local);
                    // At the local root the back arrow hides and the categories entry shows.
                    // Deeper folders swap them.
                    if (fragmentLocal.isCurrentDirRoot()) {
                        // Root目录
                        ((ImageView) actionBar_local.getTag(R.id.iv_back))
                                .setVisibility(View.GONE);
                        ((ViewGroup) actionBar_local
                                .getTag(R.id.layout_categories))
                                .setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) actionBar_local.getTag(R.id.iv_back))
                                .setVisibility(View.VISIBLE);
                        ((ViewGroup) actionBar_local
                                .getTag(R.id.layout_categories))
                                .setVisibility(View.GONE);
                    }
                    break;
                case FRAGMENT_CATE_PHOTO:
                    actionBar.setCustomView(actionBar_category);
                    ((TextView) actionBar_category.getTag(R.id.tv_title)).setText(R.string.classify_photos);
                    break;
                case FRAGMENT_CATE_FILES:
                    actionBar.setCustomView(actionBar_category);
                    ((TextView) actionBar_category.getTag(R.id.tv_title)).setText(fragCateFiles.getTitleResId());
                    break;
                case FRAGMENT_SERVER:
                    // 获取当前服务器
                    AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
                    // When no remote server is chosen, the plain no-server bar is shown instead of
                    // the remote bar.
                    if (server == null) {
                        actionBar.setCustomView(actionBar_no_server);
                    } else {
                        actionBar.setCustomView(actionBar_remote_server);
                        // 设置服务器地址

                        String address = server.getDisplayAddress();
                        ((TextView) actionBar_remote_server.getTag(R.id.tv_title)).setText(address);
                        // At the server root the back arrow hides and the categories show. Deeper
                        // folders swap them.
                        if (fragmentServer.isCurrentDirRoot()) {
                            // Root目录
                            ((ImageView) actionBar_remote_server.getTag(R.id.iv_back))
                                    .setVisibility(View.GONE);
                            ((ViewGroup) actionBar_remote_server.getTag(R.id.layout_categories))
                                    .setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) actionBar_remote_server.getTag(R.id.iv_back))
                                    .setVisibility(View.VISIBLE);
                            ((ViewGroup) actionBar_remote_server.getTag(R.id.layout_categories))
                                    .setVisibility(View.GONE);
                        }
                        //备份调整
                        if (backup == 1) {
                            ((ImageView) actionBar_remote_server.getTag(R.id.iv_account)).setVisibility(View.GONE);
                            ((TextView) actionBar_remote_server.getTag(R.id.tv_cancel)).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) actionBar_remote_server.getTag(R.id.iv_account)).setVisibility(View.VISIBLE);
                            ((TextView) actionBar_remote_server.getTag(R.id.tv_cancel)).setVisibility(View.GONE);
                        }

                    }
                    break;
                case FRAGMENT_TRANSMIT:
                    actionBar.setCustomView(actionBar_tasks);
                    break;
                case FRAGMENT_SETTINGS:
                    actionBar.setCustomView(actionBar_settings);
                    break;
            }
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        }
    }

    /**
     * 切换Fragment显示和隐藏
     *
     * @param type
     */
    public void switchFragment(int type) {
        // Each case shows one fragment and hides the other five, then records it in
        // currentFragment. Only the local and server cases update setCurrentLocal. The task,
        // settings and category pages keep the previous flag, and Update uses that flag when
        // enabling buttons.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        switch (type) {
            case FRAGMENT_LOCAL:
                fragmentTransaction.show(fragmentLocal);
                fragmentTransaction.hide(fragmentServer);
                fragmentTransaction.hide(fragmentTask);
                fragmentTransaction.hide(fragmentSetting);
                fragmentTransaction.hide(fragCatePhotos);
                fragmentTransaction.hide(fragCateFiles);
                currentFragment = FRAGMENT_LOCAL;
                MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
                break;
            case FRAGMENT_SERVER:
                fragmentTransaction.hide(fragmentLocal);
                fragmentTransaction.show(fragmentServer);
                fragmentTransaction.hide(fragmentTask);
                fragmentTransaction.hide(fragmentSetting);
                fragmentTransaction.hide(fragCatePhotos);
                fragmentTransaction.hide(fragCateFiles);
                currentFragment = FRAGMENT_SERVER;
                MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
                break;
            case FRAGMENT_TRANSMIT:
                fragmentTransaction.hide(fragmentLocal);
                fragmentTransaction.hide(fragmentServer);
                fragmentTransaction.show(fragmentTask);
                fragmentTransaction.hide(fragmentSetting);
                fragmentTransaction.hide(fragCatePhotos);
                fragmentTransaction.hide(fragCateFiles);
                currentFragment = FRAGMENT_TRANSMIT;
                break;
            case FRAGMENT_SETTINGS:
                fragmentTransaction.hide(fragmentLocal);
                fragmentTransaction.hide(fragmentServer);
                fragmentTransaction.hide(fragmentTask);
                fragmentTransaction.show(fragmentSetting);
                fragmentTransaction.hide(fragCatePhotos);
                fragmentTransaction.hide(fragCateFiles);
                currentFragment = FRAGMENT_SETTINGS;
                break;
            case FRAGMENT_CATE_PHOTO:
                fragmentTransaction.hide(fragmentLocal);
                fragmentTransaction.hide(fragmentServer);
                fragmentTransaction.hide(fragmentTask);
                fragmentTransaction.hide(fragmentSetting);
                fragmentTransaction.show(fragCatePhotos);
                fragmentTransaction.hide(fragCateFiles);
                // currentFragment still names the page being left here. If that page was local or
                // server and its temp path is non-null, the category view is scoped to that path.
                // Coming from the task or settings page keeps whatever path the category view
                // already had.
                if (currentFragment == FRAGMENT_LOCAL && fragmentLocal != null) {
                    SmartPath path = fragmentLocal.getTempRemoteServerPath();
                    if (path != null) {
                        fragCatePhotos.setCurrentSmart(path);
                    }
                } else if (currentFragment == FRAGMENT_SERVER && fragmentServer != null) {
                    SmartPath path = fragmentServer.getTempRemoteServerPath();
                    if (path != null) {
                        fragCatePhotos.setCurrentSmart(path);
                    }
                }
                currentFragment = FRAGMENT_CATE_PHOTO;
                // refreshData runs after the path is set, so the list loads from the new scope.
                fragCatePhotos.refreshData();
                break;
            case FRAGMENT_CATE_FILES:
                fragmentTransaction.hide(fragmentLocal);
                fragmentTransaction.hide(fragmentServer);
                fragmentTransaction.hide(fragmentTask);
                fragmentTransaction.hide(fragmentSetting);
                fragmentTransaction.hide(fragCatePhotos);
                fragmentTransaction.show(fragCateFiles);
                if (currentFragment == FRAGMENT_LOCAL && fragmentLocal != null) {
                    SmartPath path = fragmentLocal.getTempRemoteServerPath();
                    if (path != null) {
                        fragCateFiles.setCurrentSmart(path);
                    }
                } else if (currentFragment == FRAGMENT_SERVER && fragmentServer != null) {
                    SmartPath path = fragmentServer.getTempRemoteServerPath();
                    if (path != null) {
                        fragCateFiles.setCurrentSmart(path);
                    }
                }
                currentFragment = FRAGMENT_CATE_FILES;
                fragCateFiles.refreshData();
                break;
        }
        // commit is asynchronous, but switchActionBar only needs currentFragment and the
        // fragments' own state, both of which are already updated.
        fragmentTransaction.commit();
        switchActionBar();
    }

    /**
     * 控制底部导航栏
     */
    public void switchBottomBar() {
        // View mode shows the tab bar and operate mode the operation bar. Any other mode leaves
        // both as they were.
        switch (MySubjects.getInstance().getModeSubject().getMode()) {
            case MySubjects.ModeSubject.MODE_VIEW:
                ll_bottom_operation.setVisibility(View.GONE);
                rpTab.setVisibility(View.VISIBLE);
                break;
            case MySubjects.ModeSubject.MODE_OPERATE:
                ll_bottom_operation.setVisibility(View.VISIBLE);
                rpTab.setVisibility(View.GONE);
                break;
        }
    }

    // tab切换监听器
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The local tab shows upload and hides download, and the server tab does the opposite. The
        // task and settings tabs leave both buttons unchanged. Switching to the server tab also
        // opens the server picker popup.
        switch (checkedId) {
            case R.id.rb_mobile:
                switchFragment(FRAGMENT_LOCAL);
                tv_upload.setVisibility(View.VISIBLE);
                tv_download.setVisibility(View.GONE);
                break;
            case R.id.rb_server:
                switchFragment(FRAGMENT_SERVER);
                tv_upload.setVisibility(View.GONE);
                tv_download.setVisibility(View.VISIBLE);
                showPopWindowRemoteServer();
                break;
            case R.id.rb_task:
                switchFragment(FRAGMENT_TRANSMIT);
                break;
            case R.id.rb_setting:
                switchFragment(FRAGMENT_SETTINGS);
                break;
        }
    }


    /**
     * 显示分类查看分类选择的弹出窗口
     */
    public void showPopWindowCategories(View parent) {
        // The popup is built once with full width and wrapped height. After that it is only shown
        // again, anchored to the categories layout of the local or the remote bar.
        if (popWindowCategories == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.popup_categories, null);

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            popWindowCategories = new PopWindowCategories(this, v, width, height, true);
            popWindowCategories.setCallback(new PopCateCallback());
        }
        popWindowCategories.show(parent);
    }

    /**
     * 显示远程服务器的弹出列表
     */
    private void showPopWindowRemoteServer() {
        // Without window focus nothing is shown, and the popup is not created. Its width is 230 dp
        // converted to pixels, and the screen height is the decor view height measured the first
        // time only.
        if (hasWindowFocus()) {
            if (popWindowRemoteServer == null) {
                View v = LayoutInflater.from(this).inflate(
                        R.layout.popup_remote_server, null);

                int width = DensityUtil.dip2px(this, 230.0F);
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                int heightScreen = getWindow().getDecorView().getHeight();
                popWindowRemoteServer = new PopWindowRemoteServer(this,
                        rb_server, v, width, height, true, heightScreen);
            }
            popWindowRemoteServer.show();
        }
    }

    /**
     * 显示删除的提示弹窗
     */
    private void showPopWindowDelete() {
        // Confirming notifies the delete subject. Update then routes ID_DELETE to deleteFiles on
        // the current page.
        new DialogAlert.Builder(this).
                setTitle(getString(R.string.alert_window_tips))
                .setConfirmPrompt(R.string.ok)
                .showSubTitle(getString(R.string.popup_delete_title))
                .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        MySubjects.getInstance().getDeleteConfirmSubject().Notify();
                    }
                })
                .show();
    }

    /**
     * 根据指定路径的来定位文件
     *
     * @param serverIdx     远程服务器的索引, 小于0位本地
     * @param folderNamePath 文件夹的路径
     * @param fileName      文件的名称
     */
    private void locateFile(int serverIdx, String folderNamePath, String folderIdPath, String fileName, String fileId) {
        // A negative index means local. Checking rb_mobile switches pages through
        // onCheckedChanged, unless the tab was already checked. An index past the end of the
        // server list shows a toast; with two servers, index 2 is rejected.
        if (serverIdx < 0) {
            // 定位到本地
            rb_mobile.setChecked(true);

            try {
                // Any exception from the local lookup is shown as a short toast, so a missing
                // folder does not crash the activity.
                fragmentLocal.locateFile(folderNamePath, fileName);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (serverIdx >= ServerContainer.getInstance().getServerList().size()) {
                Toast.makeText(this, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            AbsRemoteServer server = ServerContainer.getInstance().getServerList().get(serverIdx);
            // 定位到远程目录
            MySubjects.getInstance().getServerSubject().setCurrentServer(server);
            rb_server.setChecked(true);
            if (popWindowRemoteServer != null) {
                popWindowRemoteServer.dismiss();
            }
            fragmentServer.setServerWithPath(server, folderNamePath, folderIdPath, fileName, fileId);
        }
    }

    // 后退事件的处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: first leave operate mode, then let the local or server page go
        // up a folder, then leave a category view, and only then ask to close. Every branch
        // returns true, so the system never finishes the activity on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 选择文件模式下先退出选择
            if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                MySubjects.getInstance().getModeSubject().Notify();
                return true;
            }
            // A true result from onBackKeyPressed means the fragment handled the back press. False
            // moves on to the next check.
            if (currentFragment == FRAGMENT_LOCAL && fragmentLocal.onBackKeyPressed()) {
                return true;
            }
            if (currentFragment == FRAGMENT_SERVER && fragmentServer.onBackKeyPressed()) {
                return true;
            }
            if (currentFragment == FRAGMENT_CATE_FILES
                    || currentFragment == FRAGMENT_CATE_PHOTO) {
                switchFragment(rb_mobile.isChecked() ? FRAGMENT_LOCAL : FRAGMENT_SERVER);
                return true;
            }
            // At the top level, a confirm dialog decides whether to finish the activity.
            new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                    .setTitle(R.string.confirm_to_close_app)
                    .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            ActivityMain.this.finish();
                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    private void showOpenDocumentTree(String path) {
        // The card path is saved so onActivityResult can store the granted tree URI under it. On
        // API 24 and above the volume's own access intent is tried first; when there is no volume
        // or no intent, the generic document tree picker is used. The result comes back under
        // request code 8000.
        treeUriPath = path;
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 24) {
            StorageManager sm = getSystemService(StorageManager.class);
            StorageVolume volume = sm.getStorageVolume(new File(path));
            if (volume != null) {
                intent = volume.createAccessIntent(null);
            }
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }

        // 打开文档树的请求
        startActivityForResult(intent, 8000);
    }

    // 请求文档树权限的存储卡路径
    private String treeUriPath;

    /**
     * 按钮事件的回调
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more:
                // 点击more的按钮，显示弹出窗口
                if (popWindowOperation == null) {
                    View contentView = LayoutInflater.from(this).inflate(
                            R.layout.popup_operation, null);

                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int screenHeight = getWindow().getDecorView().getHeight();
                    popWindowOperation = new PopWindowOperation(this, ll_bottom_operation,
                            contentView, width, height, true, screenHeight);
                    // Simple的回调类
                    popWindowOperation.setPopOperationCallback(new SimplePopOperationCallback());
                }
                popWindowOperation.show();
                break;
            // A tap on the server tab reopens the server picker even when the tab was already
            // checked.
            case R.id.rb_server:
                showPopWindowRemoteServer();
                break;
            case R.id.tv_open:
                //此处是单选，打开方式
                FileOpen.type = 0;
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    return;
                }
                // Only the first selected file is opened. Update enables tv_open only when exactly
                // one file is selected.
                AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);//获取第一个文件
                // The origin File class decides locality in the category views, with 1 for local
                // and 0 for remote. On the local and server pages the flag comes from
                // currentFragment instead.
                boolean isLocal = file.getOriginFile() instanceof File;//本地文件为文件其他为smart
                if (currentFragment == FRAGMENT_CATE_FILES) {
                    //预览视频文件
                    if (FileUtil.checkVideoName(file.getFileName())) {
                        fragCateFiles.previewVideo(file, isLocal ? 1 : 0);
                    } else if (FileUtil.checkAudioName(file.getFileName())) {
                        fragCateFiles.previewAudio(file, isLocal ? 1 : 0);
                    } else {
                        fragCateFiles.previewFile(file, isLocal ? 1 : 0);
                    }
                } else if (currentFragment == FRAGMENT_CATE_PHOTO) {
                    //预览文件
                    fragCatePhotos.previewImage(file, isLocal ? 1 : 0);
                } else if (currentFragment == FRAGMENT_LOCAL || currentFragment == FRAGMENT_SERVER) {
                    FragmentFiles fragment = currentFragment == FRAGMENT_LOCAL ? fragmentLocal : fragmentServer;
                    if (file.isDirectory()) {
                        fragment.openFolder(file);
                    } else if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(file.getFileName()),this)==null){
                        if (FileUtil.checkVideoName(file.getFileName())) {
                            fragment.previewVideo(file, currentFragment == FRAGMENT_LOCAL ? 1 : 0);
                        } else if (FileUtil.checkAudioName(file.getFileName())) {
                            fragment.previewAudio(file, currentFragment == FRAGMENT_LOCAL ? 1 : 0);
                        } else if (FileUtil.checkImageName(file.getFileName())) {
                            fragment.previewImage(file, currentFragment == FRAGMENT_LOCAL ? 1 : 0);
                        } else {
                            fragment.previewFile(file);
                        }
                    }else{
                        fragment.previewFile(file);
                    }
                }
                break;
            case R.id.tv_upload:
                startActivity(new Intent(this, ActivityUploadServer.class));
                break;
            case R.id.tv_download:
                startActivity(new Intent(this, ActivityDownloadDefault.class));
                break;
            case R.id.tv_share:
                //分享 单选，调用第三方分享
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() != 1) {
                    return;
                }
                AbsFile shareFile = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
                if (!(shareFile.getOriginFile() instanceof File)) {
                    FragmentFiles fragment = currentFragment == FRAGMENT_LOCAL ? fragmentLocal : fragmentServer;
                    if(shareFile.isDirectory()){
                        fragment.openFolder(shareFile);
                    }else{
                        // 分享方式
                        FileOpen.type = 1;
                        Log.e(TAG, "onClick: aaa");
                        new FileShare(this,shareFile);
                    }
                } else {
                    File file1 = (File) shareFile.getOriginFile();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri uri;
                    // On API 24 and above, a FileProvider content URI with read and write grants
                    // is used. Its authority string must match the provider declared for the app.
                    // Older versions send a plain file URI.
                    if (Build.VERSION.SDK_INT >= 24) {//版本判断
                        // 授予读写权限
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(ActivityMain.this, "cn.fentelin.ufile.provider", file1);
                    } else {
                        uri = Uri.fromFile(file1);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    //获取对应文件的mimeType
                    intent.setType(FileUtil.getMIMEString(shareFile));
                    startActivity(Intent.createChooser(intent, "U-File"));
                }
                break;
            case R.id.tv_delete:
                // When a card is present and checkWritableRootPath returns true for its root, tree
                // access is requested first. onActivityResult then shows the delete prompt after
                // the grant. In any other case the prompt shows right away.
                String sdcard = null;
                if (MyLocalHostServer.getInstance().isHasSdcard()) {
                    sdcard = MyLocalHostServer.getInstance().getSdcardRootDir().copy().namePath();
                }
                if (sdcard != null && DocumentsUtils.checkWritableRootPath(this, sdcard)) {
                    showOpenDocumentTree(sdcard);
                    break;
                }
                showPopWindowDelete();
                break;
        }
    }

    /**
     * 分享到QQ
     */
    private void shareToQQ() {
        // The three share helpers follow the same pattern. Each needs exactly one local File
        // selected, or it returns without doing anything. Each sends it through ACTION_SEND to a
        // fixed component in another app, inside a chooser.
        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() != 1) {
            return;
        }
        AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        if (!(file.getOriginFile() instanceof File)) {
            return;
        }
        File nFile = (File) file.getOriginFile();

        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(comp);
        System.out.println("file " + nFile.exists());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(nFile));
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "发送"));
    }

    /**
     * 分享到微信
     */
    private void shareToWechat() {
        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() != 1) {
            return;
        }
        AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        if (!(file.getOriginFile() instanceof File)) {
            return;
        }
        File nFile = (File) file.getOriginFile();

        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        System.out.println("file " + nFile.exists());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(nFile));
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "发送"));
    }

    /**
     * 分享到朋友圈
     */
    private void shareToTimeLine() {
        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() != 1) {
            return;
        }
        AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        if (!(file.getOriginFile() instanceof File)) {
            return;
        }
        File nFile = (File) file.getOriginFile();

        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        System.out.println("file " + nFile.exists());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(nFile));
        // The timeline target is sent with an image MIME type, while the other two helpers use a
        // wildcard type.
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, "发送"));
    }

    /**
     * Turns the three share outcomes into short toasts.
     */
    class MyIUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Toast.makeText(ActivityMain.this, R.string.share_complete, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(ActivityMain.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(ActivityMain.this, R.string.share_cancel, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 观察者模式，通知的回调
     *
     * @param subjectId
     */
    @Override
    public void Update(int subjectId) {
        // Update receives every subject this activity attached to and branches on the id.
        switch (subjectId) {
            // Each action goes to whichever fragment is current, and the task and settings tabs
            // ignore them.
            case MySubjects.ID_MODE:
                Log.i(TAG, "Update: MySubjects.ID_MODE");
                // 本地文件模式发生改变
                switchActionBar();
                switchBottomBar();
                // A mode change restarts transfer polling if tasks exist.
                if (TaskUtil.getInstance().getAllTransformSize() > 0) {
                    mHandler.sendEmptyMessage(MSG_TASK);
                }
                // 需要更新当前的视图
                if (currentFragment == FRAGMENT_LOCAL) {
                    fragmentLocal.refreshData();
                } else if (currentFragment == FRAGMENT_SERVER) {
                    fragmentServer.refreshData();
                } else if (currentFragment == FRAGMENT_CATE_FILES) {
                    // When a category view is showing, the server fragment is refreshed as well as
                    // the category list.
                    fragCateFiles.notifyDataSetChanged();
                    if (fragmentServer != null) {
                        fragmentServer.refreshData();
                    }
                } else if (currentFragment == FRAGMENT_CATE_PHOTO) {
                    fragCatePhotos.notifyDataSetChanged();
                    if (fragmentServer != null) {
                        fragmentServer.refreshData();
                    }
                }
                // Going back to view mode clears the selection list without notifying. Entering
                // operate mode hides the pop buttons of both file fragments.
                if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                } else {
                    fragmentLocal.hidePopButtons();
                    fragmentServer.hidePopButtons();
                }
                break;
            case MySubjects.ID_SERVER:
                Log.i(TAG, "Update: MySubjects.ID_SERVER");
                // 远程服务器的当前选择的改变
                AbsRemoteServer server = MySubjects
                        .getInstance()
                        .getServerSubject()
                        .getCurrentRemoteServer();
                // A null current server clears the server fragment rather than leaving it showing
                // the old listing.
                if (server != null) {
                    fragmentServer.setServer(server);
                } else {
                    fragmentServer.clearServer();
                }
                break;
            case MySubjects.ID_SELECTED_FILES:
                Log.i(TAG, "Update: MySubjects.ID_SELECTED_FILES");
                // 选择的文件发生了改变
                do {
                    // 如果数量为多个或者0
                    if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                        // 取消所有的按钮
                        tv_open.setEnabled(false);
                        tv_download.setEnabled(false);
                        tv_upload.setEnabled(false);
                        tv_share.setEnabled(false);
                        tv_delete.setEnabled(false);
                    } else if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 1) {
                        AbsFile file = MySubjects.getInstance()
                                .getSelectFileSubject().getSelectedFiles()
                                .get(0);
                        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
                            // 本地分享需要传递给第三方处理
                            tv_share.setEnabled(!file.isDirectory());
                            tv_open.setEnabled(true);
                        } else {
                            // 远程打开
                            tv_open.setEnabled(true);
                        }
                        // 都支持上传，下载，删除
                        tv_share.setEnabled(!file.isDirectory());
                        tv_download.setEnabled(true);
                        tv_upload.setEnabled(true);
                        tv_delete.setEnabled(true);
                    } else if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() > 1) {
                        tv_open.setEnabled(false);
                        tv_download.setEnabled(true);
                        tv_upload.setEnabled(true);
                        tv_share.setEnabled(false);
                        tv_delete.setEnabled(true);
                    }
                    // The label of the select-all button follows the all-selected flag and flips
                    // on each toggle.
                    if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                        ((TextView) actionBar_operate.getTag())
                                .setText(R.string.select_files_deselect_all);
                    } else {
                        ((TextView) actionBar_operate.getTag())
                                .setText(R.string.select_files_select_all);
                    }

                } while (false);
                break;
            case MySubjects.ID_DELETE:
                // Delete goes to the page that is showing. On the task and settings pages it is
                // dropped.
                if (currentFragment == FRAGMENT_LOCAL) {
                    fragmentLocal.deleteFiles();
                } else if (currentFragment == FRAGMENT_SERVER) {
                    fragmentServer.deleteFiles();
                }else if(currentFragment == FRAGMENT_CATE_FILES){
                    fragCateFiles.deleteFiles();
                }else if(currentFragment == FRAGMENT_CATE_PHOTO){
                    fragCatePhotos.deleteFiles();
                }
                break;
            case MySubjects.ID_RENAME:
                // The new name is the one stored by the rename dialog's confirm callback just
                // before it notified.
                String newName = MySubjects.getInstance().getRenameSubject().getNewName();
                if (currentFragment == FRAGMENT_LOCAL) {
                    fragmentLocal.renameFile(newName);
                } else if (currentFragment == FRAGMENT_SERVER) {
                    fragmentServer.renameFile(newName);
                }else if(currentFragment == FRAGMENT_CATE_FILES){
                    fragCateFiles.renameFile(newName);
                }else if(currentFragment == FRAGMENT_CATE_PHOTO){
                    fragCatePhotos.renameFile(newName);
                }
                break;
            case MySubjects.ID_MOVE_TO:
                // The local page uses moveFile, and the other three pages use moveFiles. All of
                // them receive the path stored on the move subject.
                SmartPath moveToPath = MySubjects.getInstance().getMoveToSubject().getPath();
                if (currentFragment == FRAGMENT_LOCAL) {
                    fragmentLocal.moveFile(moveToPath);
                } else if (currentFragment == FRAGMENT_SERVER) {
                    fragmentServer.moveFiles(moveToPath);
                }else if(currentFragment == FRAGMENT_CATE_FILES){
                    fragCateFiles.moveFiles(moveToPath);
                }else if(currentFragment == FRAGMENT_CATE_PHOTO){
                    fragCatePhotos.moveFiles(moveToPath);
                }
                break;
            case MySubjects.ID_COPY_TO:
                SmartPath copyToPath = MySubjects.getInstance().getCopyToSubject().getPath();
                if (currentFragment == FRAGMENT_LOCAL) {
                    fragmentLocal.copyFile(copyToPath);
                } else if (currentFragment == FRAGMENT_SERVER) {
                    fragmentServer.copyFiles(copyToPath);
                }else if(currentFragment == FRAGMENT_CATE_FILES){
                    fragCateFiles.copyFiles(copyToPath);
                }else if(currentFragment == FRAGMENT_CATE_PHOTO){
                    fragCatePhotos.copyFiles(copyToPath);
                }
                break;
        }
    }

    /**
     * 创建分享链接
     */
    private DialogLinkCreate.Builder dialogLinkCreate = null;

    /**
     * @param password 外链密码
     * @param time     过期时间
     * @param sender   发送人
     * @param message  留言
     * @param type     1为download外链,2为upload外链
     */
    private void createLink(final String password, final String time
            , final String sender, final String message, final int type) {
        // Type 1 selects the download-link endpoint; any other value selects the upload-link
        // endpoint. The same type later picks which base URL field is read from the response.
        String createAdr;

        if (type == 1) {
            createAdr = Contracts.getUrl("/?controller=explorer&operate=createDownloadLink");
        } else {
            createAdr = Contracts.getUrl("/?controller=explorer&operate=createUploadLink");
        }
        // These start empty, so the request still carries empty strings if a step below does not
        // set them.
        String type_nfs = "";
        String filePath = "";
        String url;

        try {
            AbsRemoteServer mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
            type_nfs = mServer.getProtocol().getTypeString();
            //在创建分享时，如果为NFS则需要在路径前加上地址中的路径部分
            if ("NFS".equals(type_nfs)) {
                url = mServer.getDisplayAddress();
                // An address with no '/' ("host:port") adds nothing.
                url = url.contains("/") ? url.substring(url.indexOf("/")) : "";
                // The address path, starting at its first slash, is put in front of the file path.
                // For example, "host/share" with file "/a.txt" gives "/share/a.txt".
                filePath = url + MySubjects.getInstance().getSelectFileSubject()
                        .getSelectedFiles().get(0).getFullPath().namePath();
                //非NFS则原始
            } else {
                filePath = MySubjects.getInstance().getSelectFileSubject()
                        .getSelectedFiles().get(0).getFullPath().namePath();
            }
            Log.e(TAG, "createLink: " + "filePath" + filePath + "url=" +
                    createAdr);
            // The server's user and password are encrypted with the public key before sending.
            // Only GeneralSecurityException from this encryption is caught below.
            String encryptedUser = TextUtil.encryptByPublicKey(MySubjects.getInstance().getServerSubject()
                    .getCurrentRemoteServer().getAccountInfos().getUser());
            String encryptedPassword = TextUtil.encryptByPublicKey(MySubjects.getInstance().getServerSubject()
                    .getCurrentRemoteServer().getAccountInfos().getPassword());
            Log.e(TAG, "createLink: " + MySubjects.getInstance().getServerSubject()
                    .getCurrentRemoteServer().getProtocol().getTypeString() + "||" + filePath);
            // An empty endpoint sends no request at all.
            if (!"".equals(createAdr)) {
                OkHttps.async(createAdr)
                        .bind(this)
                        .addBodyPara("password", password)
                        .addBodyPara("time", time)
                        .addBodyPara("sender", sender)
                        .addBodyPara("message", message)
                        .addBodyPara("filepath", filePath)
                        .addBodyPara("username", encryptedUser)
                        .addBodyPara("pwd", encryptedPassword)
                        .addBodyPara("protocol", type_nfs)
                        .setOnResMapper(mapper -> {
                            Log.e(TAG, "createLink: " + mapper);
                            // Only a code of 200 whose data holds a result is acted on. Other
                            // replies produce no message.
                            if (mapper.getInt("code") == 200) {
                                if (mapper.getMapper("data").has("result")) {
                                    boolean result = mapper.getMapper("data").getBool("result");
                                    if (result) {
                                        // The builder field holds the link dialog opened by the
                                        // operations popup. It is dismissed only on success, so a
                                        // failure leaves the form open for another try.
                                        dialogLinkCreate.dismiss();
                                        String uuid = mapper.getMapper("data").getString("uuid");
                                        String linkUrl;
                                        // The link is the scheme, host and HTTP port from
                                        // Contracts, followed by the base URL path the server
                                        // returned.
                                        if (type == 1) {
                                            linkUrl = Contracts.HEAD + Contracts.BASIC_URL + ":" + Contracts.PORT_HTTP + mapper.getMapper("data").getString("down_base_url");
                                        } else {
                                            linkUrl = Contracts.HEAD + Contracts.BASIC_URL + ":" + Contracts.PORT_HTTP + mapper.getMapper("data").getString("upload_base_url");
                                        }
                                        Log.e(TAG, "createLink: " + linkUrl);
                                        //复制到剪切板中
                                        StringUtils.copy(ActivityMain.this, linkUrl);
                                        AbsFile file = MySubjects.getInstance().getSelectFileSubject()
                                                .getSelectedFiles().get(0);
                                        //创建时间戳
                                        String timeSp = System.currentTimeMillis() + "";
                                        // The first argument is 1 for a file and 0 for a folder.
                                        // The millisecond timestamp records when the link was
                                        // created.
                                        ShareLink shareLink = new ShareLink(!file.isDirectory() ? 1 : 0, file.getFileName(), time, timeSp, type, uuid, sender, message, linkUrl);
                                        Log.e(TAG, "createLink: " + shareLink.toString());
                                        ShareLinkDb.getInstance().insertLink(shareLink);
                                        Toast.makeText(ActivityMain.this, getResources().getString(R.string.copy_link), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(ActivityMain.this, mapper.getMapper("data").getString("info"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .post();
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 打开文档树的结果
        if (requestCode == 8000) {
            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                // The granted tree URI is saved under the card path that asked for it. The delete
                // prompt that was held back in onClick is then shown.
                DocumentsUtils.saveTreeUri(this, treeUriPath, uri);
                showPopWindowDelete();
            }
        }
        // Only a switch-account reply from ActivityAccount leads to ActivitySwitchUser. Any other
        // result code is ignored.
        if (requestCode == REQUEST_SWITCH_ACCOUNT && resultCode == ActivityAccount.RESULT_SWITCH_ACCOUNT) {
            Intent intent = new Intent(this, ActivitySwitchUser.class);
            startActivity(intent);
        }else if (requestCode == REQUEST_ADD_SERVER && resultCode == ActivityThirdPartyOAuth.RESULT_ADD_SERVER) {
            // This branch reads resultData without a null check, so the add-server screen must
            // always return data with result code RESULT_ADD_SERVER.
            String serverStr = resultData.getStringExtra(ActivityThirdPartyOAuth.SERVER_STR);
            // 使用ServerContainer保存新服务器
            if (!TextUtils.isEmpty(serverStr)) {
                // The new server is matched by its identifier. If it is already in the list, the
                // stored instance becomes current and nothing is added. Otherwise it is appended
                // and the list is saved.
                AbsRemoteServer newServer = AbsRemoteServer
                        .loadFromString(getApplicationContext(), serverStr);
                List<AbsRemoteServer> serverList = ServerContainer.getInstance()
                        .getServerList();
                boolean isExist = false;
                AbsRemoteServer currentServer = newServer;
                for (AbsRemoteServer s : serverList) {
                    if (s.getServerIdentifier().equals(
                            newServer.getServerIdentifier())) {
                        isExist = true;
                        currentServer = s;
                        break;
                    }
                }
                if (!isExist) {
                    serverList.add(newServer);
                    ServerContainer.getInstance().save(this);
                }
                // 修改当前服务器为新服务器
                MySubjects.getInstance().getServerSubject()
                        .setCurrentServer(currentServer);
                // 通知服务器改变相应
                MySubjects.getInstance().getServerSubject().Notify();
            }
        }
        // Calling super passes results on, so fragments that started activities still get them.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * 分类选择的回调
     */
    public class PopCateCallback implements PopWindowCategories.SelectCategoryCallback {

        @Override
        public void onSelect(int index) {
            // Index 0 opens photos. Indexes 1, 3, 4 and 5 set a file type and then open the file
            // category; index 2 and other values do nothing. The type is set before switching so
            // refreshData and the title both use it.
            switch (index) {
                case 0:
                    switchFragment(FRAGMENT_CATE_PHOTO);
                    break;
                case 1:
                    fragCateFiles.setType(2);
                    switchFragment(FRAGMENT_CATE_FILES);
                    break;
                case 3:
                    fragCateFiles.setType(1);
                    switchFragment(FRAGMENT_CATE_FILES);
                    break;
                case 4:
                    fragCateFiles.setType(3);
                    switchFragment(FRAGMENT_CATE_FILES);
                    break;
                case 5:
                    fragCateFiles.setType(4);
                    switchFragment(FRAGMENT_CATE_FILES);
                    break;
            }
        }
    }

    /**
     * 处理退出广播的类
     */
    class ShutDownBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key is read exactly as written. Only a value of 1 acts: it finishes this
            // instance and starts a fresh ActivityMain with CLEAR_TOP, so activities above it are
            // removed.
            int isClose=intent.getIntExtra("CLOSE_ALL\n", 0);
            if(isClose==1){
                finish();
                Intent i = new Intent(ActivityMain.this, ActivityMain.class);
                //清除栈中其上的activity
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

    }

    /**
     * 监听网络状态变化，更新网络状态
     */
    class NetworkConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi is checked before mobile, so when both are connected the state is 0. Mobile
            // only gives 1, and neither gives 2.
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            //获取手机移动流量状态
            NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            //获取手机wifi网络状态
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifi != null && wifi.isConnected()) {//wifi
                Log.i(TAG, "wifi connected");
                NetworkUtil.networkState = 0;
            } else if (mobile != null && mobile.isConnected()) {//移动流量
                Log.i(TAG, "mobile connected");
                NetworkUtil.networkState = 1;
            } else {//无网络状态
                Log.i(TAG, "disconnected");
                NetworkUtil.networkState = 2;
            }
        }
    }

    /**
     * 处理打开文件夹的Activity Action
     */
    class OpenFolderBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the same extras as onNewIntent, so a broadcast and a relaunch locate a file
            // the same way.
            int serverIdx = intent.getIntExtra(KEY_SERVER_INDEX, -1);
            String folderNamePath = intent.getStringExtra(KEY_FOLDER_NAME_PATH);
            String folderIdPath = intent.getStringExtra(KEY_FOLDER_ID_PATH);
            String fileName = intent.getStringExtra(KEY_FILE_NAME);
            String fileId = intent.getStringExtra(KEY_FILE_ID);
            locateFile(serverIdx, folderNamePath, folderIdPath, fileName, fileId);
        }
    }

    /**
     * 分享到的回调
     */
    class MyShareCallback implements PopWindowShareTo.ShareToCallback {

        @Override
        public void shareTo(int type) {
            // Only these three type codes start a share. Any other value is ignored.
            switch (type) {
                case 100000: // QQ
                    shareToQQ();
                    break;
                case 100001: // 微信
                    shareToWechat();
                    break;
                case 100002: // 朋友圈
                    shareToTimeLine();
                    break;
            }
        }
    }

    /**
     * 操作的按钮的回调
     */
    class SimplePopOperationCallback implements PopWindowOperation.PopOperationCallback {

        /**
         * Rename uses the first selected file. Local files always allow it, and remote files ask
         * their protocol, passing whether the file is a folder.
         */
        @Override
        public void rename() {
            // Get the first selected file
            AbsFile selectedFile = MySubjects.getInstance().getSelectFileSubject()
                    .getSelectedFiles().get(0);
            boolean isSupportRename = true;
            if (selectedFile.getAttachedServer() instanceof AbsRemoteServer) {
                AbsRemoteServer remoteServer = (AbsRemoteServer) selectedFile.getAttachedServer();
                isSupportRename = remoteServer.getProtocol().isSupportRename(selectedFile.isDirectory());
            }
            if (isSupportRename) {
                String name = selectedFile.getFileName();
                int postion = name.lastIndexOf(".");
                // Only the name before the last dot is preselected. "report.pdf" selects 6
                // characters, "report". A name like ".bashrc" (dot at 0) or "README" (no dot)
                // selects the whole name.
                int limit = postion > 0 ? postion : name.length();
                new DialogEditText.Builder(ActivityMain.this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.rename_title)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.rename_hint)
                        .setContentText(selectedFile.getFileName())
                        .setSelectTextWidth(limit)
                        .setRequestFocus()
                        .setConfirmCallback(new DialogEditText.ConfirmCallback() {
                            @Override
                            public void confirm(CharSequence text) {
                                // A name that fails the folder-name check shows a toast and keeps
                                // the dialog's input from being applied.
                                if (!FileUtil.isFolderLegal(text)) {
                                    Toast.makeText(ActivityMain.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                MySubjects.getInstance().getRenameSubject().setNewName(text.toString());
                                MySubjects.getInstance().getRenameSubject().Notify();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(ActivityMain.this, R.string.rename_unsupported, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void move() {
            // Get the first selected file
            AbsFile selectedFile = MySubjects.getInstance().getSelectFileSubject()
                    .getSelectedFiles().get(0);
            // local file opens ActivityMoveToLocal, remote file opens ActivityMoveToServer
            boolean isSupportMove = true;
            boolean isLocal;
            // The class of the attached server decides locality. A remote protocol may refuse the
            // move for this file or folder.
            if (selectedFile.getAttachedServer() instanceof AbsRemoteServer) {
                AbsRemoteServer remoteServer = (AbsRemoteServer) selectedFile.getAttachedServer();
                isSupportMove = remoteServer.getProtocol().isSupportMove(selectedFile.isDirectory());
                isLocal = false;
            } else {
                isLocal = true;
            }
            boolean isAllowed = isSupportMove;

            // Local files go to the local move screen and remote files to the server move screen.
            // Both screens read the shared selection.
            if (isAllowed) {
                if (isLocal) {
                    Intent i = new Intent(ActivityMain.this, ActivityMoveToLocal.class);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(ActivityMain.this, ActivityMoveToServer.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(ActivityMain.this, R.string.move_unsupported, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void copy() {
            // Get the first selected file
            AbsFile selectedFile = MySubjects.getInstance().getSelectFileSubject()
                    .getSelectedFiles().get(0);
            // local file opens ActivityCopyToLocal, remote file opens ActivityCopyToServer
            boolean isLocal;
            boolean isSupportCopy = true;
            // Copy follows the same rules as move, using the protocol's copy support.
            if (selectedFile.getAttachedServer() instanceof AbsRemoteServer) {
                AbsRemoteServer remoteServer = (AbsRemoteServer) selectedFile.getAttachedServer();
                isSupportCopy = remoteServer.getProtocol().isSupportCopy(selectedFile.isDirectory());
                isLocal = false;
            } else {
                isLocal = true;
            }
            boolean isAllowed = isSupportCopy;
            if (isAllowed) {
                if (isLocal) {
                    Intent i = new Intent(ActivityMain.this, ActivityCopyToLocal.class);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(ActivityMain.this, ActivityCopyToServer.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(ActivityMain.this, R.string.copy_unsupported, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void transmit() {
            // Transmit opens ActivityTransmitServer only from the server or category pages. From
            // the local, task or settings page the tap does nothing.
            if (currentFragment == FRAGMENT_SERVER || currentFragment == FRAGMENT_CATE_FILES
                    || currentFragment == FRAGMENT_CATE_PHOTO) {
                Intent intent = new Intent(ActivityMain.this, ActivityTransmitServer.class);
                startActivity(intent);
            }
        }

        @Override
        public void showDetail() {
            // Details are shown for the first selected file only.
            AbsFile selectedFile = MySubjects.getInstance().getSelectFileSubject()
                    .getSelectedFiles().get(0);
            DialogFileDetail dialog = new DialogFileDetail(ActivityMain.this, selectedFile, R.style.customizedDialog);
            dialog.show();
        }

        @Override
        public void downloadLink() {
            // The builder is stored in the field so createLink can dismiss it on success. Download
            // links pass type 1.
            dialogLinkCreate = new DialogLinkCreate.Builder(ActivityMain.this);

            dialogLinkCreate.setLink_title(getString(R.string.file_down_link))
                    .setConfirmCallback(new DialogLinkCreate.ConfirmCallback() {
                        @Override
                        public void confirm(String password, String time, String sender, String message) {
                            createLink(password, time, sender, message, 1);
                        }
                    }).show();
        }

        @Override
        public void uploadLink() {
            // Upload links pass type 2. They reuse the same field, so opening this dialog replaces
            // the reference to any earlier link dialog.
            dialogLinkCreate = new DialogLinkCreate.Builder(ActivityMain.this);

            dialogLinkCreate.setLink_title(getString(R.string.file_upload_link))
                    .setConfirmCallback(new DialogLinkCreate.ConfirmCallback() {
                        @Override
                        public void confirm(String password, String time, String sender, String message) {
                            createLink(password, time, sender, message, 2);
                        }
                    }).show();
        }

    }

    //注册到微信
    private void regToWx() {
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The downloaded APK is expected under a fixed name in the app's external Downloads
            // folder. The broadcast's own content is not read.
            String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/update_ufile.apk";
            install(path);
        }
    }

    /**
     * On Android N and later, the APK is opened through the FileProvider content URI with a read
     * grant. Older versions get a plain file URI. Both use the package-archive MIME type.
     */
    private void install(String path) {
        Log.i(TAG, "开始执行安装: " + path);
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "cn.fentelin.ufile.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Log.w(TAG, "正常进行安装");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * The version request runs on its own thread. Only when an upgrade is needed is the result
     * posted to mHandler, 1000 ms later, and the dialog is built there.
     */
    private void getVersionMsg() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VersionMsg versionMsg = UpgradeUtils.getVersionMsg();
                if (versionMsg != null) {
                    boolean isNeedUpgrade = UpgradeUtils.shouldUpgrade(getApplicationContext(), versionMsg.getVersionCode());
                    if (isNeedUpgrade) {
                        Message message = Message.obtain();
                        message.what = WHAT_UPGRADE;
                        message.obj = versionMsg;
                        mHandler.sendMessageDelayed(message, 1000);
                    }
                }
            }
        }).start();
    }


    /**
     * Each "records" broadcast carries one BackupRecordsInfo parcel, which is stored in RecordsDb
     * as it arrives.
     */
    class BackupRecords extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            BackupRecordsInfo info = intent.getParcelableExtra("records");
            RecordsDb.getInstance().insertRecords(info);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Wraps the binder in the IBackupService interface, then checks the saved settings for
            // the three backup types.
            backupService = IBackupService.Stub.asInterface(service);
            Log.e(TAG, "onServiceConnected: ");
            SharedPreferences sp = Configurations.getSP(getApplicationContext());
            try {
                // Each auto backup starts only when its folder id is non-empty and its auto-start
                // flag is true.
                if (!sp.getString(Configurations.BACKUP_SERVER_ALBUM_FOLDER_ID, "").equals("") &&
                        sp.getBoolean(Configurations.BACKUP_SERVER_AUTO_START_PHOTO, false)) {
                    backupService.startAutoBackup(BackupType.PHOTO);
                }
                if (!sp.getString(Configurations.BACKUP_SERVER_VIDEO_FOLDER_ID, "").equals("") &&
                        sp.getBoolean(Configurations.BACKUP_SERVER_AUTO_START_VIDEO, false)) {
                    backupService.startAutoBackup(BackupType.VIDEO);
                }
                if (!sp.getString(Configurations.BACKUP_SERVER_FILES_FOLDER_ID, "").equals("") &&
                        sp.getBoolean(Configurations.BACKUP_SERVER_AUTO_START_FOLDER, false)) {
                    backupService.startAutoBackup(BackupType.FILES);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    /**
     * BIND_AUTO_CREATE creates the backup service if it is not running. The binding lasts until
     * onDestroy unbinds mConnection.
     */
    private void bindBackupService() {
        Intent intent = new Intent(this, BackupService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    //检查悬浮窗权限
    @SuppressLint("NewApi")
    public boolean checkAlertWindowsPermission(Context context) {
        // Calls AppOpsManager.checkOp by reflection with the op code as written, the calling uid
        // and this package. Only MODE_ALLOWED counts as granted. A missing service returns false,
        // and any exception during reflection falls through to true.
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Class localClass = object.getClass();
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = localClass.getMethod("checkOp", arrayOfClass);
            if (method == null) {
                return false;
            }
            Object[] arrayOfObject = new Object[3];
            arrayOfObject[0] = Integer.valueOf(24);
            // Outside a binder call this is the app's own uid, which is the case when onResume's
            // delayed Runnable calls this method.
            arrayOfObject[1] = Integer.valueOf(Binder.getCallingUid());
            arrayOfObject[2] = context.getPackageName();
            int m = (Integer) method.invoke(object, arrayOfObject);
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            // 反射失败时视为已授权
        }
        return true;
    }

    /**
     * 打开浏览器新界面
     */
    public static void openBrowser(Context context, String url) {
        // The chooser is started only if some activity can handle the URL. Otherwise a toast asks
        // the user to install a browser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.resolveActivity(context.getPackageManager());
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }
    }

}
