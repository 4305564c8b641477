/*
 * Downloads an update APK through the system DownloadManager on the IntentService worker thread,
 * then announces completion with a broadcast. onHandleIntent always writes to one fixed file,
 * update_ufile.apk, in the app's external Downloads folder. It keeps the last successfully
 * downloaded URL in shared preferences under TAG_APK_PATH, so a repeat request for the same URL
 * can reuse the file. After enqueueing, it polls the download's row until success, failure or a
 * network wait, and isWaitingForNetwork decides the last case.
 */
package cn.fentelin.ufile.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.fentelin.ufile.util.Configurations;

import java.io.File;

public class DownloadService extends IntentService {


    /**
     * Action of every broadcast sent here; the STATUS extra, holding the download id, is added
     * only when a fresh download succeeds.
     */
    public static final String BROADCAST_ACTION = "com.example.android.threadsample.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "com.example.android.threadsample.STATUS";

    private String TAG = "DownloadService";

    public static final String TAG_APK_PATH = "apk_local_path";
    private LocalBroadcastManager mLocalBroadcastManager;

    public DownloadService() {
        super("DownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getDataString();
        Log.i(TAG, url);
        // URL of the last completed download, or empty if there is none; it is written only after
        // STATUS_SUCCESSFUL below.
        String lastUrl = Configurations.getSP(getApplicationContext()).getString(TAG_APK_PATH, "");
        //文件完整路径
        final File apkDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + "update_ufile.apk");
        // Same URL with the file present: broadcast without the id extra and skip the download.
        // Same URL with the file gone falls through and downloads again. A different URL first
        // deletes the old file so the fixed name is free.
        if (url.equals(lastUrl)) {
            if (apkDir.exists()) {
                sendBroadcast(new Intent(BROADCAST_ACTION));
                return;
            }
        }else {
            if (apkDir.exists()) {
                apkDir.delete();
            }
        }

        DownloadManager manager = (DownloadManager) getSystemService(this.DOWNLOAD_SERVICE);
        DownloadManager.Request request = null;
        request = new DownloadManager.Request(Uri.parse(url));
        // 设置下载路径和文件名
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                "update_ufile.apk");
        // Only Wi-Fi is allowed and roaming is turned off below, so on mobile data the request
        // pauses and the poll loop ends through isWaitingForNetwork.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 通知栏的显示类型：仅在下载中显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // 设置通知栏的标题
        request.setTitle("");
        // 设置通知栏的message
        request.setDescription("应用正在下载");
        // 是否在漫游状态下可以下载
        request.setAllowedOverRoaming(false);

        final long downloadId = manager.enqueue(request);
        final Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(EXTENDED_DATA_STATUS, downloadId);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);//设置过滤的下载id
        boolean downloading = true;
        // Polls the row for downloadId. The loop ends on success, on failure, on a pause for
        // network, on an empty cursor (for example after the row is removed) or on any exception.
        while (downloading) {
            try {
                Cursor cursor = manager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                        // commit writes synchronously, so the URL is stored before the broadcast
                        // goes out.
                        Configurations.getSP(getApplicationContext()).edit().putString(TAG_APK_PATH, url).commit();
                        sendBroadcast(localIntent);
                    } else if (status == DownloadManager.STATUS_FAILED
                            || (status == DownloadManager.STATUS_PAUSED && isWaitingForNetwork(cursor))) {
                        downloading = false;
                        // Removing the download also stops it, so a network wait is abandoned
                        // rather than resumed later.
                        manager.remove(downloadId);
                    }
                } else {
                    downloading = false;
                }
                if (cursor != null) {
                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

    }


    /**
     * Reads COLUMN_REASON from the current row, which for a paused download holds a PAUSED_ code;
     * true only for the two network-related codes.
     */
    private boolean isWaitingForNetwork(Cursor cursor) {
        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        return reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                || reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK;
    }

    /**
     * Opens the system installer for the APK at apkPath. On Android N and above it passes a
     * FileProvider content URI under a fixed authority and sets the read-grant flag; below N it
     * passes a plain file URI.
     */
    private void install(String apkPath) {
        Log.i(TAG, "开始执行安装: " + apkPath);
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(
                    this, "cn.fentelin.udrive.provider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            Log.w(TAG, "正常进行安装");
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }


}
