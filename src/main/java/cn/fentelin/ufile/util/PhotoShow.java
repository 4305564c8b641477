package cn.fentelin.ufile.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

import java.io.File;

public class PhotoShow {
    private static final int CMD_START =11;
    private static final String TAG = "PhotoShow";
    private Context mContext;
    private AbsFile absFile;
    private MyAbsTask task;
    private String filePath;
    private int flag = 0;
    private AbsTask absTask;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * An instance method, not a constructor: it stores the context and flag on an existing object
     * and returns it for chaining.
     */
    public PhotoShow PhotoShow(Context context,int flag){
        this.mContext = context;
        this.flag = flag;
        return this;
    }

    public PhotoShow setAbsFile(AbsFile aFile) {
        this.absFile= aFile;
        String localDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/UFile/"+aFile.getFileTime();
        // The download directory is set on MyLocalHostServer before download runs, and download
        // reads the target path from that same instance.
        MyLocalHostServer.getInstance().setDownloadDir(localDir);
        File dir = new File(localDir);
        if(!dir.exists()){
            dir.mkdirs();
        }else {
            if(dir.isFile()){
                dir.mkdirs();
            }
        }
        File file = new File(localDir+"/"+aFile.getFileName());
        // An existing copy is kept only when its length equals getFileSize(); a copy of another
        // size is deleted and fetched again, and a missing one is fetched.
        if(file.exists()){
            if(file.length()!=aFile.getFileSize()) {
                file.delete();
                download(absFile);
            }
        }else {
            download(absFile);
        }
        return this;
    }

    public PhotoShow setAbsTask(AbsTask absTask) {
        this.absTask = absTask;
        return this;
    }

    public PhotoShow setFilePath(String path) {
        this.filePath = path;
        return this;
    }


    private void download(AbsFile file){
        AbsRemoteServer remoteServer = (AbsRemoteServer) file.getAttachedServer();
        SmartPath localPath = MyLocalHostServer.getInstance().getDownloadPath();
        if(localPath==null){
            Log.e(TAG, "download: localPath is null" );
        }else {
            Log.e(TAG, "download: "+localPath.namePath() );
        }
        MyLocalHostServer instance = MyLocalHostServer.getInstance();
        task = NormalTask.create(file, instance, instance.getDownloadPath(),MyAbsTask.DOWNLOAD);
        // The task is marked as not a user download.
        task.isUserDownload = false;
        // isMutilTask is false only when the origin file is a ShareItem, and it is passed to
        // setStatusApply.
        boolean isMutilTask = (file.getOriginFile() instanceof ShareItem)?false:true;
        task.setStatusApply(isMutilTask);
        TaskUtil.getInstance().insertTask(task);
        mHandler.sendEmptyMessage(CMD_START);
        // The task is inserted before the download subject is notified, then the mode subject is
        // set to MODE_VIEW and notified.
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
        MySubjects.getInstance().getModeSubject().Notify();
    }

}
