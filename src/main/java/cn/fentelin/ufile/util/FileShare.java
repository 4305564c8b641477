/*
 * Downloads a remote file into a local folder named after the file's time value, then offers it to
 * other apps through the system share chooser. The constructor decides what happens. A complete
 * local copy is shared at once. A missing or wrong-sized copy starts a download task, which is
 * queued in TaskUtil's shared open-task list while a loading dialog is shown. mHandler polls that
 * list every 500 ms until the task with the same name and size succeeds, then removes it and
 * shares the file. chooseApp and getOpenApps separately work out which installed activities can
 * receive a share for the file's extension.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.fentelin.ufile.dialog.DialogOpenFile;
import cn.fentelin.ufile.dialog.DialogOpenLoading;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileShare {


    private AbsFile absFile;
    private static final int CMD_START = 11;
    private static final String TAG = "FileShare";
    /**
     * Download task created by download; each poll replaces it with the entry from the open-task
     * list that has the same file name and size.
     */
    private MyAbsTask task;
    // 轮询下载任务，下载完成后分享文件
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler comes from the no-argument Handler constructor, so messages run on the
            // looper of the thread that built this object. Polling stops when the open list is
            // empty or holds no task with this name and size, because only an unfinished match
            // schedules another poll.
            switch (msg.what) {
                case CMD_START:

                    List<MyAbsTask> list = TaskUtil.getInstance().
                            getOpenTaskList();

                    Log.e(TAG, "handleMessage: "+TaskUtil.getInstance().
                            getOpenTaskList().size());
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            // A task matches only when both file name and byte size are equal, so
                            // another file with the same name but a different size is ignored.
                            if (list.get(i).getFileName().
                                    equals(task.getFileName()) && list.get(i).getFileSize() ==
                                    task.getFileSize()) {
                                task = list.get(i);

                                // An unfinished task is checked again in 500 ms. A finished task
                                // is removed from the open list before sharing, so a later poll
                                // cannot find it and share it a second time.
                                if (!task.isSuccess()) {
                                    mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                } else {

                                    TaskUtil.getInstance().getOpenTaskList().remove(task);
                                    shareDownloadedFile();
                                }
                            }
                        }

                    }
                    break;
            }
        }
    };

    private Context mContext;

    private boolean hasSelect = false;

    /**
     * Field initializers, including mHandler, run before this body, so download can already post
     * to the handler from here.
     */
    public FileShare(Context mContext, AbsFile absFile) {
        this.mContext = mContext;
        this.absFile = absFile;

        // The folder is named after the file's time value: a time of 12345 gives <external
        // storage>/UFile/12345. Files with different time values therefore get separate folders.
        String downpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile/"
                + absFile.getFileTime();
        // shareDownloadedFile builds its path from the server's download path, so this must be set
        // before either the download or the share runs.
        MyLocalHostServer.getInstance().setDownloadDir(downpath);
        File filee = new File(downpath);
        if (!filee.exists()) {
            filee.mkdirs();
        } else {
            if (filee.isFile()) {
                filee.mkdirs();
            }
        }
        File file = new File(downpath+"/"+absFile.getFileName());
        // Rejects a file name that resolves outside the folder, such as one containing "../".
        // Nothing is downloaded or shared in that case.
        if (!isInside(filee, file)) {
            Log.e(TAG, "FileShare: invalid file name " + absFile.getFileName());
            return;
        }
        if (file.exists()) {
            // A matching length counts as a complete copy. Any other length is treated as partial,
            // so the file is deleted and fetched again.
            if (file.length() == absFile.getFileSize())
                shareDownloadedFile();
            else {
                file.delete();
                download(absFile);
            }
        }
        else {
            download(absFile);
        }
    }



    /**
     * Rebuilds the path from the local server's download path, which the constructor set, instead
     * of reusing the constructor's variables. If the file is missing or resolves outside that
     * folder, no chooser is shown.
     */
    public void shareDownloadedFile() {
        Log.e(TAG, "shareDownloadedFile: aaaa" );
        String downloadPath = MyLocalHostServer.getInstance().getDownloadPath().namePath();
        String filePath = downloadPath + "/" + absFile.getFileName();

        Log.e(TAG, "shareDownloadedFile: "+filePath );
        final File file = new File(filePath);
        if (file.exists() && isInside(new File(downloadPath), file)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri;
            // From API 24 the file is exposed through a FileProvider content URI with read and
            // write grants. Older releases get a plain file URI.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                uri = FileProvider.getUriForFile(mContext, "cn.fentelin.ufile.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(FileUtil.getMIMEString(absFile));
            mContext.startActivity(Intent.createChooser(intent, "U-File"));
        }
    }


    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the folder gets a
     * trailing separator. For folder /UFile/5, the file /UFile/55/a fails the prefix "/UFile/5/"
     * while /UFile/5/a passes. The folder path itself also fails, and any IOException counts as
     * outside.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //下载文件
    private void download(AbsFile absFile) {
        MyLocalHostServer remoteServer = MyLocalHostServer.getInstance();
        // The task saves into the local host server's download path, which the constructor pointed
        // at this file's folder.
        task = NormalTask.create(absFile, remoteServer, remoteServer.getDownloadPath(), MyAbsTask.DOWNLOAD);
        task.isUserDownload = false;

        // Status apply is turned off only when the origin file is a ShareItem; every other origin
        // turns it on.
        if (absFile.getOriginFile() instanceof ShareItem) {
            task.setStatusApply(false);
        } else {
            task.setStatusApply(true);
        }

        TaskUtil.getInstance().insertTask(task);
        // Sends the first poll immediately; after that the handler schedules its own polls.
        mHandler.sendEmptyMessage(CMD_START);

        new DialogOpenLoading.Builder(mContext).setAbsFile(this.absFile).setTask(task).setCancelCallback(new DialogOpenLoading.CancelCallback() {
            @Override
            public void cancel() {
                // Cancelling stops polling and empties the whole open-task list, not just this
                // task's entry.
                mHandler.removeMessages(CMD_START);
                TaskUtil.getInstance().getOpenTaskList().clear();
            }

            @Override
            public void dismiss() {
                // Dismissing sends an immediate poll only when one is already queued, so a loop
                // that has stopped is not restarted.
                if (mHandler.hasMessages(CMD_START))
                    mHandler.sendEmptyMessage(CMD_START);
            }
        })
                .show();


        //刷新对象
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);// 刷新下载列表
        MySubjects.getInstance().getModeSubject().Notify();

    }

    /**
     * Receives the choice from DialogOpenFile. Its start method records the package and activity
     * class in chosenPackage and chosenActivityClass and sets hasSelect.
     */
    private DialogOpenFile.SelectOpenFileCallback callback;

    private void initCallback() {
        callback = new DialogOpenFile.SelectOpenFileCallback() {


            @Override
            public void start(String packageName, String className) {

                chosenPackage = packageName;
                chosenActivityClass = className;
                hasSelect = true;
            }

            @Override
            public void finash() {
            }
        };
    }

    private String chosenPackage = "";
    private String chosenActivityClass = "";

    public void chooseApp(AbsFile absFile) {
        initCallback();

        // hasAlways returns null when no app is stored for the extension, and then the dialog is
        // shown. A non-null array holds the package at index 0 and the activity class at index 1.
        // A non-empty package is applied directly. A non-null array with an empty package ends the
        // method without showing a dialog.
        if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext) != null) {
            String[] hasAlways =
                    FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext);
            if (!"".equals(hasAlways[0])) {
                callback.start(hasAlways[0], hasAlways[1]);
                return;
            }
        } else {
            List<ResolveInfo> openApps = getOpenApps(absFile);

            new DialogOpenFile.Builder(mContext).setList(openApps).setCallback(callback).setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                @Override
                public void confirm() {
                }
            }).show();
        }
    }

    /**
     * Queries activities for an ACTION_SEND intent whose data is a URI for a placeholder file,
     * "mytext" plus the extension, under UFile. The placeholder is created if absent, and a failed
     * create only prints the stack trace.
     */
    public List<ResolveInfo> getOpenApps(AbsFile absFile) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile" +
                File.separator + "mytext" + FileUtil.getFileExtensionChar(absFile);
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File file1 = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(mContext, "cn.fentelin.ufile.provider", file1);
        } else {
            uri = Uri.fromFile(file1);
        }
        new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        PackageManager packageManager = mContext.getPackageManager();
        return packageManager.queryIntentActivities(intent,
                8192);
    }


}
