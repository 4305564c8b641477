/*
 * Backs an expandable list of file-transfer tasks with two fixed groups: group 0 holds the running
 * tasks and group 1 the finished ones, both read from the TaskUtil lists for the direction a
 * subclass returns from getDirection. Subclasses build the group and child views, while this class
 * supplies shared rendering helpers for state text, menu label, speed and progress, plus click
 * listeners for pause, resume, retry, cancel, transfer-again and delete. Restarting goes through
 * reTransfer, which checks servers and network before chooseOperation runs the action. Structural
 * changes go through the overridden notifyDataSetChanged, which sorts the task lists first,
 * whereas updateView repaints only the visible running rows in place. The open and preview methods
 * launch viewer activities and hand over the file through shared static lists and the
 * selected-files subject.
 */
package cn.fentelin.ufile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityPhotoSlide;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.dialog.DialogTaskDetail;
import cn.fentelin.ufile.fragment.FragmentFiles;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.model.VideoHistoryItem;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.ProgressButton;
import cn.fentelin.widgets.controls.RunningTaskLayout;

import java.util.List;

/**
 * Subclasses supply the direction, the four view builders, the header button renderer and the
 * open-folder and open-file actions. Running rows must be RunningTaskLayout views tagged with a
 * ViewHolderRunning, because that is how updateView finds them.
 */
public abstract class ExpandableAdapterAbsTask extends BaseExpandableListAdapter {
	private static final String TAG = "ExpandableAdapter";
    /**
     * Operation codes passed to reTransfer and dispatched by chooseOperation: RESUME continues a
     * paused task, RETRY restarts a failed one and RELOAD reinserts a finished task.
     */
    public static final int RESUME = 1;
    public static final int RETRY = 2;
    public static final int RELOAD = 3;
    /**
     * Position of the finished row whose menu is open, or -1 when none is open; it changes through
     * toggleExpandedIndex and is reset by RELOAD.
     */
    protected int expandedIndex = -1;
    protected boolean isPaused = false;
    protected Context context;
    /**
     * Stays null until openFile runs; each open that reaches FileOpen creates a new instance.
     */
    protected FileOpen fileOpen;
    protected String fullPathName;

    /**
     * The context must be an Activity: the confirm popups cast it to Activity to anchor on its
     * decor view, and it is also used for resources, toasts and startActivity.
     */
    public ExpandableAdapterAbsTask(Context context) {
        fileOpen = null;
        this.context = context;
    }

    /**
     * Each running row gets its own instance bound to that row's task, so the swipe-menu buttons
     * act on that task only.
     */
    class MyMenuClickListener implements RunningTaskLayout.OnMenuClickListener {
		
    	private MyAbsTask task;
    	
    	public MyMenuClickListener(MyAbsTask task) {
			this.task = task;
		}
    	
        @Override
        public void functionMenuClick(RunningTaskLayout runningTaskLayout) {
            if (task.isFailed()) {
                reTransfer(task, RETRY);
            } else if (task.isPaused()) {
                reTransfer(task, RESUME);
            } else {
                task.pause();
            }
        }

