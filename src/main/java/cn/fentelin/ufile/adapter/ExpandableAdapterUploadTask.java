/*
 * Renders the upload side of a two-group expandable task list: one group for running uploads and
 * one for finished uploads, each with a header view and child rows. Every refresh method reuses a
 * view only when its tag holds the matching holder type, otherwise creates and tags a new one,
 * then fills it from the per-direction lists that TaskUtil keeps, selected by getDirection().
 * Header controls pause or resume all running uploads, and clear links open a confirmation popup
 * that empties the running or finished list. Opening a finished task lists the task's source
 * folder on its server to find the entry, then either broadcasts a folder-open intent to
 * ActivityMain or hands the file to openFile.
 */
package cn.fentelin.ufile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.ufile.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.ProgressButton;
import cn.fentelin.widgets.controls.RunningTaskLayout;

import com.bumptech.glide.Glide;

public class ExpandableAdapterUploadTask extends ExpandableAdapterAbsTask{

    /**
     * Format strings for the running and finished group titles; each is filled by String.format
     * with the current size of the matching task list.
     */
    private String formatUploading;
    private String formatUploaded;
    /**
     * Pause-all button of the running group, captured only when a new group view is created, not
     * on reuse; setPause acts on it and does nothing beyond setting the flag while it is still
     * null.
     */
    private Button header;
    private static final String TAG = "ExpandableAdapterUpload";

    /**
     * Resolves both title formats once, so every group refresh only formats the count.
     */
    public ExpandableAdapterUploadTask(Context context) {
        super(context);
        formatUploading = context.getString(R.string.task_uploading);
        formatUploaded = context.getString(R.string.task_uploaded);
    }

    /**
     * Builds or reuses the running-group header: title with the running count, a clear-all link
     * and a pause/resume-all button whose label follows TaskUtil's paused state.
     */
    @Override
    protected View refreshGroupViewRunning(int position, boolean isExpand, View convertView, ViewGroup parent) {

        // 检查view 对象是否可复用
        ViewHolderGroupRunning holderTmp;
        // The tag type check stops a finished-group view, whose holder is a
        // ViewHolderGroupCompleted, from being reused as a running-group header.
        if (convertView != null && convertView.getTag() instanceof ViewHolderGroupRunning) {
            holderTmp = (ViewHolderGroupRunning) convertView.getTag();
        } else {
            // create
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_uploading, null);
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_clear = convertView.findViewById(R.id.tv_clear);
            Button header = convertView.findViewById(R.id.btn_pause_upload);
            holderTmp = new ViewHolderGroupRunning();
            holderTmp.tv_title = tv_title;
            holderTmp.tv_clear = tv_clear;
            holderTmp.header = header;
            // Kept in a field as well as in the holder so setPause can relabel the button from
            // outside getGroupView.
            this.header = header;
            convertView.setTag(holderTmp);
        }
        final ViewHolderGroupRunning holder = holderTmp;

        // 2. 给 view赋值
        Log.e(TAG,"refresh refreshGroupViewRunning");

        // 当前正在传输的长度
        holder.tv_title.setText(String.format(formatUploading,
            TaskUtil.getInstance().getRunningTaskList(getDirection()).size()));

