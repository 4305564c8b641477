/*
 * Shows the folders of one remote server and lets the user go down, up or back to the root, make a
 * new folder, and confirm the folder shown as the target. onCreate builds the views and then calls
 * chooseServer, which subclasses override; either way openServer sets mServer and path and starts
 * showFileList. Listing and folder creation run off the main thread and report back to mHandler as
 * CMD_LIST and CMD_CREATE messages. mHandler refills fileList, the list the adapter shows. On
 * confirm, startTasks queues the work, the screen closes and the app goes back to view mode.
 */
package cn.fentelin.ufile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterCopyToFolder;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.CancelableThread;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bottom bar "upload" on the Local tab: picks a folder on the current server (a new folder may be
 * made there), starting at the last upload folder of that server, then uploads the selected local
 * files and folders into it. ActivityTransmitServer uses the same picker on another server.
 */
public class ActivityUploadServer extends BaseActivity implements View.OnClickListener {
    /**
     * These are the what codes of the messages that worker threads send to mHandler.
     */
    private final static int CMD_LIST = 3;
    private final static int CMD_CREATE = 5;

    /**
     * mServer is null until openServer runs, which in ActivityTransmitServer happens only after a
     * background login, so onClick checks it before using it.
     */
    protected AbsRemoteServer mServer;
    // 显示中的完整路径（含服务器根目录）
    protected SmartPath path;
    /**
     * The loading layout and the files layout are shown one at a time: showFileList shows loading,
     * and CMD_LIST swaps back to the files.
     */
    private View layout_loading, layout_files;
    private ListView lv_folder;
    private HorizontalScrollView hs_dir;
    private TextView tv_dir;
    /**
     * iv_back is null when the screen has no action bar, so each use checks it first.
     */
    private ImageView iv_back;
    /**
     * fileList is the same list the adapter was built with; it is only cleared and refilled, never
     * replaced, or the adapter would keep showing the old one.
     */
    private List<AbsFile> fileList = new ArrayList<>();
    private AdapterCopyToFolder adapterFolders;
    /**
     * cmdThread holds the listing in progress, so that a newer listing can cancel it.
     */
    private CancelableThread cmdThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_server);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // The action bar's back arrow (iv_action) and cancel (tv_cancel) are sent to this class's
        // onClick.
        iv_back = initMoveCopyActionBar(getTitleResId(), this);
        initViews();
        // chooseServer comes last because it may start a listing, which needs the views set up by
        // initViews.
        chooseServer();
    }

    protected int getTitleResId() {
        return R.string.upload_to_title;
    }

    /**
     * The current server, from its last upload folder.
     */
    protected void chooseServer() {
        AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        openServer(server, ServerContainer.getInstance().getServerUploadPath(server.getServerIdentifier()));
    }

    /**
     * Lists start on server; a start that is not below the server root gives the root.
     */
    protected void openServer(AbsRemoteServer server, SmartPath start) {
        mServer = server;
        String root = server.getRootDir().namePath();
        // For example, with root R, a start of R + SEPARATOR + "docs" is kept. A start of R, or
        // one like "R2" that only shares the text prefix, falls back to a copy of the root. Both
        // branches copy, so later appendSelf and removeLast calls never change the caller's or the
        // server's path.
        path = start.namePath().startsWith(root + SmartPath.SEPARATOR) ? start.copy() : server.getRootDir().copy();
        showFileList();
    }

    /**
     * Uploads every selected file into target and remembers target for this server.
     */
    protected void startTasks(SmartPath target) {
        for (AbsFile file : MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()) {
            TaskUtil.getInstance().insertTask(NormalTask.create(file, mServer, target, MyAbsTask.UPLOAD));
        }
        MySubjects.getInstance().getUploadTaskSubject().Notify();
        ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), target);
        ServerContainer.getInstance().save(this);
    }

    private void initViews() {
        layout_loading = findViewById(R.id.layout_loading);
        layout_files = findViewById(R.id.layout_files);
        lv_folder = (ListView) findViewById(R.id.lv_folders);
        adapterFolders = new AdapterCopyToFolder(this, fileList);
        lv_folder.setAdapter(adapterFolders);
        lv_folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbsFile file = fileList.get(position);
                if (file.isDirectory()) {
                    // path is changed in place, then listed again; tapping a file does nothing,
                    // because only folders can be entered.
                    path.appendSelf(file.getFileName(), file.getFileId(), false);
                    showFileList();
                }
            }
        });
        findViewById(R.id.iv_top).setOnClickListener(this);
        findViewById(R.id.iv_home_dir).setOnClickListener(this);
        findViewById(R.id.btn_create_dir).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    private boolean atRoot() {
        // The path is at the root when it is no deeper than the root. For example, a root at depth
        // 2 with a path at depth 3 can still go up once.
        return path.getDepth() <= mServer.getRootDir().getDepth();
    }

    /**
     * Lists path on a worker thread; a listing replaced by a newer one posts nothing.
     */
    public void showFileList() {
        if (cmdThread != null) {
            // The older listing is cancelled so its result cannot replace the listing of the
            // folder now shown.
            cmdThread.cancel();
        }
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
        if (iv_back != null) {
            iv_back.setVisibility(atRoot() ? View.GONE : View.VISIBLE);
        }
        tv_dir.setText(path.namePath());
        // The scroll is posted so it runs after the new text is laid out, which keeps the deepest
        // part of the path in view.
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(View.FOCUS_RIGHT);
            }
        });
        // The thread uses its own server and path copy, so navigating during the listing does not
        // change what it lists.
        final AbsRemoteServer server = mServer;
        final SmartPath listed = path.copy();
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                AbsFile[] files = server.listFiles(listed, null);
                // A cancelled listing sends nothing; a null result is still sent and shows as an
                // empty list.
                if (!isCancelled()) {
                    mHandler.obtainMessage(CMD_LIST, files).sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    private boolean openUpperDirectory() {
        // Returning false lets onKeyDown pass the back key on, so at the root, or before any
        // server is open, back closes the screen.
        if (mServer == null || atRoot()) {
            return false;
        }
        // Drops the last segment; atRoot has just confirmed the path is deeper than the root, so
        // this cannot go above it.
        path.removeLast();
        showFileList();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action:
                openUpperDirectory();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_top:
                lv_folder.setSelection(0);
                break;
            case R.id.iv_home_dir:
                // The root is copied so that later navigation does not change the server's own
                // root path.
                path = mServer.getRootDir().copy();
                showFileList();
                break;
            case R.id.btn_create_dir:
                new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new DialogEditText.ConfirmCallback() {
                            @Override
                            public void confirm(final CharSequence text) {
                                if (!FileUtil.isFolderLegal(text)) {
                                    Toast.makeText(ActivityUploadServer.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The folder is created under the folder shown when the name is
                                // confirmed, even if the user moves on while the thread runs.
                                final SmartPath parent = path.copy();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // createFolder's result goes back as msg.obj; CMD_CREATE
                                        // treats null as failure.
                                        mHandler.obtainMessage(CMD_CREATE, mServer.createFolder(parent, text.toString(), null)).sendToTarget();
                                    }
                                }).start();
                            }
                        })
                        .show();
                break;
            case R.id.btn_confirm:
                // Nothing is queued before a server has been opened.
                if (mServer == null) {
                    return;
                }
                // 任务开始后退出选择模式
                startTasks(path.copy());
                finish();
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                MySubjects.getInstance().getModeSubject().Notify();
                break;
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage can touch the
     * views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_LIST:
                    layout_loading.setVisibility(View.GONE);
                    layout_files.setVisibility(View.VISIBLE);
                    fileList.clear();
                    if (msg.obj != null) {
                        for (AbsFile file : (AbsFile[]) msg.obj) {
                            // Names containing "$" are left out of the picker.
                            if (!file.getFileName().contains("$")) {
                                fileList.add(file);
                            }
                        }
                    }
                    // Sorting happens after filtering and before notifying the adapter, and the
                    // list then scrolls back to the top.
                    Collections.sort(fileList, new FileSorter());
                    adapterFolders.notifyDataSetChanged();
                    lv_folder.setSelection(0);
                    break;
                case CMD_CREATE:
                    // A non-null result counts as success, and the listing is reloaded so the new
                    // folder appears.
                    if (msg.obj != null) {
                        Toast.makeText(ActivityUploadServer.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                        showFileList();
                    } else {
                        Toast.makeText(ActivityUploadServer.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes up one folder; only when openUpperDirectory refuses does the default
        // behaviour run.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