        @Override
        public void deleteMenuClick(final RunningTaskLayout runningTaskLayout) {
            // The confirm string takes the task's file name as its format argument.
            String title=String.format(context.getString(R.string.confirm_to_cancel_task), task.getFileName());
            PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
            builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            builder.setFocusable(true);
            PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
            popWindow.setTitle(title);
            popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // The task is paused before it is removed, so it stops transmitting; it is
                    // then dropped from the running list without being added to the finished list,
                    // the swipe menu is closed and the list is re-sorted and redrawn.
                    task.pause();
                	TaskUtil.getInstance().getRunningTaskList(getDirection()).remove(task);
                    runningTaskLayout.closeMenu();
                    ExpandableAdapterAbsTask.this.notifyDataSetChanged();
                }
            });
            popWindow.show();
        }
    }

    /**
     * Selects which pair of TaskUtil lists this adapter shows; previewImage also uses it to decide
     * whether finished images are read from the destination or the source folder.
     */
    protected abstract int getDirection();

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? TaskUtil.getInstance().getRunningTaskList(getDirection()).size() : TaskUtil.getInstance().getFinishedTaskList(getDirection()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No group object exists; the header views are built entirely by the subclasses.
        return null;
    }

    @Override
    public int getGroupCount() {
        // Fixed at two groups: running first, finished second.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition == 0 ? TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition) : TaskUtil.getInstance().getFinishedTaskList(getDirection()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the position; because hasStableIds returns false, the list does not rely
        // on ids surviving the re-sort done in notifyDataSetChanged.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group 0 is drawn as the running header and any other group as the completed header.
        Log.d("ExpandableAdapter", "getGroupView: " + groupPosition + "||" + isExpanded);
        return groupPosition == 0 ? refreshGroupViewRunning(groupPosition, isExpanded, convertView, parent) : refreshGroupViewCompleted(groupPosition, isExpanded, convertView, parent);
    }


    protected abstract View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    protected abstract View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("ADAPTER", "getchildview" + System.currentTimeMillis());
        // Dispatches on the group in the same way as getGroupView, so the running builder only
        // ever sees positions from the running list.
        return groupPosition == 0 ? refreshChildViewRunning(groupPosition, childPosition, isLastChild, convertView, parent) : refreshChildViewCompleted(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    protected abstract View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    protected abstract View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected String getTaskSizeFormat(AbsTask task) {
        // Shows transmitted bytes against the total file size for the running-row size text.
        return getTaskSizeFormat(task.getTotalTransmittedSize(), task.getFileSize());
    }

    /**
     * Joins the two formatted sizes with a slash: the transmitted size from
     * FileUtil.getSizeFormat, then "/", then the formatted file size.
     */
    protected String getTaskSizeFormat(long transmittedSize, long fileSize) {
        StringBuilder builder = new StringBuilder();
        builder.append(FileUtil.getSizeFormat(transmittedSize));
        builder.append("/");
        builder.append(FileUtil.getSizeFormat(fileSize));
        return builder.toString();
    }

    /**
     * Keeps at most one finished row open. Example: with expandedIndex 2, toggling 2 sets it to -1
     * and closes the menu, while toggling 5 moves the open menu to row 5.
     */
    public void toggleExpandedIndex(int index) {
        if (index == expandedIndex) {
            expandedIndex = -1;
        } else {
            expandedIndex = index;
        }
    }
    /**
     * Lightweight periodic refresh that repaints visible running rows without rebuilding the list,
     * and does nothing while the running group is collapsed. getChildAt counts from the first
     * visible row, hence i - start: with start 4 and end 6, children 0 to 2 are read. Rows tagged
     * ViewHolderRunning get fresh state text, menu label, speed and progress, and the running
     * header gets its button redrawn from TaskUtil.refreshPausedState.
     */
    public void updateView(ExpandableListView listView) {
        if (!listView.isGroupExpanded(0))
            return;
        ViewHolderRunning viewHolderRunning = null;
        View v = null;
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            v = listView.getChildAt(i - start);
            if (v != null && v.getTag() != null) {
                if (v instanceof RunningTaskLayout && v.getTag() instanceof ViewHolderRunning) {
                    viewHolderRunning = (ViewHolderRunning) v.getTag();
                    AbsTask task = viewHolderRunning.task;
                    // A running row tagged without a task ends the whole pass, so the rows after
                    // it keep their old values until the next call.
                    if(task ==null) return;
                    // A succeeded task has to move to the finished group, which is a structural
                    // change, so the lists are re-sorted and rebuilt and the loop stops because
                    // the current views are about to be rebound.
                    if(task.isSuccess()) {
                    	notifyDataSetChanged();
                    	return;
                    }
                    showTaskState(viewHolderRunning.tv_size, task);
                    setMenuText((RunningTaskLayout)v, task);
                    showTaskSpeed(viewHolderRunning.tv_speed, task);
                    showTaskProgress(viewHolderRunning.pb_progress, task);
                } else if (v.getTag() instanceof ViewHolderGroupRunning) {
                    refreshHeaderState(((ViewHolderGroupRunning) v.getTag()).header, TaskUtil.getInstance().refreshPausedState(getDirection()));
                }
            }
        }
    }

    /**
     * Maps the task's status code to the size-line text and colour. The failure codes shown here
     * are drawn in red as the failed string, a colon and a reason; for example, status 103 shows
     * the failed text followed by the network-error string. Statuses 3 and 7 show
     * transmitted/total size, and any code not listed falls back to the idle text in the neutral
     * colour.
     */
    protected void showTaskState(TextView tv_size, AbsTask task) {
        switch (task.getStatus()) {
            case 0:
                tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv_size.setText(R.string.task_state_idle);
                break;
            case 1:
                tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv_size.setText(R.string.task_state_prepared);
                break;
            case 2:
                tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv_size.setText(R.string.calculating_size);
                break;
            case 3:
            case 7:
                tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv_size.setText(getTaskSizeFormat(task));
                break;
            case 6:
                tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv_size.setText(R.string.task_state_pausing);
                break;
            case 8:
            	 tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                 tv_size.setText(R.string.task_state_finished);
                break;
            case 100:
                StringBuilder builder_err = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv_size.setTextColor(context.getResources().getColor(R.color.red));
                tv_size.setText(builder_err.append(context.getString(R.string.task_error_src_not_found)));
                break;
            case 101:
            	 StringBuilder builder_err1 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                 tv_size.setTextColor(context.getResources().getColor(R.color.red));
                 tv_size.setText(builder_err1.append(context.getString(R.string.task_error_des_not_found)));
                break;
            case 102:
            	 StringBuilder builder_err2 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                 tv_size.setTextColor(context.getResources().getColor(R.color.red));
                 tv_size.setText(builder_err2.append(context.getString(R.string.task_error_des_file_error)));
                break;
            case 103:
           	 	StringBuilder builder_err3 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv_size.setTextColor(context.getResources().getColor(R.color.red));
                tv_size.setText(builder_err3.append(context.getString(R.string.task_error_network_error)));
           	 break;
            case 104:
            	StringBuilder builder_err4 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv_size.setTextColor(context.getResources().getColor(R.color.red));
                tv_size.setText(builder_err4.append(context.getString(R.string.task_error_create_folder)));
           	 break;
            case 108:
            	StringBuilder builder_err5 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv_size.setTextColor(context.getResources().getColor(R.color.red));
                tv_size.setText(builder_err5.append(context.getString(R.string.task_error_rename_error)));
           	 break;
            case 105:
            	 StringBuilder builder_err6 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                 tv_size.setTextColor(context.getResources().getColor(R.color.red));
                 tv_size.setText(builder_err6.append(context.getString(R.string.task_error_server_not_found)));
           	 break;
            case 106:
            	 StringBuilder builder_err7 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                 tv_size.setTextColor(context.getResources().getColor(R.color.red));
                 tv_size.setText(builder_err7.append(context.getString(R.string.task_error_transmitting_error)));
           	 break;
            case 199:
            	 StringBuilder builder_err8 = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                 tv_size.setTextColor(context.getResources().getColor(R.color.red));
                 tv_size.setText(builder_err8.append(context.getString(R.string.task_error_unknown_reason)));
            	break;
            default:
            	 tv_size.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                 tv_size.setText(R.string.task_state_idle);
        }

    }

    /**
     * Uses the same failed-then-paused order as the click listeners, so the label reads retry,
     * resume or pause to match what a click will do.
     */
    protected void setMenuText(RunningTaskLayout viewGroup, AbsTask task) {
        if (task.isFailed()) {
            viewGroup.setFunctionText(R.string.task_retry);
        } else if (task.isPaused()) {
            viewGroup.setFunctionText(R.string.task_resume);
        } else {
            viewGroup.setFunctionText(R.string.task_pause);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout, so the row does not shift
     * when a task is paused and resumed.
     */
    protected void showTaskSpeed(TextView tv_speed, AbsTask task) {
        if (task.isPaused()) {
        	tv_speed.setVisibility(View.INVISIBLE);
        } else {
            tv_speed.setVisibility(View.VISIBLE);
            tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
        }
    }

    /**
     * For a directory task the primary bar shows the completed-files progress and the secondary
     * bar shows the overall progress; a single file uses only the primary bar.
     */
    protected void showTaskProgress(ProgressButton pb_progress, AbsTask task) {
        if (task.isDir()) {
            pb_progress.setProgress(task.getCompletedFilesProgress());
            pb_progress.setSecondProgress(task.getProgress());
        } else {
            pb_progress.setProgress(task.getProgress());
        }
        // status 3: running
        pb_progress.setIsRunning(task.getStatus() == 3);
    }

    /**
     * Draws the running group's header button for the paused or running state of the whole
     * direction.
     */
    protected abstract void refreshHeaderState(Button button, boolean isPaused);

    /**
     * Attached to the running group's header button; the clicked view is cast to Button, so the
     * listener must be set on a Button.
     */
    class toggleTaskListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            Log.e(TAG, "onClick: toggleTaskListener" );
            // When the direction is paused, resuming needs a network. With no network only a toast
            // is shown. On a connection where transmitting is not allowed, a dialog asks first,
            // and confirming turns off Wi-Fi-only before resuming.
            if (TaskUtil.getInstance().isPaused(getDirection())) {
                
               
                if (!NetworkUtil.networkAvailable()) {//No network
                    Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                } else if (!NetworkUtil.shouldAllowTransmit()) {//Data mode and not allow
                    DialogAlert.Builder builder = new DialogAlert.Builder(context, R.style.customizedEditTextDialog);
                    builder.setTitle(R.string.network_wifi_unavailable).showSubTitle(R.string.network_allow_none_wifi).setConfirmCallback(new DialogAlert.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            Configurations.setWifiOnly(false, context); // allow transmitting
                            // Resumes the direction, then resumes individually each running task
                            // whose pause flag is still set.
                            TaskUtil.getInstance().resume(getDirection());
                            List<MyAbsTask> list = TaskUtil.getInstance().getRunningTaskList(getDirection());
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    MyAbsTask task = list.get(i);
                                    if (task.checkPauseFlag()) {
                                        TaskUtil.getInstance().resumeTask(task);
                                    }
                                }
                            }
                            refreshHeaderState((Button) v, false);
                        }
                    }).show();
                } else {//wifi && allow all,  resume
                    // Same resume sequence as the dialog path, followed by a re-sort and redraw of
                    // the list.
                    TaskUtil.getInstance().resume(getDirection());
                    List<MyAbsTask> list = TaskUtil.getInstance().getRunningTaskList(getDirection());
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            MyAbsTask task = list.get(i);
                            if (task.checkPauseFlag()) {
                                TaskUtil.getInstance().resumeTask(task);
                            }
                        }
                    }
                    ExpandableAdapterAbsTask.this.notifyDataSetChanged();
                    refreshHeaderState((Button) v, false);
                }
            } else {//It's running now, need be paused
                // Pauses the direction as a whole; individual tasks are not touched here, and the
                // header flips to the paused look.
                TaskUtil.getInstance().pause(getDirection());
                refreshHeaderState((Button) v, true);
            }
        }
    }

    /**
     * Does the same failed, paused or running decision as the swipe-menu function button, for taps
     * on a row's progress button.
     */
    class ProgressButtonClickListener implements View.OnClickListener {
    		
    	MyAbsTask task;
        
        public ProgressButtonClickListener(MyAbsTask task) {
			this.task = task;
		}
        
        @Override
        public void onClick(View v) {
            if (task.isFailed()) {
                reTransfer(task, RETRY);
            } else if (task.isPaused()) {
                reTransfer(task, RESUME);
            } else {
                task.pause();
            }
        }
    }

    /**
     * Looks up both servers by the ids stored on the task and sets those objects on the task
     * before anything else runs; if either id is not found, only a toast is shown. The network
     * gates match the header toggle: no network gives a toast, and a disallowed connection asks
     * for permission before chooseOperation runs.
     */
    protected void reTransfer(MyAbsTask task, int operation) {
        AbsServer srcServer = ServerContainer.getInstance().findServer(task.getSrcServerId());
        AbsServer destServer = ServerContainer.getInstance().findServer(task.getDestServerId());
        if (srcServer != null && destServer != null) {
            task.setSrcServer(srcServer);
            task.setDestServer(destServer);
            if (!NetworkUtil.networkAvailable()) {//No network connection
                Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            } else if (!NetworkUtil.shouldAllowTransmit()) {//Data mode and not allow   send file
                DialogAlert.Builder builder = new DialogAlert.Builder(context, R.style.customizedEditTextDialog);
                builder.setTitle(R.string.network_wifi_unavailable).showSubTitle(R.string.network_allow_none_wifi).setConfirmCallback(new DialogAlert.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        Configurations.setWifiOnly(false, context); // allow transmitting
                        // The confirm callback runs later, after the dialog is answered, so the
                        // operation only starts once the user has allowed non-Wi-Fi transfer.
                        chooseOperation(task, operation);
                    }
                }).show();
            } else {
                chooseOperation(task, operation);
            }
        } else {
            Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every known operation ends by re-sorting and redrawing; RELOAD also resets expandedIndex so
     * no finished row's menu stays open after the reinsertion. Any other operation value does
     * nothing.
     */
    protected void chooseOperation(MyAbsTask task, int operation) {
        switch (operation) {
            case RESUME:
                TaskUtil.getInstance().resumeTask(task);
                notifyDataSetChanged();
                break;
            case RETRY:
                TaskUtil.getInstance().retryTask(task);
                notifyDataSetChanged();
                break;
            case RELOAD:
                TaskUtil.getInstance().reInsertTask(task);
                this.expandedIndex = -1;
                notifyDataSetChanged();
                break;
        }
    }

     @Override
     public void notifyDataSetChanged() {
         TaskUtil.getInstance().sortTasks(getDirection());
         super.notifyDataSetChanged();
     }

    /**
     * Tag for running rows; updateView reads the task field, so subclasses must set it when they
     * bind a row.
     */
    public class ViewHolderRunning {
        AbsTask task;
        ImageView iv_thumbnail;
        TextView tv_fileName;
        ProgressButton pb_progress;
        TextView tv_speed;
        TextView tv_size;
    }

    /**
     * Tag for the running header; updateView recognises the header by this type and redraws its
     * header button.
     */
    public class ViewHolderGroupRunning {
        Button header;
        TextView tv_title;
        TextView tv_clear;
    }

    /**
     * Tag for finished rows, holding the row texts and the views of the expandable action menu.
     */
    public class ViewHolderCompleted {
        TextView tv_fileName;
        TextView tv_size;
        TextView tv_time;
        ImageView iv_thumbnail;
        ImageView iv_expand;
        LinearLayout ll_menu;
        TextView tv_delete;
        TextView tv_detail;
        TextView tv_folder;
        TextView tv_reload;
        TextView tv_open;
    }

    public class ViewHolderGroupCompleted {
        TextView tv_title;
        TextView tv_clear;
    }


    /**
     * Each finished row's menu gets one instance bound to that row's task, and it dispatches on
     * the id of the clicked view.
     */
    class SimpleFinishedTaskItemClickListener implements View.OnClickListener {
    	
    	MyAbsTask task;
    		
        public SimpleFinishedTaskItemClickListener(MyAbsTask task) {
			this.task = task;
		}
    	
		@Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_detail:
                    DialogTaskDetail dialogTaskDetail = new DialogTaskDetail(context, task, R.style.customizedEditTextDialog, false);
                    dialogTaskDetail.show();
                    break;
                case R.id.tv_folder:
                    openTaskFolder(task);
                    break;
                case R.id.tv_transfer_again:
                    // Transfer-again goes through reTransfer, so the server lookup and network
                    // checks apply before the task is reinserted.
                    reTransfer(task, RELOAD);
                    break;
                case R.id.tv_open:
                   openTaskFile(task);
                    break;
                // Deleting asks for confirmation, then removes the task from the in-memory
                // finished list and from the database and redraws. The toggle call passes the
                // current index to itself, so it always sets expandedIndex to -1 and closes the
                // menu.
                case R.id.tv_delete:
                    String title = String.format(context.getString(R.string.confirm_to_delete_task), task.getFileName());
                    PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
                    builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    builder.setFocusable(true);
                    PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
                    popWindow.setTitle(title);
                    popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            //Delete Task from taskList 
                        	TaskUtil.getInstance().getFinishedTaskList(getDirection()).remove(task);
                            TaskDBHelper.getInstance(null).deleteFinishedTask(task);
                            ExpandableAdapterAbsTask.this.notifyDataSetChanged();
                            toggleExpandedIndex(expandedIndex);
                        }
                    });
                    // After the popup is shown, control falls through to the default branch and
                    // ends there with no further effect.
                    popWindow.show();
                default:
                    break;
            }
        }
    }

    protected abstract void openTaskFolder(AbsTask task);

    protected abstract void openTaskFile(AbsTask task);


