/*
 * Abstract backup screen for one file category (given by getType) that drives and mirrors a remote
 * BackupService. onCreate lets the subclass build the layout, finds controls and binds the
 * service. On connection the IBackupListener stub is registered, and each service callback is
 * turned into a Message for mHandler, so UI changes run on the main thread. The handler sends
 * these to onBackupStarted, onNotifyDifFiles, onReceiveProgress and onBackupFinished. These switch
 * between the button panel and the progress panel with a two-half 3D rotation. backupService is
 * null until the connection arrives.
 */
package cn.fentelin.ufile.backup.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.animation.Rotate3DAnimation;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.IBackupListener;
import cn.fentelin.ufile.backup.IBackupService;
import cn.fentelin.ufile.backup.ProgressEntity;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.widgets.controls.ProgressIndicator;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemToggle;

import com.githang.statusbar.StatusBarCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class ActivityBackupBase extends BaseActivity implements View.OnClickListener,
        ViewSettingItemToggle.OnToggleListener, ViewSettingItemNavigation.OnNavigatedListener {

    private static final String TAG = "ACTIVITY_BACKUP";

    public static int categoryToReopen = -1;

    /**
     * Animation kinds passed to doAnimation and kept by DisplayNextView to decide which panel
     * appears when the rotation is edge-on.
     */
    private static final int ANIMATION_START_BACKUP = 1;
    private static final int ANIMATION_END_BACKUP = 2;

    /**
     * Delay in milliseconds before the auto-backup toggle is re-enabled by a delayed
     * MSG_ENABLE_TOGGLE after each toggle.
     */
    private static final int ENABLE_INTERVAL = 2000;

    /**
     * Bundle keys used to carry listener callback data, which arrives on binder threads, into
     * mHandler messages.
     */
    private static final String DIF_FILES_COUNT = "DIF_FILES_COUNT";
    private static final String PROGRESS_INDEX = "PROGRESS_INDEX";
    private static final String PROGRESS_COUNT = "PROGRESS_COUNT";
    private static final String PROGRESS_VALUE = "PROGRESS_VALUE";
    private static final String PROGRESS_PATH = "PROGRESS_PATH";
    private static final String PROGRESS_ALLCOUNT = "PROGRESS_ALLCOUNT";


    /**
     * Message codes for mHandler: codes 1 to 6 come from the listener stub, and MSG_ENABLE_TOGGLE
     * is posted with a delay by onToggle.
     */
    private static final int MSG_AUTO_BACKUP_STARTED = 1;
    private static final int MSG_AUTO_BACKUP_STOPPED = 2;
    private static final int MSG_BACKUP_STARTED = 3;
    private static final int MSG_DIF_FILES = 4;
    private static final int MSG_PROGRESS = 5;
    private static final int MSG_BACKUP_FINISHED = 6;
    private static final int MSG_ENABLE_TOGGLE = 120;

    protected ViewGroup layout_container;
    protected ViewGroup layout_progress;
    protected ViewGroup layout_buttons;

    protected ViewSettingItemToggle item_auto_backup;
    protected ViewSettingItemNavigation item_select_folder;
    protected ViewSettingItemNavigation item_backup_records;
    protected Button btn_start;
    protected Button btn_inspect;
    protected TextView tv_allbackup;
    protected TextView tv_cancel;
    protected TextView tv_progress;
    protected ProgressIndicator pi;

    protected String autoBackupKey;
    /**
     * Format string loaded in initializeState and always given two integers, done and total; for
     * example String.format(txtProgress, 3, 10) shows 3 of 10.
     */
    protected String txtProgress;

    /**
     * Remote interface to the backup service; null until onServiceConnected sets it, so callers
     * check it (and binder liveness) before use.
     */
    protected IBackupService backupService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder, and registering the listener for this type makes the
            // service push monitor, progress and finish events back to this screen.
            ActivityBackupBase.this.backupService = IBackupService.Stub.asInterface(service);
            try {
                ActivityBackupBase.this.backupService.registerListener(getType(), listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Pulls state the service may already hold, such as a backup in progress or an
            // auto-backup monitor, and enables the toggle that findControls left disabled.
            ActivityBackupBase.this.refreshServiceState();
            // When auto backup is configured for this type, a full backup starts as soon as the
            // service is reachable; the start button stays disabled until onBackupFinished
            // re-enables it.
            if (Configurations.getAutoBackup(ActivityBackupBase.this, getType())) {
                try {
                    ActivityBackupBase.this.btn_start.setEnabled(false);
                    ActivityBackupBase.this.backupService.doFullBackup(getType());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_BACKUP_STARTED:
                    item_auto_backup.setValue(true);
                    break;
                case MSG_AUTO_BACKUP_STOPPED:
                    item_auto_backup.setValue(false);
                    break;
                case MSG_BACKUP_STARTED:
                    onBackupStarted();
                    break;
                case MSG_ENABLE_TOGGLE:
                    item_auto_backup.setEnabled(true);
                    break;
                case MSG_DIF_FILES:
                    Bundle difData = msg.getData();
                    int filesCount = difData.getInt(DIF_FILES_COUNT);
                    onNotifyDifFiles(filesCount);
                    break;
                case MSG_PROGRESS:
                    Bundle progressData = msg.getData();
                    // A count of -1 is passed to the subclass as setbackupednum(-1) and skips
                    // every other progress update.
                    if (progressData.getInt(PROGRESS_COUNT) == -1) {
                        setbackupednum(-1);
                        break;
                    }
                    // Progress bar updates apply only while the progress panel is already shown
                    // and the total is positive; showing the panel is left to onBackupStarted's
                    // animation or to refreshServiceState.
                    if (layout_progress.getVisibility()==View.VISIBLE&&progressData.getInt(PROGRESS_COUNT) > 0) {
                        onReceiveProgress(progressData.getInt(PROGRESS_INDEX), progressData.getInt(PROGRESS_COUNT), progressData.getString(PROGRESS_PATH), progressData.getInt(PROGRESS_VALUE));
                    }
                    // Positive indexes are passed to the subclass as the number of files backed up
                    // so far.
                    if (progressData.getInt(PROGRESS_INDEX)>0) {
                        setbackupednum(progressData.getInt(PROGRESS_INDEX));
                    }
                    break;
                case MSG_BACKUP_FINISHED:

                    onBackupFinished();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on binder threads, so each callback only builds a Message from mHandler's pool;
     * sendToTarget then delivers it to mHandler for the real work.
     */
    private IBackupListener listener = new IBackupListener.Stub() {

        @Override
        public void onNotifyMonitorStarted() throws RemoteException {
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_AUTO_BACKUP_STARTED;
            msg.sendToTarget();
        }

        @Override
        public void onNotifyMonitorStopped() throws RemoteException {
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_AUTO_BACKUP_STOPPED;
            msg.sendToTarget();
        }

        @Override
        public void onNotifyBackupStarted() throws RemoteException {
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_BACKUP_STARTED;
            msg.sendToTarget();
        }

        @Override
        public void onNotifyDifFiles(int files) throws RemoteException {
            Log.e(TAG, "onNotifyDifFiles: " + files);
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_DIF_FILES;
            Bundle data = new Bundle();
            data.putInt(DIF_FILES_COUNT, files);
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public void onNotifyProgress(ProgressEntity entity) throws RemoteException {
            Log.e(TAG, "onNotifyDifFiles: " + entity.path);
            // Copies the entity fields into the Bundle, with totalCount stored under
            // PROGRESS_COUNT, which the handler checks for -1 and for being above zero.
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_PROGRESS;
            Bundle data = new Bundle();
            data.putString(PROGRESS_PATH, entity.path);
            data.putInt(PROGRESS_INDEX, entity.index);
            data.putInt(PROGRESS_COUNT, entity.totalCount);
            data.putInt(PROGRESS_VALUE, entity.progress);
            data.putInt(PROGRESS_ALLCOUNT, entity.allCount);
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public void onNotifyBackupFinished() throws RemoteException {
            Log.e(TAG, "onNotifyBackupFinished: ");
            Message msg = ActivityBackupBase.this.mHandler.obtainMessage();
            msg.what = MSG_BACKUP_FINISHED;
            msg.sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        // Order matters: initView must set the layout before findControls looks up views,
        // initializeState needs item_auto_backup, and binding comes last so callbacks find the
        // controls ready.
        super.onCreate(b);
        initView();
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);
        initActionBar();
        findControls();
        initializeState();
        bindService();
        showBackupFolders();
    }

    protected abstract void showBackupFolders();

    protected abstract void initView();

    protected abstract void initActionBar();

    @Override
    protected void onResume() {
        super.onResume();
        // Before the connection exists backupService is null, and onServiceConnected starts the
        // auto backup itself; later resumes start it again here.
        if (backupService != null) {
            if (Configurations.getAutoBackup(this, getType())) {
                try {
                    backupService.doFullBackup(getType());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        refreshServiceState();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only while the binder is alive, but always unbinds so the connection is
        // released with the activity.
        if (backupService != null && backupService.asBinder().isBinderAlive()) {
            try {
                backupService.unregisterListener(getType(), listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindService(mConnection);

        super.onDestroy();
    }

    protected final void findControls() {
        // Resets the shared ActivityMain.backup flag to 0 unless it is 2; onClick sets it to 1
        // before inspecting remote folders.
        if (ActivityMain.backup != 2)  {
            ActivityMain.backup = 0;
        }
        layout_container = (ViewGroup) findViewById(R.id.layout_container);

        layout_progress = (ViewGroup) findViewById(R.id.layout_total_progress);
        // The progress panel starts hidden, so the button panel shows until a backup starts or
        // progress for a running one is replayed.
        layout_progress.setVisibility(View.GONE);
        layout_buttons = (ViewGroup) findViewById(R.id.layout_buttons);

        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        // With auto backup configured on, the cancel link is hidden; onToggle shows or hides it
        // again.
        if (Configurations.getAutoBackup(this, getType())) {
            tv_cancel.setVisibility(View.GONE);
        }

        //最后备份完成时间
        tv_allbackup = (TextView) findViewById(R.id.tv_allbackup);
        tv_allbackup.setVisibility(View.INVISIBLE);
        pi = (ProgressIndicator) findViewById(R.id.pi);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_inspect = (Button) findViewById(R.id.btn_inspect);
        btn_inspect.setOnClickListener(this);
        item_auto_backup = (ViewSettingItemToggle) findViewById(R.id.item_auto_backup);
        item_auto_backup.setOnToggleListener(this);
        // Stays disabled until refreshServiceState reads the real auto-backup state from a live
        // service.
        item_auto_backup.setEnabled(false);
        item_auto_backup.setIv_img(false);
        item_select_folder = (ViewSettingItemNavigation) findViewById(R.id.item_select_folder);
        item_select_folder.setOnNavigatedListener(this);
        item_select_folder.setTv_img(false);
        item_backup_records = (ViewSettingItemNavigation) findViewById(R.id.item_backup_records);
        // The records item opens the already-backed-up view through this lambda, passing the
        // category as the "type" extra.
        item_backup_records.setOnClickListener(v -> startActivity(new Intent(this, ActivityBackupPhotoAlready.class).putExtra("type", getType())));//备已备份内容页面
        item_backup_records.setTv_img(false);
    }

    protected void initializeState() {
        txtProgress = this.getText(R.string.backup_progress_txt).toString();
        item_auto_backup.setValue(false);
    }

    protected void refreshServiceState() {
        // Replays a running backup's current progress into the UI, so reopening the screen
        // mid-backup shows the progress panel with its counts. Because the catch returns, a
        // RemoteException leaves the toggle disabled.
        if (backupService != null && backupService.asBinder().isBinderAlive()) {
            try {
                if (backupService.getIsInBackup(getType()) && backupService.getBackupProgress(getType()) != null) {
                    ProgressEntity e = backupService.getBackupProgress(getType());
                    onReceiveProgress(e.index, e.totalCount, e.path, e.progress);
                }
                boolean autoBackup = backupService.getIsInAutoBackup(getType());
                item_auto_backup.setEnabled(true);
                item_auto_backup.setValue(autoBackup);
            } catch (RemoteException e) {
                return;
            }
        }
    }

    protected void bindService() {
        bindService(new Intent(this, BackupService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Start runs three checks in order: the subclass's folder check, then network availability,
     * then whether the current network may transmit (the Wi-Fi toast). Each failure shows its
     * toast, if any, and returns without starting.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_inspect: {
                ActivityMain.backup = 1;
                inspectRemoteFolders();
                break;
            }
            case R.id.btn_start: {
                if (!this.checkBackupFolders()) return;
                if (!NetworkUtil.networkAvailable()) {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!NetworkUtil.shouldAllowTransmit()) {
                    Toast.makeText(this, R.string.network_wifi_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                this.startFullBackup();
                break;
            }
            case R.id.tv_cancel: {
                this.cancelCurrentTask();
                break;
            }
            case R.id.item_backup_records: {
                startActivity(new Intent(this, ActivityBackupPhotoAlready.class).putExtra("type", getType()));//备已备份内容页面
                break;
            }
        }
    }

    public void onToggle(View v, boolean value) {
        if (v.getId() == R.id.item_auto_backup) {
            ((ViewSettingItemToggle) v).setValue(!value);
            Log.e(TAG, "onToggle:!value " + !value);
            //如果开启自动备份，隐藏取消按钮
            if (!value)
                tv_cancel.setVisibility(View.VISIBLE);
            else
                tv_cancel.setVisibility(View.GONE);
            try {
                boolean isAutoBackup = backupService.getIsInAutoBackup(getType());
                Log.i(TAG, "auto backup " + (isAutoBackup ?
                        "on" : "off, and trying to turn it " + (value ? "on" : "off")));
                // Calls the service only when the request differs from its state; otherwise the
                // control is set to the service's actual state.
                if (isAutoBackup && !value) {
                    backupService.stopAutoBackup(getType());
                } else if (!isAutoBackup && value) {
                    backupService.startAutoBackup(getType());
                } else {
                    ((ViewSettingItemToggle) v).setValue(isAutoBackup);
                    Log.e(TAG, "onToggle:setValue " + isAutoBackup);
                }
            } catch (RemoteException e) {
                Log.i(TAG, "remote error occurred while turning it " + (value ? "on" : "off"));
            }

            // Blocks repeated toggling for ENABLE_INTERVAL, whatever the outcome, until the
            // delayed message re-enables it.
            item_auto_backup.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_ENABLE_TOGGLE, ENABLE_INTERVAL);
        }
    }

    public void onNavigated(View v) {
        if (v.getId() == R.id.item_select_folder) {
            selectFolders();
        }
    }

    protected void startFullBackup() {
        // Disables start and hides the last-finish text at once; the button comes back only
        // through onBackupFinished.
        btn_start.setEnabled(false);
        tv_allbackup.setVisibility(View.INVISIBLE);

        if (backupService != null && backupService.asBinder().isBinderAlive()) {
            Log.e(TAG, "startFullBackup:  ACTIVITY_BACKUP");
            try {
                // Asks for a full backup only when none is already running for this type, so
                // repeated taps do not queue a second one.
                if (!backupService.getIsInBackup(getType())) {
                    Log.e(TAG, "doFullBackup:  ACTIVITY_BACKUP");
                    backupService.doFullBackup(getType());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void cancelCurrentTask() {
        // With no live service there is nothing to cancel, so no dialog is shown.
        if (backupService == null || !backupService.asBinder().isBinderAlive()) {
            return;
        }
        DialogAlert.Builder builder = new DialogAlert.Builder(this);
        builder.setTitle(R.string.backup_cancel_prompt_title);
        builder.setConfirmPrompt(R.string.confirm);
        builder.setCancelPrompt(R.string.cancel);
        // The current task stops only when the dialog is confirmed; cancelling the dialog does
        // nothing.
        builder.setConfirmCallback(new DialogAlert.ConfirmCallback() {
            @Override
            public void confirm() {
                try {
                    backupService.stopCurrentBackupTask(getType());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    protected abstract void inspectRemoteFolders();

    protected abstract boolean checkBackupFolders();

    protected abstract void selectFolders();

    protected abstract void saveBackupFolders(HashMap<String, String> folders);

    protected abstract void setbackupednum(int n);

    protected abstract String getfinishtext();

    /**
     * Category key passed to every service and Configurations call, so one service can serve
     * several backup screens.
     */
    abstract int getType();

    //    Animation
    private void doAnimation(int anim) {
        // Both kinds first turn the container from 0 to 90 degrees; the kind only decides which
        // panel DisplayNextView shows at the edge-on point.
        switch (anim) {
            case ANIMATION_START_BACKUP:
                this.applyRotation(anim, 0, 90);
                break;
            case ANIMATION_END_BACKUP:
                this.applyRotation(anim, 0, 90);
                break;
            default:
                break;
        }

    }

    private void applyRotation(int anim, float start, float end) {
        // Pivots around the container's current centre, so this needs a laid-out container;
        // fillAfter holds the 90-degree pose until the second half starts.
        final float centerX = layout_container.getWidth() / 2.0f;
        final float centerY = layout_container.getHeight() / 2.0f;
        Rotate3DAnimation r = new Rotate3DAnimation(start, end, centerX, centerY, 310.0f, true);
        r.setDuration(500);
        r.setFillAfter(true);
        r.setInterpolator(new DecelerateInterpolator());
        r.setAnimationListener(new DisplayNextView(anim));
        layout_container.startAnimation(r);
    }

    /**
     * Second half of the flip: after the first half, it swaps panels while the container is
     * edge-on, then rotates from 90 back to 0 over 500 ms.
     */
    private final class DisplayNextView implements Animation.AnimationListener {

        private final int animType;

        private DisplayNextView(int animType) {
            this.animType = animType;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            float centerX = layout_container.getWidth() / 2.0f;
            float centerY = layout_container.getHeight() / 2.0f;
            Rotate3DAnimation rotation =
                    new Rotate3DAnimation(90, 0, centerX, centerY, 310.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            // Switching visibility at the midpoint hides the swap; focus moves to the panel being
            // shown.
            if (this.animType == ANIMATION_START_BACKUP) {
                layout_buttons.setVisibility(View.GONE);
                layout_progress.setVisibility(View.VISIBLE);
                layout_progress.requestFocus();
            } else if (this.animType == ANIMATION_END_BACKUP) {
                layout_progress.setVisibility(View.GONE);
                layout_buttons.setVisibility(View.VISIBLE);
                layout_buttons.requestFocus();
            }
            layout_container.startAnimation(rotation);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * 开始备份的时候，执行它
     */
    protected void onBackupStarted() {
        // Flips from buttons to the progress panel and shows 0 of 0 until MSG_DIF_FILES supplies
        // the total.
        doAnimation(ANIMATION_START_BACKUP);
        tv_allbackup.setVisibility(View.INVISIBLE);

        btn_start.setEnabled(false);
        tv_progress.setText(String.format(txtProgress, 0, 0));
    }

    /**
     * 备份完成的时候，执行它
     */
    protected void onBackupFinished() {
        // Animates back only if the progress panel is showing, so a finish while buttons are
        // already visible does not flip the container.
        if (layout_progress.getVisibility() == View.VISIBLE) {
            doAnimation(ANIMATION_END_BACKUP);
        }
        btn_start.setEnabled(true);
        // With monitored paths configured, shows the subclass's finish text plus the current time
        // in the month.day hour:minute pattern; otherwise prompts the user to select a backup
        // path.
        if (Configurations.getBackupMonitorPath(this, getType()).size() > 0) {
            tv_allbackup.setText(getfinishtext()+",完成时间:"+new SimpleDateFormat("MM.dd HH:mm").format(new Date()));
        } else {
            tv_allbackup.setText(getString(R.string.backup_path_select));
        }
        tv_allbackup.setVisibility(View.VISIBLE);

        tv_progress.setText(String.format(txtProgress, 0, 0));
    }

    /**
     * 备份等待时
     */
    protected void onNotifyDifFiles(int files) {
        // Resets the indicator to zero with capacity set to the pending file count; 12 files gives
        // an empty bar and the text 0 of 12.
        pi.setProgress(0);
        pi.setCapacity(files);
        tv_progress.setText(String.format(txtProgress, 0, files));
    }

    /**
     * 备份中执行
     */
    protected void onReceiveProgress(int index, int count, String path, int progress) {
        // Totals of zero or less are ignored. Capacity is set before progress so the index fits
        // the new range; a hidden progress panel is shown directly, without the animation, for
        // example when refreshServiceState replays a running backup.
        if (count > 0) {
            pi.setCapacity(count);
            pi.setProgress(index);
            if (layout_progress.getVisibility() != View.VISIBLE) {
                layout_progress.setVisibility(View.VISIBLE);
                layout_buttons.setVisibility(View.GONE);
            }
            tv_progress.setText(String.format(txtProgress, index, count));
        }
    }
}
