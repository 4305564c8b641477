/*
 * Shows a remote file's download progress by polling the given task every 500 ms on a Handler. The
 * polling starts in onCreate. It stops when the task succeeds, in which case the dialog closes
 * itself, or when the task fails, which leaves a failure message on screen. Cancelling pauses the
 * task and closes the dialog; onDismiss removes any pending poll so nothing runs after the dialog
 * is gone. A file and a task must both be set before show(), since onCreate and the poll read them
 * without a null check.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 打开远程文件前的下载进度。下载成功后自动关闭；取消会暂停下载任务。
 * CancelCallback.dismiss runs whenever the dialog closes, after cancel() when the user cancelled.
 */
public class DialogOpenLoading extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private static final int MSG_PROGRESS = 1;
    /**
     * Polling period in milliseconds.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private AbsFile absFile;
    private MyAbsTask task;
    private CancelCallback cancelCallback;
    private ProgressBar pb_progress;
    private TextView tv_progress;

    /**
     * Created without an explicit Looper, so it runs on the thread that builds the dialog, which
     * must therefore be the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_PROGRESS) {
                return;
            }
            // Success is checked before failure, and only the in-progress branch schedules another
            // poll, so a finished task stops the loop.
            if (task.isSuccess()) {
                dismiss();
            } else if (task.isFailed()) {
                tv_progress.setText(R.string.open_loading_failed);
            } else {
                pb_progress.setProgress(task.getProgress());
                tv_progress.setText(task.getProgress() + "%");
                // Each poll queues the next one 500 ms later; the chain ends only here, at success
                // or failure, or in onDismiss.
                sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL);
            }
        }
    };

    private DialogOpenLoading(Builder builder) {
        super(builder.context, R.style.customizedDialog);
        absFile = builder.absFile;
        task = builder.task;
        cancelCallback = builder.cancelCallback;
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_open_loading);
        ((TextView) findViewById(R.id.tv_file_name)).setText(absFile.getFileName());
        pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // The first poll runs at once instead of after one interval.
        mHandler.sendEmptyMessage(MSG_PROGRESS);
    }

    @Override
    public void onClick(View v) {
        // Pausing comes before the callbacks, so cancel() sees the task already paused.
        task.pause();
        if (cancelCallback != null) {
            cancelCallback.cancel();
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Without this, a queued poll could fire after dismissal and touch the closed dialog's
        // views.
        mHandler.removeMessages(MSG_PROGRESS);
        if (cancelCallback != null) {
            cancelCallback.dismiss();
        }
    }

    public interface CancelCallback {
        void cancel();

        void dismiss();
    }

    public static class Builder {
        private Context context;
        private AbsFile absFile;
        private MyAbsTask task;
        private CancelCallback cancelCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAbsFile(AbsFile absFile) {
            this.absFile = absFile;
            return this;
        }

        public Builder setTask(MyAbsTask task) {
            this.task = task;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public DialogOpenLoading show() {
            DialogOpenLoading dialog = new DialogOpenLoading(this);
            dialog.show();
            return dialog;
        }
    }
}
