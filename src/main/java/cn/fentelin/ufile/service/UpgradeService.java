/*
 * Downloads an APK from a URL given in the start intent, shows progress in a custom notification,
 * then hands the file to the system installer. onStartCommand checks the URL extra and calls
 * downloadApk, which either reuses a file recorded in shared preferences or streams the body with
 * OkHttp on a new thread. That thread reports back only through mHandler messages: a progress
 * percentage, install with the file path, or failure. A notification button broadcasts
 * ACTION_ClEAR, whose receiver sets the volatile cancel flag that the download loop checks after
 * each chunk.
 */
package cn.fentelin.ufile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpgradeService extends Service {

    private static final String TAG = "UpgradeService";

    /**
     * Preference key for the path of the last fully downloaded APK; it is written only when an
     * install message is handled.
     */
    public static final String TAG_APK_PATH = "apk_local_path";

    /**
     * Intent extra carrying the APK URL; a missing or empty value stops the service at once.
     */
    public static final String TAG_APK_URL = "apk_url";

    /**
     * Message codes for mHandler: WHAT_UPDATE_PROGRESS carries the percentage in arg1, and
     * WHAT_INSTALL carries the file path in obj.
     */
    private final int WHAT_INSTALL = 101;
    private final int WHAT_FAILED = 102;
    private final int WHAT_UPDATE_PROGRESS = 103;
    /**
     * Id of the single notification that showNotification posts and updateNotification replaces.
     */
    public static final int NOTIFY_ID = 101;
    public static final String ACTION_ClEAR = "action_clear";

    private String apkUrl;

    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder mBuilder;
    private ClearBroadcastReceiver clearBroadcastReceiver;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the service, and
     * the download thread's messages are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int progress;
            final String apkPath;
            switch (msg.what) {
                case WHAT_INSTALL:
                    apkPath = (String) msg.obj;
                    // Storing the path lets a later start with the same file name skip straight to
                    // install; the service stops once the installer is launched.
                    Configurations.getSP(getApplicationContext()).edit().putString(TAG_APK_PATH, apkPath).commit();
                    openFile(UpgradeService.this, new File(apkPath));
                    stopSelf();
                    break;
                case WHAT_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.download_apk_failed, Toast.LENGTH_SHORT).show();
                    stopSelf();
                    break;
                case WHAT_UPDATE_PROGRESS:
                    progress = msg.arg1;
                    updateNotification(progress);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Set by ClearBroadcastReceiver and read by the download thread, hence volatile.
     */
    private volatile boolean cancel = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset so that a cancel from an earlier download does not end this one.
        cancel = false;
        if (intent == null) {
            stopSelf();
        } else {
            apkUrl = intent.getStringExtra(TAG_APK_URL);
            if (TextUtils.isEmpty(apkUrl)) {
                stopSelf();
            } else {
                downloadApk();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadApk() {
        // The receiver is registered at most once per service instance and is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter(ACTION_ClEAR);
        if (clearBroadcastReceiver == null) {
            clearBroadcastReceiver = new ClearBroadcastReceiver();
            registerReceiver(clearBroadcastReceiver, intentFilter);
        }
        // Must run before any progress message, because updateNotification reuses the builder and
        // views created here.
        showNotification();

        // The file name is everything after the last slash, e.g. .../files/app-2.1.apk gives
        // app-2.1.apk; a URL with no slash gives lastFlag -1, so the whole string is used.
        final int lastFlag = apkUrl.lastIndexOf("/");
        final String apkPath = PathUtils.getApkPath(apkUrl.substring(lastFlag + 1));
        final File file = new File(apkPath);
        String lastUrl = Configurations.getSP(getApplicationContext()).getString(TAG_APK_PATH, "");
        // The stored value is a path compared with the computed path, so the same file name
        // reached from another URL also counts as already downloaded.
        if (apkPath.equals(lastUrl) && file.exists()) {
            //apk已经下载
            Message message = Message.obtain();
            message.what = WHAT_INSTALL;
            message.obj = apkPath;
            mHandler.sendMessage(message);
            return;
        }
        // Any older file of that name is replaced by an empty one before the thread writes to it.
        // A createNewFile failure is only printed; opening the stream below then raises an
        // IOException if the file really cannot be written.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                Request request = builder.url(apkUrl).build();
                try (Response response = client.newCall(request).execute();
                     OutputStream os = new FileOutputStream(file)) {
                    if (response.isSuccessful()) {
                        // contentLength is -1 when the server sends no length; every percentage is
                        // then negative, never above progress, so no progress message is sent.
                        long total = response.body().contentLength();
                        long current = 0L;
                        InputStream is = response.body().byteStream();
                        int len;
                        int progress = 0;
                        byte[] buff = new byte[1024];
                        while ((len = is.read(buff)) != -1) {
                            os.write(buff, 0, len);
                            current += len;
                            // Whole percent done, e.g. 51,200 of 1,024,000 bytes gives 5. Only a
                            // rise sends a message, so there are at most about 100 updates.
                            int p = (int) (current * 100 / total);
                            if (p > progress) {
                                android.util.Log.e(TAG, "run: " + progress);
                                Message message = Message.obtain();
                                message.what = WHAT_UPDATE_PROGRESS;
                                message.arg1 = p;
                                mHandler.sendMessage(message);
                                progress = p;
                            }
                            // Checked after each 1 KB chunk is written, so a cancel stops the
                            // transfer within one read.
                            if (cancel) {
                                break;
                            }
                        }
                        os.flush();
                        os.close();
                        is.close();
                        if (!cancel) {
                            // Makes the file readable by every user, not only the owner, before
                            // install is requested.
                            file.setReadable(true, false);
                            Message message = Message.obtain();
                            message.what = WHAT_INSTALL;
                            message.obj = apkPath;
                            mHandler.sendMessage(message);
                        } else {
                            // A cancelled download leaves no partial file, and the service ends
                            // without the install step.
                            file.delete();
                            stopSelf();
                        }
                    } else {
                        // A non-success HTTP status and an IOException both lead to the failure
                        // toast and a stop.
                        mHandler.sendEmptyMessage(WHAT_FAILED);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(WHAT_FAILED);
                }
            }
        }).start();
    }

    /**
     * Receiver for the notification's clear button; besides setting cancel, it removes the
     * notification.
     */
    public class ClearBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cancel = true;
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    /**
     * Launches the package installer for file, setting NEW_TASK in both branches because the
     * context is a service. From Android N the file goes through a FileProvider content URI whose
     * authority is the package name plus .provider, and read permission is granted to the
     * installer.
     */
    private void openFile(Context context, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0安装apk权限
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            //参数二 fileProvider 客户端和服务端保持一致，参数三 下载apk的路径
            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

        }
        context.startActivity(intent);
    }

    /**
     * Changes only the progress bar (max 100) on the shared RemoteViews, then reposts under
     * NOTIFY_ID, replacing the visible notification.
     */
    private void updateNotification(int progress) {
        remoteViews.setProgressBar(R.id.upgrade_seekBar_progress, 100, progress, false);
        Notification notification = mBuilder.build();
        notificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Builds the notification from the custom upgrade layout. The clear button's PendingIntent
     * broadcasts ACTION_ClEAR with request code 1, and FLAG_UPDATE_CURRENT refreshes an existing
     * intent with that code.
     */
    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.icon_file_round);
        mBuilder.setContentTitle("UFile");
        mBuilder.setContentText(getResources().getString(R.string.version_update));
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_upgrade_notification);
        mBuilder.setCustomContentView(remoteViews);
        Intent clearIntent = new Intent(ACTION_ClEAR);
        clearIntent.putExtra("ButtonId", 1);
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                1, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.upgrade_view_clear, clearPendingIntent);
        Notification notification = mBuilder.build();
        notificationManager.notify(NOTIFY_ID, notification);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed because downloadApk, which registers the receiver, may never have run.
        if (clearBroadcastReceiver != null) {
            unregisterReceiver(clearBroadcastReceiver);
        }
    }
}
