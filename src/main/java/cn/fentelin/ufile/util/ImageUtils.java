/*
 * Shows images of remote files in ImageViews, first downloading each into a local folder named
 * after its time value when no complete copy exists. One shared instance keeps a static list of
 * images waiting for their download. bind either displays a local copy with Glide at once, or
 * queues the image along with a download task in TaskUtil's open-task list. A single handler loop
 * then polls every 500 ms, displays each image whose task has succeeded, and drops both the task
 * and the waiting entry.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {





    private ImageView imageView;

    private static final int CMD_START = 11;

    private AbsFile absFile;


    /**
     * Lazily created singleton; volatile plus the double null check means threads see a fully
     * built instance. The lock is taken on ImageLoader.class.
     */
    private static volatile ImageUtils instance = null;


    private static final String TAG = "ImageUtils";

    /**
     * Images waiting for their download. The list is static and shared by every bind call, so one
     * poll can finish images bound earlier.
     */
    private static ArrayList<ImageShowModel> list = new ArrayList<>();
    private String strPath;
    private Context context;
    private MyAbsTask task;

    /**
     * Scratch lists filled during one poll and removed from the waiting and open-task lists
     * afterwards, because removing entries while the loops iterate them would break the iteration.
     */
    private ArrayList<ImageShowModel> listFinish = new ArrayList<>();

    private ArrayList<MyAbsTask> taskFinish = new ArrayList<>();

    public static ImageUtils getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageUtils();
                }
            }
        }
        return instance;
    }


    /**
     * Context and imageView are overwritten on every call, so show always uses the context from
     * the latest bind.
     */
    public void bind(Context context, AbsFile absFile, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
        Log.e(TAG, "bind: " + absFile.getFileName());
        strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile/"
                + absFile.getFileTime();
        MyLocalHostServer.getInstance().setDownloadDir(strPath);
        File filee = new File(strPath);
        if (!filee.exists()) {
            filee.mkdirs();
        } else {
            if (filee.isFile()) {
                filee.mkdirs();
            }
        }

        // Uses the same per-file folder scheme and escape check as FileShare. An invalid name
        // returns before anything is queued.
        strPath = strPath + "/" + absFile.getFileName();
        if (!isInside(filee, new File(strPath))) {
            Log.e(TAG, "bind: invalid file name " + absFile.getFileName());
            return;
        }
        ImageShowModel showModel = new ImageShowModel(absFile.getFileName(),
                imageView, strPath, absFile.getFileSize());

        // A model already in the waiting list, by its equals method, returns without starting
        // another download.
        if (list.contains(showModel))
            return;


        File file = new File(strPath);
        if (file.exists()) {
            // A copy of the expected size is shown at once without queuing. A copy of any other
            // size is deleted and downloaded again.
            if (file.length() == absFile.getFileSize()) {
                show(showModel);
            } else {
                file.delete();
                list.add(showModel);
                download(absFile);
            }
        } else {
            list.add(showModel);
            download(absFile);
        }

    }


    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Glide loads from the local path and shows the photo placeholder until the image is ready.
     */
    public void show(ImageShowModel model) {
        Glide.with(context)
                .load(model.getFilePath())
                .placeholder(R.drawable.list_file_photo)
                .into(model.getImageView());
    }

    //下载文件
    private void download(AbsFile absFile) {
        AbsRemoteServer remoteServer = (AbsRemoteServer) absFile.getAttachedServer();

        MyLocalHostServer.getInstance().getDownloadPath();
        MyLocalHostServer remoteServer1 = MyLocalHostServer.getInstance();
        task = NormalTask.create(absFile, remoteServer1, remoteServer1.getDownloadPath(), MyAbsTask.DOWNLOAD);


        if (absFile.getOriginFile() instanceof ShareItem) {
            task.setStatusApply(false);
        } else {
            task.setStatusApply(true);
        }

        // The task is inserted only when the open list holds no equal task.
        if (!TaskUtil.getInstance().getOpenTaskList().contains(task))
            TaskUtil.getInstance().insertTask(task);

        // Only the first queued image starts the loop; later binds join the poll that is already
        // running.
        if (!mHandler.hasMessages(CMD_START))
            mHandler.sendEmptyMessage(CMD_START);


        //刷新对象
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);// 刷新下载列表
        MySubjects.getInstance().getModeSubject().Notify();


    }


    // 轮询下载任务，下载完成的图片即时显示
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START:

                    List<MyAbsTask> list = TaskUtil.getInstance().
                            getOpenTaskList();
                    // Each poll starts with empty scratch lists.
                    listFinish.clear();
                    taskFinish.clear();
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (ImageUtils.list.size() > 0) {
                                for (ImageShowModel model : ImageUtils.list) {
                                    // Waiting images are matched to tasks by file name and size.
                                    if (list.get(i).getFileName().
                                            equals(model.getFileName())
                                            && list.get(i).getFileSize() ==
                                            model.getFileSize()) {

                                        task = list.get(i);

                                        // An unfinished match schedules another poll in 500 ms,
                                        // and continue moves on to the next waiting image.
                                        if (!task.isSuccess()) {
                                            mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                            continue;
                                        } else {
                                            taskFinish.add(task);
                                            listFinish.add(model);
                                            show(model);
                                            // After a finished image is shown, another poll is
                                            // scheduled while the open list is non-empty.
                                            if (list.size() > 0)
                                                mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                        }
                                    }
                                }


                            }

                        }
                    }
                    // Finished images and tasks leave their lists only after both loops end. If no
                    // waiting image matches any task, no poll is scheduled and the loop stops.
                    ImageUtils.list.removeAll(listFinish);
                    TaskUtil.getInstance().getOpenTaskList().removeAll(taskFinish);
                    break;
            }
        }
    };

}
