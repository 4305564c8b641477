/*
 * Runs automatic backup for one file category, with a subclass supplying the type, filter, counts
 * and notification details. A main-thread Handler ticks every five seconds, and each tick that
 * finds no backup running and the network allowed queues a scan on a single-thread executor. The
 * scan asks FileCompareUtil for files that differ from the remote copy, uploads them in parallel
 * on a five-thread pool, waits on a latch, then compares again to build a success/fail record that
 * it broadcasts. The volatile flags and progress fields are written by worker threads and read by
 * the binder-facing getters, and taskCancelFlag is shared by every running upload.
 */
package cn.fentelin.ufile.backup.service.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupRecordsInfo;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.ProgressEntity;
import cn.fentelin.ufile.backup.data.BackupEntity;
import cn.fentelin.ufile.backup.data.BackupTask;
import cn.fentelin.ufile.backup.data.FileNode;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.backup.service.util.FileCompareUtil;
import cn.fentelin.ufile.backup.service.util.MyFileObserver;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses must make getType() usable during construction, because the constructor calls it
 * through setBackupPath and resetState before subclass fields are assigned.
 */
public abstract class AbsAutoBackupService implements IAutoBackupService {
    private static final String TAG = "AUTO_BACKUP_SERVICE";
    public static final int MAX_RETRY_TIMES = 5;
    /**
     * Delay in milliseconds before the first tick after monitoring starts, and between later
     * ticks.
     */
    private static final long AUTO_BACKUP_INTERVAL = 5000;
    /**
     * The Handler's message code; removeMessages with it cancels the pending tick.
     */
    private static final int AUTO_BACKUP_TICK = 123;

    /**
     * Size of multiTaskThreadPool, so at most five uploads of one scan run at the same time.
     */
    final int BACKUP_THREAD_COUNT = 5;
    private BackupService backupService;

    /**
     * Full scans and single-file increment backups share this one thread, so they run one after
     * another and never overlap.
     */
    protected ExecutorService singleThreadPool;
    protected ExecutorService multiTaskThreadPool;

    /**
     * Maps the absolute path of a local monitored directory to the remote folder name it is backed
     * up into. Keys drive local lookups and values are matched against remote folder names.
     */
    HashMap<String, String> monitorDirectories;
    AbsRemoteServer remoteServer;
    BackupPathEntity backupPathEntity;
    List<MyFileObserver> observers;

    volatile boolean isInBackup = false;
    volatile boolean isInMonitoring = false;
    /**
     * Set by stopCurrentBackupTask, or by a worker that finds the server unreachable. Running
     * BackupTasks see it through checkPauseFlag, and it is cleared at the start and end of each
     * run.
     */
    volatile boolean taskCancelFlag = false;
    /**
     * An increment run removes its file's path from this set when it finishes, whatever the
     * outcome.
     */
    private Set<String> incrementBackupSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Snapshot of the last reported file and position, returned by getBackupProgress() to callers
     * on other threads.
     */
    volatile String currentPath = "";
    volatile int currentIndex = 0;
    volatile int currentCount = 0;
    volatile int currentProgress = 0;

