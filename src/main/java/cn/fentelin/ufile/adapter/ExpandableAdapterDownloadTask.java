/*
 * Renders the download side of the task screen as an expandable list with a running group and a
 * finished group, each with a header and child rows. Every bind reads the task lists fresh from
 * the TaskUtil singleton, keyed by getDirection, instead of caching them, so the counts and rows
 * follow whatever TaskUtil holds at that moment. The running header offers pause/resume-all and a
 * confirmed clear-all. The finished header's clear-all also deletes those tasks from TaskDBHelper
 * and notifies the download task subject. Finished rows expose open, locate-folder, reload, detail
 * and delete actions through one shared listener. Opening either dispatches a folder broadcast to
 * ActivityMain or hands a plain file to openFile.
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

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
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

import java.util.List;

public class ExpandableAdapterDownloadTask extends ExpandableAdapterAbsTask {
    private static final String TAG = "ExpandableAdapterDown";
    /**
     * Pause/resume-all button of the most recently bound running group header. It stays null until
     * refreshGroupViewRunning has run, and setPause only relabels it once it is set.
     */
    private Button header;
    /**
     * Format strings that take the task count, filled in by String.format in the two group header
     * binds.
     */
    private String formatDownloading, formatDownloaded;
    public ExpandableAdapterDownloadTask(Context context) {
        super(context);
        formatDownloading = context.getString(R.string.task_downloading);
        formatDownloaded = context.getString(R.string.task_downloaded);
    }

    @Override
    protected View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupRunning holder;
        // A recycled view is reused only when its tag is the running-group holder. Views built for
        // the finished group or for child rows carry other holder types and must not be cast here.
        if (convertView != null && convertView.getTag() instanceof ExpandableAdapterAbsTask.ViewHolderGroupRunning) {
            holder = (ExpandableAdapterAbsTask.ViewHolderGroupRunning) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_downloading, null);
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_clear = convertView.findViewById(R.id.tv_clear);
            Button header = convertView.findViewById(R.id.btn_pause_download);
            holder = new ExpandableAdapterAbsTask.ViewHolderGroupRunning();
            holder.tv_title = tv_title;
            holder.tv_clear = tv_clear;
            holder.header = header;
            convertView.setTag(holder);
        }
        List<MyAbsTask> taskList = TaskUtil.getInstance().getRunningTaskList(getDirection());
        // With four running downloads, the title is formatDownloading with 4 substituted.
        holder.tv_title.setText(String.format(formatDownloading, taskList.size()));
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除所有的下载项
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt callback = new PopWindowConfirmPrompt(builder);
                callback.setTitle(R.string.popup_delete_all_running_download);
                callback.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Each running task is paused before the list is emptied, so no transfer
                        // keeps going after its row disappears.
                        List<MyAbsTask> tasks = TaskUtil.getInstance().getRunningTaskList(getDirection());
                        for (MyAbsTask task : tasks) {
                            task.pause();
                        }
                        TaskUtil.getInstance().getRunningTaskList(getDirection()).clear();
                        // Redraws the group so the count and child rows reflect the emptied list.
                        notifyDataSetChanged();
                    }
                });
                callback.show();
            }
        });
        // Keeps this button so a later setPause can relabel it without a rebind.
        header = holder.header;
        // The three checks below combine so that the button is visible only when the group is
        // expanded and has at least one running task. The clear link is visible whenever the list
        // is non-empty. For example, a collapsed group with two tasks shows the clear link but
        // hides the button.
        if (isExpanded) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size()==0){
            holder.header.setVisibility(View.GONE);
            holder.tv_clear.setVisibility(View.GONE);
        }else {
            holder.tv_clear.setVisibility(View.VISIBLE);
            holder.header.setVisibility(View.VISIBLE);
        }
        if (!isExpanded){
            holder.header.setVisibility(View.GONE);
        }
        // The label comes from TaskUtil's recomputed paused state rather than from the isPaused
        // field.
        refreshHeaderState(holder.header, TaskUtil.getInstance().refreshPausedState(getDirection()));
        holder.header.setOnClickListener(new toggleTaskListener());
        return convertView;

    }

    /**
     * Stores the flag, and once a header has been bound, calls TaskUtil's pause for the download
     * direction and relabels the button to match the flag.
     */
    public void setPause(Boolean paused) {
        isPaused = paused;
        if (null != header) {
            TaskUtil.getInstance().pause(getDirection());
            refreshHeaderState(header, isPaused);
        }
    }

    @Override
    protected View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupCompleted holder;
        // Same recycling rule as the running header, but it accepts only a finished-group holder.
        if (convertView != null && convertView.getTag() instanceof ExpandableAdapterAbsTask.ViewHolderGroupCompleted) {
            holder = (ExpandableAdapterAbsTask.ViewHolderGroupCompleted) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_downloaded, null);
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_clear = convertView.findViewById(R.id.tv_clear);
            holder = new ExpandableAdapterAbsTask.ViewHolderGroupCompleted();
            holder.tv_title = tv_title;
            holder.tv_clear = tv_clear;
            convertView.setTag(holder);
        }
        List<MyAbsTask> taskList = TaskUtil.getInstance().getFinishedTaskList(getDirection());
        holder.tv_title.setText(String.format(formatDownloaded, taskList.size()));
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除所有的下载项
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt callback = new PopWindowConfirmPrompt(builder);
                callback.setTitle(R.string.popup_delete_all_completed_download);
                callback.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // A value of -1 matches no child position, since positions start at 0, so
                        // no row keeps an open menu after the list is emptied.
                        expandedIndex = -1;
                        // Finished tasks are removed both from the in-memory list and from the
                        // database, so they do not come back when tasks are loaded again.
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        // This path does not call notifyDataSetChanged itself. The redraw relies
                        // on observers of the download task subject.
                        MySubjects.getInstance().getDownloadTaskSubject().Notify();
                    }
                });
                callback.show();
            }
        });
        return convertView;
    }

    @Override
    protected View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderRunning holder;
        if (convertView != null && convertView.getTag() instanceof ExpandableAdapterAbsTask.ViewHolderRunning) {
            holder = (ExpandableAdapterAbsTask.ViewHolderRunning) convertView.getTag();
        } else {
            // Running rows are a RunningTaskLayout, whose children are looked up by id just as an
            // inflated layout would be.
            convertView = new RunningTaskLayout(context);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_file_name = convertView.findViewById(R.id.tv_file_name);
            TextView tv_size = convertView.findViewById(R.id.tv_size);
            TextView tv_speed = convertView.findViewById(R.id.tv_speed);
            ProgressButton pb_progress = convertView.findViewById(R.id.pb_progress);
            // Uses the download drawable for the progress button.
            pb_progress.setProcessDrawable(R.drawable.task_download);
            holder = new ExpandableAdapterAbsTask.ViewHolderRunning();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_fileName = tv_file_name;
            holder.tv_size = tv_size;
            holder.tv_speed = tv_speed;
            holder.pb_progress = pb_progress;
            convertView.setTag(holder);
        }
        List<MyAbsTask> taskList = TaskUtil.getInstance().getRunningTaskList(getDirection());
        // If the list has shrunk since the row count was taken, the view is returned with whatever
        // content it last showed instead of reading past the end.
        if (taskList.size() <= childPosition)
            return convertView;
        MyAbsTask downloadTask = taskList.get(childPosition);
        holder.task = downloadTask;
        // 设置item内容
        holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(downloadTask.getFileName(), downloadTask.isDir()));
        holder.tv_fileName.setText(downloadTask.getFileName());
        showTaskState(holder.tv_size, downloadTask);

        // INVISIBLE rather than GONE keeps the speed text's space, so the row layout does not
        // shift when a task is paused or resumed.
        if (downloadTask.isPaused()) {
            holder.tv_speed.setVisibility(View.INVISIBLE);
        } else {
            holder.tv_speed.setVisibility(View.VISIBLE);
            holder.tv_speed.setText(FileUtil.getSpeedFormat(downloadTask.getInstantaneousSpeed()));
        }

        // For a folder, the primary bar shows getCompletedFilesProgress and the secondary bar
        // shows getProgress. If those return 30 and 45, the bars show 30 and 45. A single file
        // shows getProgress on the primary bar and clears the secondary bar to 0.
        int downloadProgress = downloadTask.getProgress();
        if (downloadTask.isDir()) {
            holder.pb_progress.setProgress(downloadTask.getCompletedFilesProgress());
            holder.pb_progress.setSecondProgress(downloadProgress);
        } else {
            holder.pb_progress.setProgress(downloadProgress);
            holder.pb_progress.setSecondProgress(0);
        }

        // status 3: running
        holder.pb_progress.setIsRunning(downloadTask.getStatus() == 3);
        // Both listeners are rebuilt on every bind so they act on this row's task, not on the task
        // a recycled view showed before.
        holder.pb_progress.setOnClickListener(new ProgressButtonClickListener(downloadTask));
        ((RunningTaskLayout) convertView).setOnMenuClickListener(new MyMenuClickListener(downloadTask));
        return convertView;
    }

    @Override
    protected View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderCompleted holder;
        if (convertView != null && convertView.getTag() instanceof ExpandableAdapterAbsTask.ViewHolderCompleted) {
            holder = (ExpandableAdapterAbsTask.ViewHolderCompleted) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_downloaded, null);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = convertView.findViewById(R.id.tv_file_name);
            TextView tv_time = convertView.findViewById(R.id.tv_time);
            TextView tv_size = convertView.findViewById(R.id.tv_size);
            LinearLayout ll_menu = convertView.findViewById(R.id.ll_task_menu);
            ImageView iv_expand = convertView.findViewById(R.id.iv_menu);
            TextView tv_open = convertView.findViewById(R.id.tv_open);
            TextView tv_folder = convertView.findViewById(R.id.tv_folder);
            TextView tv_transfer_again = convertView.findViewById(R.id.tv_transfer_again);
            TextView tv_detail = convertView.findViewById(R.id.tv_detail);
            TextView tv_delete = convertView.findViewById(R.id.tv_delete);
            holder = new ExpandableAdapterAbsTask.ViewHolderCompleted();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_fileName = tv_fileName;
            holder.tv_time = tv_time;
            holder.tv_size = tv_size;
            holder.ll_menu = ll_menu;
            holder.iv_expand = iv_expand;
            holder.tv_open = tv_open;
            holder.tv_folder = tv_folder;
            holder.tv_reload = tv_transfer_again;
            holder.tv_detail = tv_detail;
            holder.tv_delete = tv_delete;
            convertView.setTag(holder);
        }
        // 将 Task 类中的数据根据需要显示到 View 上
        List<MyAbsTask> finishedTaskList = TaskUtil.getInstance().getFinishedTaskList(getDirection());
        // Same guard as for running rows: an out-of-range position leaves the view unchanged.
        if (finishedTaskList.size() <= childPosition)
            return convertView;
        MyAbsTask finishedTask = finishedTaskList.get(childPosition);

        if (FileUtil.checkImageName(finishedTask.getFileName())) {
            // The tag holds the destination file path last loaded into this image. A rebind with
            // the same path skips the Glide request.
            String thumbKey = finishedTask.getDesFolder().appendPath(finishedTask.getFileName());
            if (!thumbKey.equals(holder.iv_thumbnail.getTag())) {
                holder.iv_thumbnail.setTag(thumbKey);
                Glide.with(context)
                        .load(finishedTask.getDesFolder().appendPath(finishedTask.getFileName()))
                        .placeholder(R.drawable.list_file_photo)
                        .into(holder.iv_thumbnail);
            }
        } else {
            // Clearing the tag matters when the view is reused. Without it, a view that showed
            // image A, then an extension icon, then A again would still carry A's key, skip the
            // Glide load and keep showing the icon.
            holder.iv_thumbnail.setTag(null);
            holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(finishedTask.getFileName(), finishedTask.isDir()));
        }
        holder.tv_fileName.setText(finishedTask.getFileName());
        holder.tv_time.setText(TimeUtil.getModifyTimeFormat(finishedTask.getFinishedTime()));
        holder.tv_size.setText(FileUtil.getSizeFormat(finishedTask.getFileSize()));
        // At most one row has its menu open. If expandedIndex is 2, only child 2 shows the menu
        // and the collapse icon, and every other row shows the expand icon.
        holder.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);
        holder.iv_expand.setImageResource(expandedIndex == childPosition ? R.drawable.task_collapse : R.drawable.task_expande);
        // A single listener bound to this finished task serves all five menu actions.
        final SimpleFinishedTaskItemClickListener simpleFinishedTaskItemClickListener = new SimpleFinishedTaskItemClickListener(finishedTask);
        holder.tv_open.setOnClickListener(simpleFinishedTaskItemClickListener);
        holder.tv_folder.setOnClickListener(simpleFinishedTaskItemClickListener);
        holder.tv_reload.setOnClickListener(simpleFinishedTaskItemClickListener);
        holder.tv_detail.setOnClickListener(simpleFinishedTaskItemClickListener);
        holder.tv_delete.setOnClickListener(simpleFinishedTaskItemClickListener);
        return convertView;
    }

    @Override
    protected void openTaskFile(AbsTask task) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Log.e(TAG, "openTaskFile: " + task.getDestServerStr());
        // The destination server is rebuilt from the string stored in the task, and its folder
        // listing is scanned for an entry with the task's file name.
        AbsServer server = AbsServer.loadFromString(context, task.getDestServerStr());
        SmartPath path = task.getDesFolder();
        AbsFile mFile = null;

        // Later matches overwrite earlier ones, so if several entries share the name, the last one
        // listed is used.
        for (AbsFile a_file : server.listFiles(path, null)) {
            if (a_file.getFileName().equals(task.getFileName())) {
                mFile = a_file;
            }
        }

        if (mFile != null) {
            // A downloaded folder is opened by broadcasting its own full path, in both name and id
            // form, so the main screen navigates into it.
            if (mFile.isDirectory()) {
                //点击文件夹
                Intent intents = new Intent(ActivityMain.OPEN_FOLDER_ACTION);
                intents.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, mFile.getFullPath().namePath());
                intents.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, mFile.getFullPath().idPath());
                intents.putExtra(ActivityMain.KEY_FILE_NAME, task.getFileName());
                intents.putExtra(ActivityMain.KEY_FILE_ID, task.getFileId());
                context.sendBroadcast(intents);
            } else {
                openFile(mFile, task);
            }
        } else {
            // Shown when no entry in the destination folder carries the task's file name.
            ToastUtils.showIsShort("文件不存在");
        }
    }

    @Override
    protected void openTaskFolder(AbsTask task) {
        //在文件管理器中定位
        Intent intents = new Intent(ActivityMain.OPEN_FOLDER_ACTION);
        intents.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, task.getDesFolder().namePath());
        intents.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, task.getDesFolder().idPath());
        intents.putExtra(ActivityMain.KEY_FILE_NAME, task.getFileName());
        intents.putExtra(ActivityMain.KEY_FILE_ID, task.getFileId());
        context.sendBroadcast(intents);
    }

    @Override
    protected void refreshHeaderState(Button header, boolean isPaused) {
        // While paused, the button offers resume-all; otherwise it offers pause-all.
        if (isPaused) {
            header.setText(R.string.task_resume_downloading_all);
        } else {
            header.setText(R.string.task_pause_downloading_all);
        }
    }

    @Override
    protected int getDirection() {
        return MyAbsTask.DOWNLOAD;
    }
}