        // Listeners are set again on every refresh, so the handlers always read the lists as they
        // are at click time.
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindowStatus = new PopWindowConfirmPrompt(builder);
                popWindowStatus.setTitle(R.string.popup_delete_all_running_upload);
                popWindowStatus.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Each running task is paused before the list is emptied; once cleared,
                        // the adapter holds no reference through which to stop the tasks.
                        // Redrawing uses notifyDataSetChanged directly rather than the upload
                        // subject.
                        for (MyAbsTask myAbsTask : TaskUtil.getInstance().getRunningTaskList(getDirection())) {
                            myAbsTask.pause();
                        }
                        TaskUtil.getInstance().getRunningTaskList(getDirection()).clear();
                        notifyDataSetChanged();
                    }
                });
                popWindowStatus.show();
            }
        });

        // This first choice is overridden by the block below, which hides the button whenever
        // there are no running tasks; the result is visible only when expanded and the list is
        // non-empty, e.g. expanded with 0 tasks gives GONE.
        if (isExpand){
            holder.header.setVisibility(View.VISIBLE);
        }else {
            holder.header.setVisibility(View.GONE);
        }
        // 当前没有传输中的任务,不显示控件
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() == 0){
            holder.header.setVisibility(View.GONE);
            holder.tv_clear.setVisibility(View.GONE);
        }else {
            holder.header.setVisibility(isExpand ? View.VISIBLE : View.GONE);
            holder.tv_clear.setVisibility(View.VISIBLE);
        }
        Log.e(TAG,"state:" + TaskUtil.getInstance().refreshPausedState(getDirection()));
        // refreshHeaderState also copies the queried state into the isPaused field, so the button
        // label and the field stay in step after each redraw.
        refreshHeaderState(holder.header,TaskUtil.getInstance().refreshPausedState(getDirection()));
        // 设置监听: 暂停 开始正在传输中的任务
        holder.header.setOnClickListener(new toggleTaskListener());

        return convertView;
    }

    /**
     * Stores the flag, then, only if a running header has been built, calls TaskUtil.pause for the
     * upload direction and relabels the button from the stored flag; the same TaskUtil call is
     * made for true and false.
     */
    public void setPause(Boolean pause){
        isPaused = pause;
        if (header != null){
            TaskUtil.getInstance().pause(getDirection());
            refreshHeaderState(header,isPaused);
        }
    }

    /**
     * Builds or reuses the finished-group header: title with the finished count and a clear-all
     * link.
     */
    @Override
    protected View refreshGroupViewCompleted(int position, boolean isExpand, View convertView, ViewGroup parent) {
        // 检查view 对象是否可复用
        ViewHolderGroupCompleted holderTmp;
        if (convertView != null && convertView.getTag() instanceof ViewHolderGroupCompleted) {
            holderTmp = (ViewHolderGroupCompleted) convertView.getTag();
        } else {
            // create
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_uploaded, null);
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_clear = convertView.findViewById(R.id.tv_clear);
            holderTmp = new ViewHolderGroupCompleted();
            holderTmp.tv_title = tv_title;
            holderTmp.tv_clear = tv_clear;
            convertView.setTag(holderTmp);
        }
        final ViewHolderGroupCompleted holder = holderTmp;
        Log.e(TAG,"refresh refreshGroupViewCompleted");
        holder.tv_title.setText(String.format(formatUploaded,
                TaskUtil.getInstance().getFinishedTaskList(getDirection()).size()));

        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindowStatus = new PopWindowConfirmPrompt(builder);
                popWindowStatus.setTitle(R.string.popup_delete_all_completed_upload);
                popWindowStatus.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Resetting expandedIndex to -1 collapses any open row menu, since the row
                        // it pointed at is about to be removed. The list is cleared in memory and
                        // in the database, and the upload subject is notified so observers redraw.
                        expandedIndex = -1;
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        MySubjects.getInstance().getUploadTaskSubject().Notify();
                    }
                });
                popWindowStatus.show();
            }
        });

        return convertView;
    }

    /**
     * Builds or reuses a running-task row; the row is a RunningTaskLayout constructed in code, and
     * its child views are looked up on it directly.
     */
    @Override
    protected View refreshChildViewRunning(int groupPosition, int childPosition,
                                           boolean isLastChild, View convertView, ViewGroup parent) {
        // 尝试复用旧view
        ViewHolderRunning holderTmp;
        if (convertView != null && convertView.getTag() instanceof ViewHolderRunning) {
            holderTmp = (ViewHolderRunning) convertView.getTag();
        } else {
            // create
            convertView = new RunningTaskLayout(context);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = convertView.findViewById(R.id.tv_file_name);
            TextView tv_size = convertView.findViewById(R.id.tv_size);
            TextView tv_speed = convertView.findViewById(R.id.tv_speed);
            ProgressButton pb_progress = convertView.findViewById(R.id.pb_progress);
            // The progress button gets the upload drawable only at creation; reused rows keep it.
            pb_progress.setProcessDrawable(R.drawable.task_upload);
            holderTmp = new ViewHolderRunning();
            holderTmp.iv_thumbnail = iv_thumbnail;
            holderTmp.tv_fileName = tv_fileName;
            holderTmp.tv_size = tv_size;
            holderTmp.tv_speed = tv_speed;
            holderTmp.pb_progress = pb_progress;
            convertView.setTag(holderTmp);
        }
        final ViewHolderRunning holder = holderTmp;
        Log.e(TAG,"refresh refreshChildViewRunning");
        // 设置组内数据
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() <= childPosition) {
            return convertView;
        }
        MyAbsTask item = TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition);
        // The holder remembers which task this row currently shows.
        holder.task = item;

        // 头像
        holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(item.getFileName(), item.isDir()));

        // 文件名
        holder.tv_fileName.setText(item.getFileName());

        // 文件大小
        showTaskState(holder.tv_size, item);

        // 文件速度
        if(item.isPaused()){
            // INVISIBLE rather than GONE keeps the speed column's space, so the row layout does
            // not shift when a task is paused.
            holder.tv_speed.setVisibility(View.INVISIBLE);
        }else {
            holder.tv_speed.setVisibility(View.VISIBLE);
            holder.tv_speed.setText(FileUtil.getSpeedFormat(item.getInstantaneousSpeed()));
        }

        // 进度条
        int progress = item.getProgress();
        // For a folder, the primary bar shows the completed-files progress and the secondary bar
        // the overall progress; for a single file the primary bar is the overall progress and the
        // secondary bar is reset to 0 so a reused folder row leaves no trace.
        if (item.isDir()){
            holder.pb_progress.setProgress(item.getCompletedFilesProgress());
            holder.pb_progress.setSecondProgress(progress);
        }else {
            holder.pb_progress.setProgress(progress);
            holder.pb_progress.setSecondProgress(0);
        }
        // 状态 3 表示正在运行
        holder.pb_progress.setIsRunning(item.getStatus() == 3);
        // 进度条点击事件
        holder.pb_progress.setOnClickListener(new ProgressButtonClickListener(item));

        RunningTaskLayout layout = ((RunningTaskLayout) convertView);
        // The swipe or menu actions of the row are bound to this row's task on every refresh,
        // replacing those of any task the view showed before.
        layout.setOnMenuClickListener(new MyMenuClickListener(item));

        return convertView;
    }

    /**
     * Builds or reuses a finished-task row with thumbnail, name, finish time, size and an
     * expandable action menu.
     */
    @Override
    protected View refreshChildViewCompleted(int groupPosition, int childPosition,
                                             boolean isLastChild, View convertView, ViewGroup parent) {
        // 尝试复用旧view
        ViewHolderCompleted holderTmp;
        if (convertView != null && convertView.getTag() instanceof ViewHolderCompleted) {
            holderTmp = (ViewHolderCompleted) convertView.getTag();
        } else {
            // create
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_uploaded, null);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = convertView.findViewById(R.id.tv_file_name);
            TextView tv_time = convertView.findViewById(R.id.tv_time);
            TextView tv_size = convertView.findViewById(R.id.tv_size);
            LinearLayout ll_menu = convertView.findViewById(R.id.ll_task_menu);
            ImageView iv_expand = convertView.findViewById(R.id.iv_menu);

            TextView tv_open = convertView.findViewById(R.id.tv_open);
            TextView tv_folder = convertView.findViewById(R.id.tv_folder);
            TextView tv_reload = convertView.findViewById(R.id.tv_transfer_again);
            TextView tv_detail = convertView.findViewById(R.id.tv_detail);
            TextView tv_delete = convertView.findViewById(R.id.tv_delete);

            holderTmp = new ViewHolderCompleted();
            holderTmp.iv_thumbnail = iv_thumbnail;
            holderTmp.tv_fileName = tv_fileName;
            holderTmp.tv_time = tv_time;
            holderTmp.tv_size = tv_size;
            holderTmp.ll_menu = ll_menu;
            holderTmp.iv_expand = iv_expand;
            holderTmp.tv_open = tv_open;
            holderTmp.tv_folder = tv_folder;
            holderTmp.tv_reload = tv_reload;
            holderTmp.tv_detail = tv_detail;
            holderTmp.tv_delete = tv_delete;
            convertView.setTag(holderTmp);
        }
        final ViewHolderCompleted holder = holderTmp;
        Log.e(TAG,"refresh refreshChildViewCompleted");

        // 设置组内数据
        if (TaskUtil.getInstance().getFinishedTaskList(getDirection()).size() <= childPosition) {
            return convertView;
        }
        MyAbsTask item = TaskUtil.getInstance().getFinishedTaskList(getDirection()).get(childPosition);

        // 头像
        if (FileUtil.checkImageName(item.getFileName())) {
            // The thumbnail's tag holds the source file key last requested for this view; a new
            // Glide load starts only when the tag differs from this task's key.
            String thumbKey = item.getSrcFolder().namePath() + "/" + item.getFileName();
            if (!thumbKey.equals(holder.iv_thumbnail.getTag())) {
                holder.iv_thumbnail.setTag(thumbKey);
                Glide.with(context)
                        .load(item.getSrcFolder().appendPath(item.getFileName()))
                        .placeholder(R.drawable.list_file_photo)
                        .into(holder.iv_thumbnail);
            }
        } else {
            // Clearing the tag means a later reuse of this view for an image will not match any
            // key and will start a fresh Glide load.
            holder.iv_thumbnail.setTag(null);
            holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(item.getFileName(), item.isDir()));
        }

        // 文件名
        holder.tv_fileName.setText(item.getFileName());

        // 文件完成时间
        holder.tv_time.setText(TimeUtil.getModifyTimeFormat(item.getFinishedTime()));

        // 文件大小
        holder.tv_size.setText(FileUtil.getSizeFormat(item.getFileSize()));

        // 设置菜单选项的监听器
        holder.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);
        holder.iv_expand.setImageResource(expandedIndex == childPosition ? R.drawable.task_collapse : R.drawable.task_expande);
        // One listener built for this task handles all five menu entries of the row.
        ExpandableAdapterAbsTask.SimpleFinishedTaskItemClickListener itemClickListener = new ExpandableAdapterAbsTask.SimpleFinishedTaskItemClickListener(item);
        holder.tv_open.setOnClickListener(itemClickListener);
        holder.tv_folder.setOnClickListener(itemClickListener);
        holder.tv_reload.setOnClickListener(itemClickListener);
        holder.tv_detail.setOnClickListener(itemClickListener);
        holder.tv_delete.setOnClickListener(itemClickListener);
        return convertView;
    }

    /**
     * Opens a finished upload: rebuilds the server from the task's stored source-server string,
     * lists the task's source folder and looks for an entry with the task's file name.
     */
    @Override
    protected void openTaskFile(AbsTask task) {
        // 服务器获取文件, 判断是目录, 还是文件
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(android.content.Intent.ACTION_VIEW);
        AbsFile file = null;
        Log.e(TAG, "openTaskFile: " + task.getSrcServerStr());
        AbsServer server = AbsServer.loadFromString(context, task.getSrcServerStr());
        SmartPath path = task.getSrcFolder();
        // 找到远程服务器对应的上传文件
        for (AbsFile f : server.listFiles(path, null)) {
            if (f.getFileName().equals(task.getFileName())) {
                file = f;
            }
        }
        // No matching entry means the listing lacks the name; a short toast is shown and nothing
        // is opened.
        if (file == null) {
            ToastUtils.showIsShort("文件不存在");
            return;
        }
        if (file.isDirectory()) { //open folder
            // Folders are shown in the app's browser for the destination server; a negative index
            // means that server is no longer in ServerContainer.
            int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
            if (index < 0) {
                Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(ActivityMain.OPEN_FOLDER_ACTION);
            intent.putExtra(ActivityMain.KEY_SERVER_INDEX, index);
            // Both the name-path and id-path extras are set to the destination folder with the
            // file name appended, so the browser opens the uploaded folder itself.
            intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, task.getDesFolder().appendPath(task.getFileName()));
            intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, task.getDesFolder().appendPath(task.getFileName()));
            intent.putExtra(ActivityMain.KEY_FILE_NAME, task.getFileName());
            intent.putExtra(ActivityMain.KEY_FILE_ID, task.getFileId());
            context.sendBroadcast(intent);
        } else { //open file
            openFile(file, task);
        }
    }

    /**
     * Opens the destination folder that holds the upload, passing the folder's name path and id
     * path plus the file name and id, via the same broadcast ActivityMain handles for folder
     * navigation.
     */
    @Override
    protected void openTaskFolder(AbsTask task) {
        int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
        if (index < 0) {
            Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(ActivityMain.OPEN_FOLDER_ACTION);
        intent.putExtra(ActivityMain.KEY_SERVER_INDEX, index);
        intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, task.getDesFolder().namePath());
        intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, task.getDesFolder().idPath());
        intent.putExtra(ActivityMain.KEY_FILE_NAME, task.getFileName());
        intent.putExtra(ActivityMain.KEY_FILE_ID, task.getFileId());
        context.sendBroadcast(intent);
    }


    /**
     * Keeps the isPaused field in step with the label: paused shows the resume-all text, running
     * shows the pause-all text.
     */
    @Override
    protected void refreshHeaderState(Button button,boolean isPaused) {
        this.isPaused = isPaused;
        if (isPaused){
            button.setText(R.string.task_resume_uploading_all);
        }else {
            button.setText(R.string.task_pause_uploading_all);
        }
    }

    /**
     * The upload constant selects the upload lists in TaskUtil and the upload rows in TaskDBHelper
     * for every method above.
     */
    @Override
    protected int getDirection() {
        return MyAbsTask.UPLOAD;
    }
}
