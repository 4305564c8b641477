/*
 * Shows a detail dialog for one AbsFile, with two pages stacked in a shared container: an info
 * page with the name, folder, size, time and the current opening app, and a hierarchy page backed
 * by ViewFolder. onCreate finds the views and sets the opener label, then setData fills the info
 * fields. Sizes that come from ShareFile, ShareItem or a traversal of subfiles are computed on a
 * background thread and delivered to the UI through mHandler. Buttons either close the dialog or
 * flip between the pages with a two-stage rotation, whose second half DisplayNextView starts after
 * the first one ends. dismiss also interrupts the last size thread if it is still running.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.animation.Rotate3DAnimation;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;
import cn.fentelin.widgets.controls.TextButton;
import cn.fentelin.widgets.viewgroups.ViewFolder;

import java.io.File;
import java.util.List;

public class DialogFileDetail extends Dialog implements View.OnClickListener {
    /**
     * These codes tell DisplayNextView which page to reveal once the first half of the rotation
     * has finished.
     */
    private static final int ANIMATION_SHOW_HIERARCHY = 1;
    private static final int ANIMATION_SHOW_INFO = 2;

    private TextView tv_open;

    private TextView tv_open_select;

    private TextView tv_name;

    private TextView tv_folder;

    private TextView tv_size;

    private TextView tv_time;

    private ViewFolder viewFolder;

    private LinearLayout l_size;
    private LinearLayout l_time;

    private TextButton tb_known_info;

    private TextButton tb_known_hierarchy;

    private TextButton tb_view_hierarchy;
    private TextButton tb_back;

    private FrameLayout layout_container;

    private LinearLayout layout_info;

    private LinearLayout layout_hierarchy;

    /**
     * Set only in the constructors; every view on both pages is filled from this file.
     */
    private AbsFile absFile;

    /**
     * Refilled with matching apps each time the open-select label is tapped.
     */
    private List<ResolveInfo> list;

    public DialogFileDetail(Context context, AbsFile absFile) {
        super(context);
        this.absFile = absFile;
    }

    public DialogFileDetail(Context context, AbsFile absFile, int themeResId) {
        super(context, themeResId);
        this.absFile = absFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file_detail);
        initView();
        setData();
    }

    @Override
    public void onAttachedToWindow() {
    }

    private void initView() {
        // Resets the shared static FileOpen.type to 0 each time the dialog builds its views.
        FileOpen.type = 0;
        l_time = (LinearLayout) findViewById(R.id.l_time);
        l_size = (LinearLayout) findViewById(R.id.l_size);
        layout_container = (FrameLayout) findViewById(R.id.layout_container);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        layout_hierarchy = (LinearLayout) findViewById(R.id.layout_hierarchy);
        tv_open = (TextView) findViewById(R.id.tv_open);
        tv_open_select = (TextView) findViewById(R.id.tv_open_select);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_folder = (TextView) findViewById(R.id.tv_folder);
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_time = (TextView) findViewById(R.id.tv_time);
        viewFolder = (ViewFolder) findViewById(R.id.vf);
        // Sets the opener label as soon as tv_open is found. The same method runs again from the
        // open-file dialog's confirm callback.
        open();
        tb_known_info = (TextButton) findViewById(R.id.btn_info_known);
        tb_known_info.setOnClickListener(this);
        tb_known_hierarchy = (TextButton) findViewById(R.id.btn_hierarchy_known);
        tb_known_hierarchy.setOnClickListener(this);
        tb_view_hierarchy = (TextButton) findViewById(R.id.btn_view_hierarchy);
        tb_view_hierarchy.setOnClickListener(this);
        tb_back = (TextButton) findViewById(R.id.btn_back);
        tb_back.setOnClickListener(this);
        // Queries the matching apps on every tap. When DialogOpenFile confirms, open() re-reads
        // the stored choice so the label shows the new app.
        tv_open_select.setOnClickListener(v -> {
            list = FileUtil.getOpenApps(absFile.getFileName(), getContext());
            new DialogOpenFile.Builder(getContext())
                    .setList(list)
                    .setExtension(FileUtil.getFileExtensionChar(absFile))
                    .setCallback(null)
                    .setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            open();
                        }
                    })
                    .show();
        });
    }

    private void open() {
        // The lookup uses the file's extension. Only an array of exactly three entries with a
        // non-null third entry changes the label; null or any other shape falls back to the
        // default string.
        String s[] = FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile.getFileName()), getContext());
        if (s == null) {
            tv_open.setText(R.string.default1);
        } else {
            if (s.length == 3 && s[2] != null) {
                tv_open.setText(s[2]);
                Log.e("TAG", "initView: " + s[2]);
            } else {
                tv_open.setText(R.string.default1);
            }
        }
    }

    /**
     * Holds only the most recently started size worker; each branch that starts one overwrites
     * this field.
     */
    private Thread thread = null;
    private final int MSG_FILE_SIZE = 10000;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the dialog. The size text is therefore updated on that thread, not on the worker. msg.obj
     * carries a boxed Long that the cast unboxes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FILE_SIZE:
                    long size = ((long) msg.obj);
                    tv_size.setText(FileUtil.getSizeFormat(size));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void setData() {
        tv_name.setText(absFile.getFileName());
        // A file with no parent folder shows its full path and its reported size. The early return
        // skips the hierarchy page entirely: the button is hidden and viewFolder.setData is never
        // called.
        if (absFile.getFolder() == null) {
            // root
            tv_folder.setText(absFile.getFullPath().namePath());
            tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
            if (absFile.getFileTime() == 0) {
                tv_time.setText("");
            } else {
                tv_time.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
            }
            tb_view_hierarchy.setVisibility(View.GONE);
            return;
        }
        String str_floder = absFile.getFolder().namePath();
        // For local files, a leading internal-storage root path is replaced by its label, so a
        // root "/x" with folder "/x/Music" shows as that label followed by "/Music". The sdcard
        // prefix is only tried when the path is not internal, a card is present and its root is
        // known. replaceFirst reads the root path as a regular expression.
        if (absFile instanceof LocalFileAdapter) {
            String str_internal = MyLocalHostServer.getInstance().getInternalRootDir().namePath();
            SmartPath sdcard = MyLocalHostServer.getInstance().getSdcardRootDir();
            if (str_floder.startsWith(str_internal)) {
                str_floder = str_floder.replaceFirst(str_internal, getContext().getString(R.string.internal_storage));
            } else if (MyLocalHostServer.getInstance().isHasSdcard() && sdcard != null && str_floder.startsWith(sdcard.namePath())) {
                str_floder = str_floder.replaceFirst(sdcard.namePath(), getContext().getString(R.string.sdcard));
            }
        } else {
            // For server files, the server's root prefix is stripped so the path shows relative to
            // the share.
            String str_root = absFile.getAttachedServer().getRootDir().namePath();
            if (str_floder.startsWith(str_root)) {
                str_floder = str_floder.replaceFirst(str_root, "");
            }
            // A path made only of separators means the file sits at the server root. For example,
            // root "/share" with folder "/share/" leaves "/", which strips to empty and shows the
            // root label.
            if (TextUtils.isEmpty(str_floder.replaceAll(File.separator, ""))) {
                str_floder = getContext().getString(R.string.file_detail_root_dir);
            }
        }
        tv_folder.setText(str_floder);
        if (absFile.isFile()) {
            // 文件
            if (absFile.getOriginFile() instanceof ShareFile) {
                tv_size.setText(R.string.calculating_size);
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = mHandler.obtainMessage();
                        long size = ((ShareFile) absFile.getOriginFile()).getFileSize();
                        message.what = MSG_FILE_SIZE;
                        message.obj = size;
                        message.sendToTarget();
                    }
                });
                thread.start();
            } else {
                tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
            }
        } else {
            // A non-zero size reported for a directory is shown directly; only zero starts a
            // summing worker.
            if (absFile.getFileSize() != 0) {
                tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
            } else {
                // Sums the size of each item from getAllFile, casting every item to ShareFile. Any
                // exception ends the loop, and the partial sum is still posted: with items of 100
                // and 200 bytes before a failure, the dialog shows 300.
                if (absFile.getOriginFile() instanceof ShareItem) {
                    //网络文件夹
                    tv_size.setText(R.string.calculating_size);
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            long size = 0;
                            try {
                                ShareItem shareItem = (ShareItem) absFile.getOriginFile();
                                for (ShareItem i : shareItem.getAllFile((ShareItem) absFile.getOriginFile())) {
                                    size = size + ((ShareFile) i).getFileSize();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message.what = MSG_FILE_SIZE;
                            message.obj = size;
                            message.sendToTarget();
                        }
                    });
                    thread.start();
                } else {
                    // For other folders, the sizes of everything returned by the server's
                    // traverseSubFiles are summed. On an exception, the same partial-sum rule
                    // applies.
                    tv_size.setText(R.string.calculating_size);
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            long size = 0;
                            try {
                                for (AbsFile i : absFile.getAttachedServer().traverseSubFiles(absFile)) {
                                    size = size + i.getFileSize();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message.what = MSG_FILE_SIZE;
                            message.obj = size;
                            message.sendToTarget();
                        }
                    });
                    thread.start();
                }
            }
        }

        // A time of 0 is shown as blank instead of being formatted.
        if (absFile.getFileTime() == 0) {
            tv_time.setText("");
        } else {
            tv_time.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
        }
        // The hierarchy page can only be reached for directories.
        if (this.absFile.isDirectory()) {
            tb_view_hierarchy.setVisibility(View.VISIBLE);
        } else {
            tb_view_hierarchy.setVisibility(View.GONE);
        }
        viewFolder.setData(absFile);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only the worker held in thread is interrupted; an earlier worker that was overwritten is
        // not.
        if (null != thread && thread.isAlive()) {
            thread.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        // Both "known" buttons close the dialog from either page. The other two buttons start the
        // same 0-to-90 turn and differ only in which page is revealed afterwards.
        switch (v.getId()) {
            case R.id.btn_info_known:
                dismiss();
                break;

            case R.id.btn_hierarchy_known:
                dismiss();
                break;

            case R.id.btn_view_hierarchy:
                applyRotation(ANIMATION_SHOW_HIERARCHY, 0, 90);
                break;
            case R.id.btn_back:
                applyRotation(ANIMATION_SHOW_INFO, 0, 90);
                break;
            default:
                break;
        }
    }

    /**
     * The pivot is the container's centre, measured when the button is clicked. The fill-after
     * setting keeps the container at the end angle until DisplayNextView starts the return turn.
     */
    private void applyRotation(int position, float start, float end) {
        final float centerX = layout_container.getWidth() / 2.0f;
        final float centerY = layout_container.getHeight() / 2.0f;
        Rotate3DAnimation rotation = new Rotate3DAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));
        layout_container.startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation.
     * It then swaps the views while the container is rotated 90 degrees and
     * thus invisible, and starts the second half of the rotation.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mAnimation;

        private DisplayNextView(int animation) {
            mAnimation = animation;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The centre is measured again for the second half. The page swap happens before the
            // 90-to-0 turn starts, and the revealed page takes focus.
            float centerX = layout_container.getWidth() / 2.0f;
            float centerY = layout_container.getHeight() / 2.0f;
            Rotate3DAnimation rotation = new Rotate3DAnimation(90, 0, centerX, centerY, 310.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            if (mAnimation == ANIMATION_SHOW_HIERARCHY) {
                layout_info.setVisibility(View.GONE);
                layout_hierarchy.setVisibility(View.VISIBLE);
                layout_hierarchy.requestFocus();
            } else if (mAnimation == ANIMATION_SHOW_INFO) {
                layout_hierarchy.setVisibility(View.GONE);
                layout_info.setVisibility(View.VISIBLE);
                layout_info.requestFocus();
            }
            layout_container.startAnimation(rotation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
