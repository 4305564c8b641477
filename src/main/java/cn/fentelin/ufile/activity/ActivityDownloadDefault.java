package cn.fentelin.ufile.activity;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * Bottom bar "download" on the Server tab: picks a local folder as ActivityCopyToLocal does, then
 * downloads the selected remote files and folders into it.
 */
public class ActivityDownloadDefault extends ActivityCopyToLocal {

    @Override
    protected int getTitleResId() {
        return R.string.download_to_title;
    }

    @Override
    protected void notifyTarget(SmartPath path) {
        for (AbsFile file : MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()) {
            TaskUtil.getInstance().insertTask(NormalTask.create(file, MyLocalHostServer.getInstance(), path, MyAbsTask.DOWNLOAD));
        }
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        // 任务开始后退出选择模式
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
        MySubjects.getInstance().getModeSubject().Notify();
    }
}
