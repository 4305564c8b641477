/*
 * Shows the details of one transfer task: the source and destination servers and paths, the size,
 * the finish time and, for files, which app opens that file type. initView picks one of three fill
 * methods from the task's direction. Each fill method looks up servers in ServerContainer by id
 * and rebuilds them from the task's stored server string when they are not found. Local paths are
 * shown with the storage root replaced by a readable label. The open-with row is filled by open(),
 * and tapping the select control shows DialogOpenFile, whose confirm runs open() again. Each time
 * the view is built, the shared static FileOpen.type is set to 0.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.widgets.controls.TextButton;

import java.io.File;
import java.util.List;

public class DialogTaskDetail extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView tv_src_server, tv_dest_server, tv_src, tv_des, tv_size, tv_time, tv_open, tv_open_select;
    private ImageView iv_src;
    private TextButton tb_known;
    private MyAbsTask task;
    private LinearLayout layout_open, layout_time;
    private List<ResolveInfo> list;
    /**
     * Only the four-argument constructor sets this; the two-argument one leaves it false, so the
     * finish-time row stays visible.
     */
    private boolean isRunningTask;

    public DialogTaskDetail(Context context, MyAbsTask task, int themeResId, boolean isRunningTask) {
        super(context, themeResId);
        this.context = context;
        this.task = task;
        this.isRunningTask = isRunningTask;
    }

    /**
     * Uses the platform's default dialog theme rather than a given one.
     */
    public DialogTaskDetail(Context context, MyAbsTask task) {
        super(context);
        this.context = context;
        this.task = task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_task_detail);
        initView();
    }

    private void initView() {
        FileOpen.type = 0;
        tv_src_server = (TextView) findViewById(R.id.tv_src_server);
        tv_dest_server = (TextView) findViewById(R.id.tv_dest_server);
        iv_src = (ImageView) findViewById(R.id.iv_src);
        tv_src = (TextView) findViewById(R.id.tv_src);
        tv_des = (TextView) findViewById(R.id.tv_destination);
        tv_size = (TextView) findViewById(R.id.tv_file_size);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_open = (TextView) findViewById(R.id.tv_open);
        tv_open_select = (TextView) findViewById(R.id.tv_open_select);
        layout_time = (LinearLayout) findViewById(R.id.layout_time);

        // For a task shown as running, the finish-time row is hidden, although its text is still
        // set below.
        if (isRunningTask){
            layout_time.setVisibility(View.GONE);
        }
        // A direction that matches none of the three cases leaves the server and path fields as
        // the layout defines them.
        switch (task.getDirection()){
            case MyAbsTask.UPLOAD:
                showUploadTaskDetail();
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                showServerToServerTaskDetail();
                break;
            case MyAbsTask.DOWNLOAD:
                showDownloadTaskDetail();
                break;
        }
        layout_open = (LinearLayout) findViewById(R.id.layout_open);
        tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));
        tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime() ));
        // The open-with row is shown and filled only for files; for folders it is hidden.
        if (!task.isDir()) {
            open();
            layout_open.setVisibility(View.VISIBLE);
        } else {
            layout_open.setVisibility(View.GONE);
        }
        iv_src.setImageResource(task.isDir() ? R.drawable.list_file_folder : R.drawable.list_file_file);

        tb_known = (TextButton) findViewById(R.id.btn_cancel);
        tb_known.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Fetches the apps that can open this file name and lists them in DialogOpenFile. After
        // confirm, open() re-reads the stored default for the extension to update the label.
        tv_open_select.setOnClickListener(v -> {
            list = FileUtil.getOpenApps(task.getFileName(), context);
            new DialogOpenFile.Builder(getContext()).setList(list).setExtension(FileUtil.getFileExtensionChar(task.getFileName())).setCallback(null).setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                @Override
                public void confirm() {
                    open();
                }
            }).show();
        });
    }

    private void open() {
        // hasAlways looks up the default opener for the extension. Its third entry becomes the
        // label only when the call returns exactly three entries and that third entry is non-null;
        // any other result falls back to the default1 string.
        String[] url = FileUtil.hasAlways(FileUtil.getFileExtensionChar(task.getFileName()), context);
        if (url == null) {
            tv_open.setText(R.string.default1);
        } else {
            if (url.length == 3 && url[2] != null) {
                tv_open.setText(url[2]);
            } else {
                tv_open.setText(R.string.default1);
            }
        }
    }

    private void showDownloadTaskDetail(){
        // For a download, destServer holds the task's source server, found by id or else rebuilt
        // from the stored string. The result must not be null, since getDisplayAddress is called
        // on it.
        AbsRemoteServer destServer = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getSrcServerId());
        if (destServer == null) {
            destServer = AbsRemoteServer.loadFromString(context, task.getSrcServerStr());
        }
        tv_src_server.setText(destServer.getDisplayAddress());
        tv_dest_server.setText("LOCAL_SERVER");

        String des = task.getDesFolder().namePath();
        String src = task.getSrcFolder().appendPath(task.getFileName());
        tv_src.setText(src);
        // Replaces the internal-storage root, or else the SD-card root when a card is present,
        // with its label. replace swaps every occurrence, not just the prefix. For example, with
        // root /r, the path /r/Movies/ becomes the internal-storage label followed by /Movies/
        // before the trim below.
        if (des.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())){
            des = des.replace(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), context.getString(R.string.internal_storage));
        }
        else if (MyLocalHostServer.getInstance().isHasSdcard() && des.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())){
            des = des.replace(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(), context.getString(R.string.sdcard));
        }
        // Drops one trailing separator, so a/b/ shows as a/b. The source path is shown untrimmed
        // and without root replacement.
        String tmpSrc = des.endsWith(File.separator) ? des.substring(0, des.length() - 1) : des;
        tv_des.setText(tmpSrc);
    }

    private void showUploadTaskDetail(){
        AbsRemoteServer destServer = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getDestServerId());
        if (destServer == null) {
            destServer = AbsRemoteServer.loadFromString(context, task.getDestServerStr());
        }
        tv_src_server.setText("LOCAL_SERVER");
        tv_dest_server.setText(destServer.getDisplayAddress());

        // For an upload, the source is local, so the root-to-label replacement and the
        // trailing-separator trim apply to the source path. The remote destination path is shown
        // as is.
        String src = task.getSrcFolder().appendPath(task.getFileName());
        String des = task.getDesFolder().namePath();
        tv_des.setText(des);
        if (src.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())){
            src = src.replace(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), context.getString(R.string.internal_storage));
        }
        else if (MyLocalHostServer.getInstance().isHasSdcard() && src.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())){
            src = src.replace(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(), context.getString(R.string.sdcard));
        }
        String tmpSrc = src.endsWith(File.separator) ? src.substring(0, src.length() - 1) : src;
        tv_src.setText(tmpSrc);
    }

    private void showServerToServerTaskDetail(){
        // Both ends are remote. Each server is found by id or rebuilt from its stored string, and
        // both paths are shown without replacement or trimming.
        AbsRemoteServer destServer = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getSrcServerId());
        if (destServer == null) {
            destServer = AbsRemoteServer.loadFromString(context, task.getSrcServerStr());
        }
        AbsRemoteServer destDestServer = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getDestServerId());
        if (destDestServer == null) {
            destDestServer = AbsRemoteServer.loadFromString(context, task.getDestServerStr());
        }
        tv_src_server.setText(destServer.getDisplayAddress());
        tv_dest_server.setText(destDestServer.getDisplayAddress());

        String src = task.getSrcFolder().appendPath(task.getFileName());
        String des = task.getDesFolder().namePath();
        tv_src.setText(src);
        tv_des.setText(des);
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