    /**
     * While false, initNotification and updateNotification return at once, so notificationManager,
     * remoteViews and notification stay null.
     */
    boolean showNotification = false;
    protected Notification notification;
    protected NotificationManager notificationManager;
    protected RemoteViews remoteViews;
    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * service. Each tick reposts itself, so the chain repeats every interval until the message is
     * removed.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUTO_BACKUP_TICK) {
                doScheduledBackup();
                sendEmptyMessageDelayed(AUTO_BACKUP_TICK, AUTO_BACKUP_INTERVAL);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Order matters: setBackupPath loads the server and monitored folders before resetState can
     * start ticking, and initNotification comes last.
     */
    public AbsAutoBackupService(BackupService backupService, BackupPathEntity backupPathEntity) {
        this.observers = new ArrayList<>();
        this.backupService = backupService;
        this.singleThreadPool = Executors.newSingleThreadExecutor();
        this.multiTaskThreadPool = Executors.newFixedThreadPool(BACKUP_THREAD_COUNT);

        setBackupPath(backupPathEntity);
        // Restores the saved auto-backup switch for this type and restarts ticking if it was on.
        resetState();
        initNotification();
    }

    /**
     * shutdown lets queued runs finish but makes any later execute() throw
     * RejectedExecutionException, so the pending handler tick is removed first.
     */
    public void onStop() {
        mHandler.removeMessages(AUTO_BACKUP_TICK);
        // observers is only filled by applyFolderWatch; stopFolderWatch does not empty it, so
        // stopped observers are stopped again here harmlessly.
        for (MyFileObserver observer : this.observers) {
            observer.stopWatching();
        }
        if (singleThreadPool != null) {
            singleThreadPool.shutdown();
        }
        if (multiTaskThreadPool != null) {
            multiTaskThreadPool.shutdown();
        }
    }

    /**
     * The BackupService itself is the Context used for preferences, broadcasts and system
     * services.
     */
    protected final Context getContext() {
        return backupService;
    }

    public abstract FileFilter getFilter();

    @Override
    public final void startMonitoring() {
        isInMonitoring = true;
        Configurations.setAutoBackup(getContext(), getType(), true);
        applyTimeScheduledWatch();

    }

    @Override
    public void stopMonitoring() {
        isInMonitoring = false;
        Configurations.setAutoBackup(getContext(), getType(), false);
        stopTimeScheduledWatch();
    }

    @Override
    public boolean isInMonitoring() {
        return isInMonitoring;
    }

    /**
     * The last field always comes from the subclass's count of files already backed up, so every
     * progress report carries it.
     */
    public ProgressEntity getBackupProgress(String path, int index, int total, int progress) {
        return new ProgressEntity(path, index, total, progress, getLocalBackupedN());
    }

    @Override
    public ProgressEntity getBackupProgress() {
        return new ProgressEntity(this.currentPath, this.currentIndex, this.currentCount, this.currentProgress, getLocalBackupedN());
    }

    public abstract int getType();

    public abstract int getLocalBackupedN();
    public abstract int getLocalallN();

    @Override
    public void setMonitorDirectories(HashMap<String, String> directories) {
        this.monitorDirectories.clear();
        this.monitorDirectories.putAll(directories);
    }

    /**
     * backupPathEntity must be non-null: it is dereferenced for the log before setBackupPath
     * reloads the server and the monitored folders.
     */
    public void setBackupPathEntity(BackupPathEntity backupPathEntity) {
        this.backupPathEntity = backupPathEntity;
        Log.e(TAG, "setBackupPathEntity: " + backupPathEntity.getBackupPath().namePath());
        setBackupPath(backupPathEntity);
    }

    /**
     * With the path and server nulled, workers of a running scan skip their remaining files, and
     * later reachability checks fail.
     */
    public void removeBackupPathEntity() {
        backupPathEntity = null;
        setBackupPath(null);
    }

    @Override
    public final void doFullBackup() {
        Log.e(TAG, "doFullBackup: " + TAG );
        scanAndBackup();
    }

    @Override
    public boolean isInBackup() {
        return isInBackup;
    }

    /**
     * Uploads a single file on the shared single thread, so it waits behind any running scan.
     * Whether the checks pass or fail, it drops the path from incrementBackupSet and reports the
     * run finished through onBackupFinished.
     */
    public final void doIncrementBackup(final File file) {
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                isInBackup = true;
                taskCancelFlag = false;
                backupService.notifyBackupStarted(getType());
                final long startTime = System.currentTimeMillis();
                // When the server is down or the remote folders are missing, nothing is uploaded,
                // but listeners still get started and finished notifications.
                if (checkServerReachable() && checkBackupPathExists()) {
                    final BackupEntity entity = createBackupEntity(file);
                    if (entity != null) {
                        // A one-element list lets the single file go through the same sequential
                        // upload path as a batch.
                        handleDifFiles(new ArrayList<BackupEntity>(1) {
                            {
                                add(entity);
                            }
                        });
                    }
                }
                incrementBackupSet.remove(file.getAbsolutePath());
                onBackupFinished(startTime);
            }
        });
    }
    /**
     * Called on the Handler's thread. isInBackup is set only once a queued run actually starts, so
     * this check skips ticks that arrive while a backup is executing.
     */
    private void doScheduledBackup() {
        Log.e(TAG, "doScheduledBackup: "+111 );
        if (isInBackup == true) return;
        if(NetworkUtil.networkAvailable() && NetworkUtil.shouldAllowTransmit()) {
            Log.e(TAG, "doScheduledBackup: " );
            scanAndBackup();
        }
    }
    /**
     * Returns at once; the whole scan, the parallel uploads and the result reporting run on
     * singleThreadPool.
     */
    private void scanAndBackup() {
        Log.e(TAG, "AbsAutoBackupService: " + 22222);
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                isInBackup = true;
                taskCancelFlag = false;
                // Resets the progress snapshot so readers do not see the previous run's last file.
                currentPath = "";
                currentIndex = 0;
                currentCount = 0;
                final long startTime = System.currentTimeMillis();
                if (checkServerReachable() && checkBackupPathExists()) {
                    long starttime = System.currentTimeMillis();
                    final List<BackupEntity> difFiles = compareDifFiles();//计算差异文件
                    long endtime = System.currentTimeMillis();
                    Log.e(TAG, "handleDif：" + getType() + ";" + difFiles.size() + ";" + (endtime - starttime));
                    // The comparison can take long, so reachability is checked again before any
                    // upload starts.
                    if (!checkServerReachable()) {
                        onBackupFinished_neterror(startTime);
                        return;
                    }

                    final int totalCount = difFiles.size();
                    // With no differing files, the run ends through onBackupFinished and writes no
                    // record.
                    if (totalCount > 0) {
                        currentCount = totalCount;
                        backupService.notifyBackupStarted(getType());
                        backupService.notifyDifFiles(getType(), totalCount);

                        // Each entity must count down exactly once, either in the skip branch
                        // below or in onFinished, or await never returns.
                        final CountDownLatch latch = new CountDownLatch(difFiles.size());
                        final AtomicInteger finishedCount = new AtomicInteger(0);
                        for (int i = 0; i < difFiles.size(); i++) {
                            final BackupEntity entity = difFiles.get(i);
                            Log.e(TAG, "handleDif_doFullBackup_fn: " + entity.file.getPath());
                            multiTaskThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The first worker to fail the login check cancels the run, so
                                    // the other workers skip their files and active uploads pause
                                    // through checkPauseFlag.
                                    if (taskCancelFlag== false && !checkServerReachable()) {
                                        taskCancelFlag = true;
                                    }
                                    Log.i(TAG, "start:  " + entity.file.getName());
                                    // Skipped files, including those deleted since the comparison,
                                    // still count as finished so the latch can reach zero.
                                    if (taskCancelFlag || backupPathEntity == null || remoteServer == null
                                            || !entity.file.exists()) {
                                        finishedCount.incrementAndGet();
                                        latch.countDown();
                                        return;
                                    }
                                    // Folds taskCancelFlag into the task's pause check so
                                    // cancellation stops uploads already in progress.
                                    final BackupTask backupTask = new BackupTask(new LocalFileAdapter(new LocalServer(backupService), entity.file), remoteServer, entity.remoteFolderPath) {
                                        @Override
                                        public boolean checkPauseFlag() {

                                            return super.checkPauseFlag() || taskCancelFlag;
                                        }
                                    };
                                    backupTask.setProgressListener(new AbsTask.ProgressListener() {
                                        @Override
                                        public void progressUpdate(int progress) {
                                        }

                                        @Override
                                        public void onFinished(int errorCode) {
                                            // Numbers files by completion order, starting at 1,
                                            // not by list position. For example, the third upload
                                            // to finish reports index 3 of totalCount even if it
                                            // was first in the list.
                                            int finished = finishedCount.incrementAndGet();
                                            // After a cancel, per-file progress is no longer
                                            // published, but the latch is still counted down.
                                            if(taskCancelFlag== false) {//完成通知
                                                currentPath = entity.file.getAbsolutePath();
                                                currentIndex = finished;
                                                currentCount = totalCount;
                                                currentProgress = 100;
                                                ProgressEntity progressEntity = getBackupProgress(currentPath, currentIndex, currentCount, currentProgress);
                                                backupService.notifyProgress(getType(), progressEntity);
                                            }
                                            latch.countDown();
                                            Log.i(TAG, "finished: " + finished + " " + entity.file.getName());
                                        }
                                    });
                                    backupTask.start();
                                }
                            });
                        }

                        try {
                            // On interrupt the stack trace is printed and the run goes on to
                            // report results without waiting for the rest.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //判断是否是因为断网跳出
                        if (!checkServerReachable()) {
                            onBackupFinished_neterror(startTime);
                            return;
                        }
                        // Uploads have ended and the server still answers, so outcomes are worked
                        // out by comparing again.
                        onBackupFinished_Compare(startTime, difFiles);
                    } else onBackupFinished(startTime);
                } else {
                    Log.e(TAG, "sendBroadcast4: ");
                    onBackupFinished_neterror(startTime);
                    return;
                }
            }
        });
    }
    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * whether the active network is available.
     */
    public boolean isNetwordConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    // 备份结束
    protected void onBackupFinished(long startTime){
        Log.e(TAG, "onBackupFinished: " + startTime);
        ProgressEntity progressEntity = getBackupProgress("", 0, 0, 100);
        backupService.notifyProgress(getType(), progressEntity);
        backupService.notifyBackupFinished(getType());
        isInBackup = false;
        taskCancelFlag = false;
    }

    /**
     * Index and count of -1 tell listeners the run ended because of a network or remote-folder
     * failure.
     */
    protected void onBackupFinished_neterror(long startTime){
        Log.e(TAG, "onBackupFinished_neterror");
        ProgressEntity progressEntity = getBackupProgress("", -1, -1, 100);
        backupService.notifyProgress(getType(), progressEntity);
        backupService.notifyBackupFinished(getType());
        isInBackup = false;
        taskCancelFlag = false;
    }
    /**
     * Runs a second comparison and treats every file still differing as failed. Originally
     * differing files that removeAll drops, as equal to a remaining entry, are left as successes.
     * For example, if 10 files differed and the rescan returns 3 entries that match entries in
     * difFiles, the record shows 3 failed, 7 succeeded and 10 in all.
     */
    private void onBackupFinished_Compare(long startTime,List<BackupEntity> difFiles) {
        final List<BackupEntity> difFilesend = compareDifFiles();
        Log.e(TAG, "handleDifend：" + getType() + ";" + difFilesend.size() + ";" );

        BackupRecordsInfo backupRecordsInfo = new BackupRecordsInfo();

        List<String> fail = new ArrayList<>();
        for (BackupEntity backupEntity : difFilesend) {
            fail.add(backupEntity.file.getAbsolutePath());
        }
        List<String> success = new ArrayList<>();
        difFiles.removeAll(difFilesend);//获取备份成功文件
        for(int i = 0;i<difFilesend.size();i++){
            if(difFiles.contains(difFilesend.get(i).file)){
                difFiles.remove(difFilesend.get(i));
            }
        }
        for(BackupEntity difr:difFiles){
            success.add(difr.file.getAbsolutePath());
        }
        ProgressEntity progressEntity;
        // The index carries the success count, while the count field tells reachable (0) apart
        // from unreachable (-1).
        if(checkServerReachable() && checkBackupPathExists()){//添加断网成功进度
            progressEntity = getBackupProgress("", success.size(), 0, 100);
        }else{
            progressEntity = getBackupProgress("", success.size(), -1, 100);
        }
        backupService.notifyProgress(getType(), progressEntity);//进度通知
        Log.e(TAG, "onBackupFinished_Compare: "+fail.size() + success.size());
        // The total is success plus fail, so files that began differing during the run also count
        // toward it.
        backupRecordsInfo.setAll(success.size() + fail.size());
        backupRecordsInfo.setSuccess(String.valueOf(success.toString()));
        backupRecordsInfo.setFail(String.valueOf(fail.toString()));
        backupRecordsInfo.setType(getType());
        backupRecordsInfo.setSuccessn(success.size());
        backupRecordsInfo.setFailn(fail.size());
        backupRecordsInfo.setTime(new SimpleDateFormat("MM.dd HH:mm").format(new Date()));
        // Later checks overwrite earlier ones: no network wins over cancelled, which wins over
        // success. A run with failures, no cancel and a working network leaves the field unset.
        if(fail.isEmpty()){
            backupRecordsInfo.setOri(backupService.getString(R.string.backup_success));
        }
        if( taskCancelFlag) {
            backupRecordsInfo.setOri(backupService.getString(R.string.backup_cancal));
        }
        if(!(isNetwordConnected(getContext()))){
            backupRecordsInfo.setOri((backupService.getString(R.string.backup_net_fail)));
        }
            // Sent with the action "records" and the record under the extra key "records", so
            // receivers must use those exact strings.
            Intent rec = new Intent();
            rec.setAction("records");
            rec.putExtra("records",backupRecordsInfo);
            getContext().sendBroadcast(rec); //备份记录生成

        backupService.notifyBackupFinished(getType());//备份完成通知
        isInBackup = false;
        taskCancelFlag = false;
    }

    /**
     * On null, the map is cleared in place rather than set to null, so later size(), keySet() and
     * get() calls keep working.
     */
    private void setBackupPath(BackupPathEntity backupPathEntity) {
        if (backupPathEntity != null) {
            this.backupPathEntity = backupPathEntity;
            this.remoteServer = backupPathEntity.getServer(backupService);
            // Takes the saved monitored-folder map for this type, which setMonitorDirectories then
            // edits in place.
            this.monitorDirectories = Configurations.getBackupMonitorPath(backupService, getType());
            Log.i(TAG, getType() + ":" + this.monitorDirectories.size());
        } else {
            this.backupPathEntity = null;
            this.remoteServer = null;
            if (this.monitorDirectories != null) this.monitorDirectories.clear();
            else this.monitorDirectories = new HashMap<>();
        }
    }

    private void resetState() {
        isInMonitoring = Configurations.getAutoBackup(getContext(), getType());
        isInBackup = false;
        // Uses the value just read from Configurations, so a saved "on" switch starts ticking
        // without calling startMonitoring.
        if (isInMonitoring()) {
            applyTimeScheduledWatch();
        }
    }

    /**
     * Stops and discards the old observers before adding new ones, so one directory is never
     * watched twice. Each new observer calls back into this service.
     */
    private void applyFolderWatch() {
        // clear original watchers
        for (MyFileObserver observer : this.observers) {
            observer.stopWatching();
        }
        this.observers.clear();

        // apply new watchers
        for (String path : monitorDirectories.keySet()) {
            MyFileObserver observer = new MyFileObserver(path, this, getFilter());
            observer.startWatching();
            observers.add(observer);
        }
    }

    /**
     * The first tick fires one interval after this call, not immediately; later ticks come from
     * the Handler reposting itself.
     */
    private void applyTimeScheduledWatch() {
        mHandler.sendEmptyMessageDelayed(AUTO_BACKUP_TICK, AUTO_BACKUP_INTERVAL);//该message可以周期执行
        backupService.notifyMonitorStarted(getType());
    }

    private void stopFolderWatch() {
        for (MyFileObserver observer : this.observers) {
            observer.stopWatching();
        }
    }

    /**
     * Removes the pending tick, which ends the repeating chain; a scan already queued still runs.
     */
    private void stopTimeScheduledWatch() {
        mHandler.removeMessages(AUTO_BACKUP_TICK);
        backupService.notifyMonitorStopped(getType());
    }

    /**
     * Builds the RemoteViews once, with a close button whose broadcast carries this service's type
     * under KEY_STOP_MONITORING, and then posts an ongoing notification. Android 8.0 (API 26) and
     * later need a channel, so one is created before the notification is built.
     */
    private void initNotification() {
        if (!showNotification) {
            Log.i(TAG, "return");
            return;
        }
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) backupService.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent i = new Intent(BackupService.ACTION_AUTO_BACKUP_RECEIVER);
        i.putExtra(BackupService.KEY_STOP_MONITORING, getType());
        PendingIntent pi = PendingIntent.getBroadcast(backupService, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Read once here for the ticker; the RemoteViews text calls the method again.
        String title = getNotificationTitle();
        if (this.remoteViews == null) {
            this.remoteViews = new RemoteViews("cn.fentelin.ufile", R.layout.notification_backup_info);
            this.remoteViews.setTextViewText(R.id.tv_backup, getNotificationTitle());
            this.remoteViews.setOnClickPendingIntent(R.id.iv_close, pi);
        }

        Log.i(TAG, android.os.Build.VERSION.SDK_INT + "");

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // O版以前的处理
            if (this.notification == null) {
                Notification.Builder builder = new Notification.Builder(backupService);
                builder.setSmallIcon(R.drawable.icon_file).setAutoCancel(false).setOngoing(true).setContent(this.remoteViews).setTicker(title);
                this.notification = builder.build();
            }
            this.notificationManager.notify(getNotificationId(), this.notification);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O版（26）以后的处理
            if (this.notification == null) {
                // Every subclass uses this one channel id, so all auto-backup types share one
                // channel.
                String channel_id = "abs_auto_backup_service_id"; // The id of the channel.

                CharSequence channel_id_name = "abs_auto_backup_service_name"; // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH; // 高importance
                NotificationChannel mChannel = new NotificationChannel(channel_id, channel_id_name, importance);
                this.notificationManager.createNotificationChannel(mChannel);

                this.notification = new Notification.Builder(backupService, channel_id)
                        .setSmallIcon(R.drawable.icon_file)
                        .setAutoCancel(false).setOngoing(true)
                        .setContent(this.remoteViews)
                        .setTicker(title)
                        .build();
            }
            this.notificationManager.notify(getNotificationId(), this.notification);
        }
    }
    /**
     * Adds n to the static backed-up counter that matches the type; any other type value changes
     * nothing.
     */
    private static void addlocalbackuped(int type,int n) {
        switch (type) {
            case BackupType.FILES:
                Backupnum.LOCAL_FILES_backuped += n;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS_backuped += n;
                break;
            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES_backuped += n;
                break;
        }
    }
    /**
     * Zeroes both the total and the backed-up static counters for the given type; any other type
     * is ignored.
     */
    private static void clear(int type){
        switch (type){
            case BackupType.FILES:
                Backupnum.LOCAL_FILES = 0;
                Backupnum.LOCAL_FILES_backuped = 0;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS = 0;
                Backupnum.LOCAL_VIDEOS_backuped = 0;
                break;
            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES = 0;
                Backupnum.LOCAL_PICTURES_backuped = 0;
                break;
        }
    }
    /**
     * Needs notificationManager, which initNotification sets only when showNotification is true.
     */
    private void cancelNotification() {
        this.notificationManager.cancel(getNotificationId());
    }

    /**
     * The early return keeps remoteViews and notification, which stay null while notifications are
     * off, from being used.
     */
    protected void updateNotification(String info) {
        if (!showNotification) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) { // 3.0
            remoteViews.setTextViewText(R.id.tv_info, info);
            this.notificationManager.notify(getNotificationId(), notification);

        } else {
            remoteViews.setTextViewText(R.id.tv_info, info);
            this.notificationManager.notify(getNotificationId(), notification);
        }
    }

    /**
     * Never returns null: with no monitored folders, no backup path or no server it returns an
     * empty list without contacting the server.
     */
    protected List<BackupEntity> compareDifFiles() {
        Log.e(TAG, "FileCompareautostart:");
        List<BackupEntity> resultTree = new ArrayList<>();
        if (monitorDirectories.size() > 0 && backupPathEntity != null && remoteServer != null) {
            resultTree.addAll(FileCompareUtil.getCompareResult(getType(),backupPathEntity, remoteServer, monitorDirectories, getFilter()));
        }
        return resultTree;
    }

    /**
     * Missing local folders are skipped, but if any existing folder fails to build a subtree the
     * whole tree is null. Each subtree is labelled with its remote folder name so it lines up with
     * the remote tree.
     */
    private FileNode generateLocalTree() {
        FileNode root = new FileNode(new SmartPath(), "", "", true, 0);
        for (String path : monitorDirectories.keySet()) {
            File filem = new File(path);
            if(filem.exists()==false){
                continue;
            }
            String folderName = monitorDirectories.get(path);
            FileNode tree = FileNode.generateFileTreeNode_local(new LocalFileAdapter(MyLocalHostServer.getInstance(),new File(path)));
            if (tree == null) {
                return null;
            }
            tree.setValue(folderName);
            root.subTrees.add(tree);
        }
        return root;
    }

    /**
     * Lists only the directories directly under this type's category path and keeps those whose
     * name is a monitored remote folder name. Returns null if the listing fails or any subtree
     * cannot be built.
     */
    private FileNode generateRemoteTree() {
        if (backupPathEntity == null || remoteServer == null) return null;
        SmartPath remoteFolderPath = backupPathEntity.getCategoryPath(getType());
        AbsFile[] fileArray = remoteServer.listFiles_compare_null(remoteFolderPath, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                if (file.isDirectory()) return true; // 只需要文件夹
                return false;
            }
        }, null);
        FileNode root = new FileNode(remoteFolderPath, "", "", true, 0);
        if (fileArray == null) return null;
        for (AbsFile file : fileArray) {
            if (monitorDirectories.values().contains(file.getFileName())) { // only built with monitored directories
                FileNode tree = FileNode.generateFileTreeNode_remote(file);
                if (tree == null) return null;
                root.subTrees.add(tree);
            }
        }
        return root;
    }

    /**
     * Uploads one file at a time; a cancel takes effect once the current upload returns.
     */
    private void handleDifFiles(List<BackupEntity> entities) {
        Log.e(TAG, "handleDifFiles: " + TAG);
        int count = entities.size();
        backupService.notifyDifFiles(getType(), count);
        for (int i = 0; i < entities.size(); i++) {
            BackupEntity entity = entities.get(i);
            updateNotification(backupService.getString(R.string.backup_uploading) + entity.file.getName());
            uploadDifFiles(entity, i, entities.size());
            if(taskCancelFlag)
                break;
        }
    }

    /**
     * Returns silently when the path or server has been removed or the file no longer exists.
     * Unlike a scan, its progress index is the zero-based list position and its progress is the
     * live percentage.
     */
    private void uploadDifFiles(final BackupEntity entity, final int index, final int totalCount) {
        if (backupPathEntity == null || remoteServer == null) return;
        if (!entity.file.exists()) return;
        BackupTask task = new BackupTask(new LocalFileAdapter(new LocalServer(backupService), entity.file), remoteServer, entity.remoteFolderPath) {
            @Override
            public boolean checkPauseFlag() {
                boolean origin = super.checkPauseFlag();
                return origin || taskCancelFlag;
            }
        };
        task.setProgressListener(new AbsTask.ProgressListener() {
            @Override
            public void progressUpdate(int progress) {
                currentPath = entity.file.getAbsolutePath();
                currentIndex = index;
                currentCount = totalCount;
                currentProgress = progress;

                // for binder
                ProgressEntity progressEntity = getBackupProgress(currentPath, currentIndex, currentCount, currentProgress);
                backupService.notifyProgress(getType(), progressEntity);
            }

            @Override
            public void onFinished(int errorCode) {
            }
        });
        task.start();
    }

    /**
     * Sleeps for whatever remains of timeLimit since startTime. For example, with startTime 1000,
     * now 3000 and a limit of 5000 it sleeps 3000 ms; once the limit has passed it returns at
     * once.
     */
    private void applyBackupTimeLimit(long startTime, long timeLimit) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - startTime < timeLimit) {
            try {
                Thread.sleep(timeLimit - currentTime + startTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void stopCurrentBackupTask() {
        // Only raises the flag; running tasks stop at their next pause check, and the next run
        // clears it.
        taskCancelFlag = true;
    }

    @Override
    public void onFindModifiedFile(String filePath) {
    }

    protected abstract String getNotificationTitle();

    protected abstract int getNotificationId();

    /**
     * Logs in on every call, so each scan worker makes its own login. Only a return of 1 counts as
     * reachable; any other value or an IOException gives false.
     */
    private boolean checkServerReachable() {
        Log.i(TAG, "checkServerInNet: ");
        if(remoteServer == null){
            return false;
        }
        try {
            if (remoteServer.login() == 1) return true;
            else return false;
        } catch (IOException e) {
            Log.i(TAG, "error occurs while connecting to server");
            return false;
        }
    }

    private boolean checkBackupPathExists() {
        // 检查备份文件夹的层次是否真实存在
        return checkBackupFolderHierarchy();
    }

    /**
     * Checks the backup root, the model folder and the category folder in that order, stopping at
     * the first missing one.
     */
    private boolean checkBackupFolderHierarchy() {
        if (backupPathEntity == null) return false;
        SmartPath categoryExistPath = backupPathEntity.getCategoryPath(getType());
        Log.e(TAG, "checkBackupFolderHierarchy: "+categoryExistPath.getLastId() );
        Log.e(TAG, "checkBackupFolderHierarchy: "+categoryExistPath.getLastName() );
        return checkRemoteFolderExists(backupPathEntity.getBackupPath())
                && checkRemoteFolderExists(backupPathEntity.getBackupModelPath())
                && checkRemoteFolderExists(categoryExistPath);
    }

    private boolean checkRemoteFolderExists(SmartPath remotePath) {
        if(remoteServer == null){
            return false;
        }
        // A depth-0 path counts as present without asking the server.
        if (remotePath.getDepth() == 0) return true;
        FileExistsResult result = remoteServer.fullPathExists(remotePath, null);
        // A lookup error, or a missing target even without an error, both mean the folder does not
        // exist.
        boolean exists = (!result.errorOccurs && result.targetFile != null);

        Log.i(TAG, "remote folder " + remotePath.namePath() + (exists ? " " : " not") + " exists");
        return exists;
    }

    /**
     * Only the file's direct parent folder is compared with each monitored directory, so files in
     * deeper subfolders do not match.
     */
    private boolean isFileInMonitoringDirs(String filePath) {
        String parentDir = FileUtil.getFolderPath(filePath);
        Set<String> dirs = this.monitorDirectories.keySet();
        for (String dir : dirs) {
            if (FileUtil.fileNameEqualsIgnoreEnding(dir, parentDir)) return true;
        }
        return false;
    }

    /**
     * Looks up the remote folder name by the file's parent directory path; if the parent is not a
     * monitored key, null is passed to appendBy.
     */
    private BackupEntity createBackupEntity(File file) {
        if (this.backupPathEntity != null) {
            BackupEntity entity = new BackupEntity();
            entity.file = file;
            String parentFileFolder = file.getParentFile().getAbsolutePath();
            String remoteFolderName = monitorDirectories.get(parentFileFolder);
            entity.remoteFolderPath = backupPathEntity.getCategoryPath(getType()).appendBy(remoteFolderName, remoteFolderName, false);
            return entity;
        }
        return null;
    }
}