/**
 * When FileUtil.hasAlways returns null for the file's extension, the name decides the built-in
 * preview, tested in this order: image, then video, then audio, otherwise FileOpen. When it
 * returns anything else, FileOpen is always used. The previews receive type 1.
 */
public void openFile(AbsFile file,AbsTask task) {

    if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(file.getFileName()), context) == null) {
        if (FileUtil.checkImageName(file.getFileName())) {
            previewImage(file,1);
        } else if (FileUtil.checkVideoName(file.getFileName())) {
            previewVideo(file,1);
        }else  if(FileUtil.checkAudioName(file.getFileName())){
            previewAudio(file,1);
        }else{
            fileOpen=new FileOpen(context);
            fileOpen.previewFile_Local(file);
        }
    } else {
            fileOpen=new FileOpen(context);
            fileOpen.previewFile_Local(file);
    }
}
    /**
     * Rebuilds the shared static lists in FragmentFiles from every finished task of this direction
     * whose extension type is 11. The thumbnail list and the name/time model list are filled in
     * step, so each index refers to the same task in both. tag_position ends at the index of the
     * task whose name and id both match the file. Example: with finished tasks a.jpg, b.txt and
     * c.jpg and the file c.jpg, the lists hold a and c and the index is 1.
     */
    public void previewImage(AbsFile file,int type) {
       
        FragmentFiles.photoThumbnails.clear();
        FragmentFiles.imageShowModels.clear();
        int tag_position=0;
        boolean  flag=file.getFileName().equals(file.getFileName());
        if(flag)
        	tag_position=FragmentFiles.photoThumbnails.size()-1;
        else
        	tag_position=0;
        
        List<MyAbsTask> tasks =TaskUtil.getInstance().getFinishedTaskList(getDirection());
       
        for (MyAbsTask task : tasks) {
        	// extension type 11: image
        	if(FileUtil.getFileExtension(task.getFileName())==11){
                String tmppath = "";
                // In the download direction the finished file is read from the destination
                // folder; in any other direction it is read from the source folder.
                if (getDirection() == MyAbsTask.DOWNLOAD){
                	tmppath = task.getDesFolder().appendPath(task.getFileName());
                }else{
                	tmppath = task.getSrcFolder().appendPath(task.getFileName());
                }
                // The same path string is used for both SmartPath path arguments.
                FragmentFiles.photoThumbnails.add(new PhotoThumbnail(new SmartPath(tmppath, tmppath, false)));
                FragmentFiles.imageShowModels.add(new ImageShowModel(task.getFileName(), task.getFinishedTime()));
            	if (file.getFileName().equals(task.getFileName()) && file.getFileId().equals(task.getFileId())) {
            		tag_position=FragmentFiles.photoThumbnails.size()-1;
                }
	       }
        
        }
        Intent intent = new Intent(context, ActivityPhotoSlide.class);
        // The slide activity is given the serialized local host server, so it loads the listed
        // paths from the local device.
        intent.putExtra(ActivityPhotoSlide.SERVER_STR, MyLocalHostServer.getInstance().saveToString());
 

       intent.putExtra(ActivityPhotoSlide.THUMBNAIL_INDEX, tag_position);
       intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, true);
		intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, false);
		// TAG_TYPE carries the caller's type; openFile always passes 1.
		intent.putExtra(ActivityPhotoSlide.TAG_TYPE, type);
        context.startActivity(intent);

    }


    /**
     * Replaces the selection subject's contents with this single file before launching the video
     * preview. Saved playback history is looked up by the file's full name path: type 0 also keys
     * it by a string built from the current remote server plus the name and id paths of a new
     * SmartPath, while other types use the name path alone. When an entry is found, its saved
     * position is passed as tag_position.
     */
    public void previewVideo(AbsFile file,int type) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
        VideoHistoryItem item;
        if(type==0){
            StringBuilder builder = new StringBuilder(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().saveToString())
                    .append(" ");
            SmartPath path = new SmartPath();
            builder.append(path.namePath()).append(" ").append(path.idPath());
            String serverName = builder.toString();
            Log.e(TAG, "VideoHistoryItem01: "+file.getFullPath().nameString()+"||"+MySubjects.getInstance().getUserFileSubject().getUserFiles().size());
            item = VideoHistoryContainer.getInstance().findhistory(file.getFullPath().nameString(), serverName);
        }else{
            item = VideoHistoryContainer.getInstance().findhistory(file.getFullPath().nameString());

        }

        Intent intent = new Intent(context, VideoPreview.class);
        intent.putExtra("name", file.getFileName());
        if (item != null) {
            Log.e(TAG, "onDestroy: " + item.toString());
            intent.putExtra("tag_position", item.getCurrPosition());
        }
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
    /**
     * Sets up the selection the same way as previewVideo, but with no history lookup; only the
     * name and type go into the intent.
     */
    public void previewAudio(AbsFile file, int type) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
        Intent intent = new Intent(context, AudioPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
