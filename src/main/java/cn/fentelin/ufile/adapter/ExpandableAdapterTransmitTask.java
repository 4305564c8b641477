/*
 * Supplies the views for an expandable list of server-to-server transfer tasks, split into a
 * running group and a finished group. Each row is read on every bind from the TaskUtil singleton
 * lists for getDirection(). Every view builder reuses convertView only when its tag holds the
 * matching holder type; otherwise it builds a new view and tags it with a fresh holder. Group
 * headers offer a clear-all action behind a confirm popup, and the running header also carries the
 * pause-all button, whose last bound instance is kept so setPause can relabel it later. Finished
 * rows open folders by broadcasting OPEN_FOLDER_ACTION with a server index and destination path.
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
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.ProgressButton;
import cn.fentelin.widgets.controls.RunningTaskLayout;

public class ExpandableAdapterTransmitTask extends ExpandableAdapterAbsTask {
    private static final String TAG = "AdapterTransmitTask";
    /**
     * Pause-all button from the latest running-group bind; stays null until
     * refreshGroupViewRunning has run once, and setPause skips its TaskUtil call and relabel while
     * it is null.
     */
    private Button header;
    /**
     * Format strings read once in the constructor; each is filled with a single task count by
     * String.format, so the resources are expected to hold a count placeholder.
     */
    private String formatTransmitting;
    private String formatTransmitted;

    public ExpandableAdapterTransmitTask(Context context) {
        super(context);
        formatTransmitting = context.getString(R.string.task_transmitting);
        formatTransmitted = context.getString(R.string.task_transmitted);
    }

    @Override
    protected View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupRunning holder = null;
        View view = null;
        // Running and finished groups use different layouts, so a recycled view is reused only
        // when its tag holds this holder type; a view tagged with the completed-group holder is
        // replaced by a new inflation.
        if (convertView != null
                && convertView.getTag() instanceof ViewHolderGroupRunning) {
            view = convertView;
            holder = (ViewHolderGroupRunning) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(
                    R.layout.group_task_transmitting, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_clear = (TextView) view.findViewById(R.id.tv_clear);
            // This local variable shadows the header field; the field is assigned from the holder
            // further down, after the view is bound.
            Button header = (Button) view.findViewById(R.id.btn_pause_transmit);
            holder = new ViewHolderGroupRunning();
            holder.tv_title = tv_title;
            holder.tv_clear = tv_clear;
            holder.header = header;
            view.setTag(holder);
        }
        // The title shows the current size of the shared running list; for example, three running
        // tasks give the transmitting format filled with 3.
        holder.tv_title.setText(String.format(formatTransmitting, TaskUtil.
                getInstance().getRunningTaskList(getDirection()).size()));
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(ExpandableAdapterTransmitTask.this.context, ((Activity) ExpandableAdapterTransmitTask.this.context).getWindow().getDecorView());
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
                popWindow.setTitle(R.string.popup_delete_all_running_transmit);
                popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Each task is paused before the list is emptied, because after the clear
                        // the adapter no longer holds references to pause them through.
                        for (MyAbsTask task : TaskUtil.getInstance().getRunningTaskList(getDirection())) {
                            task.pause();
                        }
                        // This empties TaskUtil's shared running list for this direction, so every
                        // other reader of that list also sees it empty.
                        TaskUtil.getInstance().getRunningTaskList(getDirection()).clear();
                        notifyDataSetChanged();
                    }
                });
                popWindow.show();
            }
        });
        // The block that follows overrides this choice: with any running task the header becomes
        // visible even when collapsed, and with none it is hidden, so the final visibility depends
        // only on the list size.
        if (isExpanded) {

            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() == 0) {
            holder.header.setVisibility(View.GONE);
            holder.tv_clear.setVisibility(View.GONE);
        } else {
            holder.tv_clear.setVisibility(View.VISIBLE);
            holder.header.setVisibility(View.VISIBLE);
        }
        // Kept so setPause can relabel the button later without a new bind; a later bind of
        // another header view replaces it.
        header = holder.header;
        Log.e(TAG, "state:" + TaskUtil.getInstance().refreshPausedState(getDirection()));
        // The label comes from the pause state TaskUtil computes for this direction on each bind,
        // not from the isPaused field.
        refreshHeaderState(holder.header, TaskUtil.getInstance().refreshPausedState(getDirection()));
        // A fresh listener is attached on every bind, so a recycled header never keeps a listener
        // from a previous bind.
        holder.header.setOnClickListener(new toggleTaskListener());
        return view;
    }

    /**
     * The flag is always stored in isPaused; the TaskUtil.pause call and the relabel run only once
     * a header has been bound, and TaskUtil.pause is called whatever value state holds.
     */
    public void setPause(Boolean state) {
        isPaused = state;
        if (header != null) {
            TaskUtil.getInstance().pause(getDirection());
            refreshHeaderState(header, isPaused);
        }
    }

    @Override
    protected View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupCompleted holder = null;
        View view = null;
        // Same reuse rule as the running group, keyed on the completed-group holder type.
        if (convertView != null
                && convertView.getTag() instanceof ViewHolderGroupCompleted) {
            view = convertView;
            holder = (ViewHolderGroupCompleted) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(
                    R.layout.group_task_tansmitted, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_clear = (TextView) view.findViewById(R.id.tv_clear);
            holder = new ViewHolderGroupCompleted();
            holder.tv_title = tv_title;
            holder.tv_clear = tv_clear;
            view.setTag(holder);
        }
        holder.tv_title.setText(String.format(formatTransmitted, TaskUtil
                .getInstance().getFinishedTaskList(getDirection()).size()));
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(ExpandableAdapterTransmitTask.this.context, ((Activity) context).getWindow().getDecorView());
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
                popWindow.setTitle(R.string.popup_delete_all_completed_transmit);
                popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Resetting to -1 means no child position can match expandedIndex, so no
                        // menu is drawn open after the finished list is emptied.
                        expandedIndex = -1;
                        // Finished tasks are removed both from the in-memory list and from the
                        // task database for this direction, then observers of the transmit-task
                        // subject are notified; the refresh goes through that subject rather than
                        // notifyDataSetChanged.
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        MySubjects.getInstance().getTransmitTaskSubject().Notify();
                    }
                });
                popWindow.show();
            }
        });
        return view;
    }

    @Override
    protected View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderRunning holder = null;
        View view = null;
        if (convertView != null
                && convertView.getTag() instanceof ViewHolderRunning) {
            view = convertView;
            holder = (ViewHolderRunning) view.getTag();
        } else {                //获取子项布局view
            // The row layout is built in code by RunningTaskLayout, and its children are found
            // inside it by id.
            view = new RunningTaskLayout(context);
            ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = (TextView) view.findViewById(R.id.tv_file_name);
            TextView tv_size = (TextView) view.findViewById(R.id.tv_size);
            TextView tv_speed = (TextView) view.findViewById(R.id.tv_speed);
            ProgressButton pb_progress = (ProgressButton) view.findViewById(R.id.pb_progress);
            // The progress drawable is set only when the view is created, so reused views keep it
            // without setting it again.
            pb_progress.setProcessDrawable(R.drawable.task_transmit);

            holder = new ViewHolderRunning();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_fileName = tv_fileName;
            holder.tv_size = tv_size;
            holder.tv_speed = tv_speed;
            holder.pb_progress = pb_progress;
            view.setTag(holder);
        }
        //刷新子项数据
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() <= childPosition) {
            return view;
        }
        MyAbsTask task = TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition);
        // The holder keeps the task this row now shows.
        holder.task = task;
        holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(
                task.getFileName(), task.isDir()));
        holder.tv_fileName.setText(task.getFileName());
        showTaskState(holder.tv_size, task);
        // INVISIBLE keeps the speed field's space in the layout, so a paused row does not shift
        // its other views.
        if ((task).isPaused()) {
            holder.tv_speed.setVisibility(View.INVISIBLE);
        } else {
            holder.tv_speed.setVisibility(View.VISIBLE);
            holder.tv_speed.setText(FileUtil.getSpeedFormat((task).getInstantaneousSpeed()));
        }

        int progress = task.getProgress();
        // A directory shows its completed-files progress as the main bar and its overall progress
        // as the second bar. A single file clears the second bar to 0, so a view recycled from a
        // directory row does not keep the old value.
        if (task.isDir()) {
            holder.pb_progress.setProgress(task.getCompletedFilesProgress());
            holder.pb_progress.setSecondProgress(progress);
        } else {
            holder.pb_progress.setProgress(progress);
            holder.pb_progress.setSecondProgress(0);
        }
        // status 3 means the task is running
        boolean isRunning = task.getStatus() == 3 ? true : false;
        holder.pb_progress.setIsRunning(isRunning);
        // Both listeners are rebuilt around the current task, so a recycled row acts on the task
        // it now shows rather than on the one it showed before.
        holder.pb_progress.setOnClickListener(new ProgressButtonClickListener(task));
        ((RunningTaskLayout)view).setOnMenuClickListener(new MyMenuClickListener(task));
        return view;
    }


    @Override
    protected View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderCompleted holder = null;
        View view = null;
        // Reused only when tagged with the finished-row holder; otherwise the item layout is
        // inflated and its eleven child views are cached in a new holder.
        if (convertView != null
                && convertView.getTag() instanceof ViewHolderCompleted) {
            view = convertView;
            holder = (ViewHolderCompleted) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_task_transmitted, null);
            ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = (TextView) view.findViewById(R.id.tv_file_name);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            TextView tv_size = (TextView) view.findViewById(R.id.tv_size);
            LinearLayout ll_menu = (LinearLayout) view.findViewById(R.id.ll_task_menu);
            ImageView iv_expand = (ImageView) view.findViewById(R.id.iv_menu);
            TextView tv_open = (TextView) view.findViewById(R.id.tv_open);
            TextView tv_folder = (TextView) view.findViewById(R.id.tv_folder);
            TextView tv_reload = (TextView) view.findViewById(R.id.tv_transfer_again);
            TextView tv_detail = (TextView) view.findViewById(R.id.tv_detail);
            TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete);

            holder = new ViewHolderCompleted();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_fileName = tv_fileName;
            holder.tv_time = tv_time;
            holder.tv_size = tv_size;
            holder.ll_menu = ll_menu;
            holder.iv_expand = iv_expand;
            holder.tv_open = tv_open;
            holder.tv_folder = tv_folder;
            holder.tv_reload = tv_reload;
            holder.tv_detail = tv_detail;
            holder.tv_delete = tv_delete;

            view.setTag(holder);
        }
        //刷新子项数据
        if (TaskUtil.getInstance().getFinishedTaskList(getDirection()).size() <= childPosition) {
            return view;
        }
        MyAbsTask task = TaskUtil
                .getInstance().getFinishedTaskList(getDirection()).get(childPosition);
        // Tasks whose isUserDownload is false are hidden but still take up their child position.
        if (!task.isUserDownload) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
        holder.tv_fileName.setText(task.getFileName());
        holder.tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime()));
        holder.tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));

        // Only the row whose position equals expandedIndex shows its menu and the collapse icon;
        // for example, with expandedIndex 2 only child 2 is open, and -1 leaves every row closed.
        holder.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);
        holder.iv_expand.setImageResource(expandedIndex == childPosition ? R.drawable.task_collapse : R.drawable.task_expande);

        // A single listener built around this task serves all five menu actions of the row.
        ExpandableAdapterAbsTask.SimpleFinishedTaskItemClickListener listener = new ExpandableAdapterAbsTask.SimpleFinishedTaskItemClickListener(task);
        holder.tv_open.setOnClickListener(listener);
        holder.tv_folder.setOnClickListener(listener);
        holder.tv_reload.setOnClickListener(listener);
        holder.tv_detail.setOnClickListener(listener);
        holder.tv_delete.setOnClickListener(listener);
        return view;

    }

    @Override
    protected void openTaskFile(AbsTask task) {
            // Only directory tasks are handled; for a plain file this method does nothing.
            if (task.isDir()) {
                // The destination server is located by id; a negative index means it is not in
                // ServerContainer, so a toast is shown and nothing is broadcast.
                int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
                if (index < 0) {
                    Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ActivityMain.OPEN_FOLDER_ACTION);
                SmartPath path = task.getDesFolder();
                // The task's own name and id are appended to its destination folder path, so the
                // broadcast points inside the transferred directory instead of at its parent. For
                // example, a directory "photos" sent into "/backup" yields a name path for
                // "/backup/photos".
                path.appendSelf(task.getFileName(),task.getFileId(), false);
                Log.e("TAG", "openTaskFile: " + path.namePath());
                intent.putExtra(ActivityMain.KEY_SERVER_INDEX, index);
                // Both the name path and the id path are sent, and the receiver gets the folder by
                // names and by ids together.
                intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, path.namePath());
                intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, path.idPath());
                intent.putExtra(ActivityMain.KEY_FILE_NAME, task.getFileName());
                intent.putExtra(ActivityMain.KEY_FILE_ID, task.getFileId());
                context.sendBroadcast(intent);
            }
    }
    /**
     * Unlike openTaskFile, this works for files and directories alike and sends the destination
     * folder path unchanged, together with the task's file name and id.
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

    @Override
    protected void refreshHeaderState(Button header, boolean isPaused) {
        // The label names the action the button offers: when the tasks are paused it offers to
        // resume them all, otherwise to pause them all.
        if (isPaused) {
            header.setText(R.string.task_resume_transmitting_all);
        } else {
            header.setText(R.string.task_pause_transmitting_all);
        }
    }


    /**
     * This constant is the key for every TaskUtil list, pause call and database deletion made by
     * this adapter, so all of them see only server-to-server tasks.
     */
    @Override
    protected int getDirection() {
        return MyAbsTask.SERVER_TO_SERVER;
    }


}
