/*
 * Lets the user pick a destination folder on the current remote server for the first selected
 * file, by browsing its folders and creating new ones. The folder being shown is kept in dirs as a
 * path relative to the server root, and getServerPath joins the two. Each listing runs on a
 * background thread that fills tempFileList. The handler then copies that list into fileList on
 * the main thread, sorts it and refreshes the adapter. Pressing the move button hands the chosen
 * path to the move-to subject in MySubjects and closes the page.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterMoveToFolder;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.CancelableThread;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.MyAnimationDrawable;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityMoveToServer extends BaseActivity implements View.OnClickListener {

    // ui elements
    private RelativeLayout layout_files;
    private FrameLayout layout_loading;
    /**
     * iv_top scrolls the list back to the top and iv_home jumps to the server root; both are the
     * "pop buttons" that appear briefly after a listing or a scroll.
     */
    private ImageView iv_loading, iv_top, iv_back, iv_home;
    private ListView lv_folder;
    private HorizontalScrollView hs_dir;
    private TextView tv_dir;
    private Button btn_create_dir, btn_move_to;

    // data elements
    private AbsFile fileToMove;
    /**
     * Backing list of the adapter; it is cleared and refilled only on the main thread, from
     * showFileList, openUpperDirectory and the handler.
     */
    private List<AbsFile> fileList = new ArrayList<>();
    /**
     * Replaced by the current listing thread and copied into fileList on the handler, so the
     * adapter list is only changed on the main thread.
     */
    private volatile List<AbsFile> tempFileList = new ArrayList<>();
    private AdapterMoveToFolder adapterFolders;
    /**
     * The latest worker thread; fillInTempFileArray compares against it so that a superseded
     * listing thread cannot publish its results.
     */
    private volatile Thread cmdThread;
    private AbsRemoteServer mServer;
    /**
     * Folder path below the server root, as (name, id) pairs; depth 0 means the root itself.
     */
    private SmartPath dirs;
    /**
     * Root name path, compared with the listed path to decide whether the back arrow is shown.
     */
    private String rootPath;

    /**
     * Message codes for the handler; each worker thread reports its result with one of them.
     */
    private static final int CMD_LIST = 0x0003;
    private static final int CMD_LIST_UPPER_FOLDER = 0x004;
    private static final int CMD_CREATE = 0x0005;

    private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
    private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";

    /**
     * Internal handler codes, chosen apart from the command codes so the shared switch cannot
     * confuse them.
     */
    private static final int PLAY_ANIMATION = 9999;
    private static final int HIDE_POP_BUTTONS = 9898;

    private static final int ANIMATION_DURATION = 1700;

    private static final String TAG = "ActivityMoveToServer";

    /**
     * How long, in milliseconds, the pop buttons stay visible after showPopButtons before they are
     * hidden.
     */
    private static final int HIDE_BUTTON_DELAY = 2000;

    /**
     * Runs on the main thread and applies the results of worker threads to the UI, so views and
     * fileList are never touched from a worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_ANIMATION:
                    // Redraws the loading frames and re-posts itself every ANIMATION_DURATION ms
                    // until hideLoading() removes the pending message.
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                    sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                    break;
                // showFileList sends no obj, so a listing it starts scrolls to the top; a Pair
                // bookmark in obj would instead scroll to that file.
                case CMD_LIST: {
                    hideLoading();
                    if (fileList.size() > 0) {
                        fileList.clear();
                    }
                    // The worker replaces tempFileList with a new list rather than mutating it, so
                    // copying it here does not race with a later listing.
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterFolders.notifyDataSetChanged();
                    Pair<String, String> bookmark = null;
                    if (msg.obj != null && msg.obj instanceof Pair) {
                        bookmark = (Pair<String, String>) msg.obj;
                    }
                    if (bookmark == null) {
                        lv_folder.setSelection(0);
                        showPopButtons(false);
                    } else {
                        scrollToFile(bookmark.first, bookmark.second);
                    }
                }
                break;
                case CMD_LIST_UPPER_FOLDER: {
                    hideLoading();
                    if (fileList.size() > 0) {
                        fileList.clear();
                    }
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterFolders.notifyDataSetChanged();
                    String name = msg.getData().getString(KEY_FOLDER_NAME);
                    String id = msg.getData().getString(KEY_FOLDER_ID);
                    // Finds the folder the user just left, so the list reopens scrolled to where
                    // they came from. For example, leaving "photos" selects its row in the parent.
                    int index = getFileIndex(name, id);
                    scrollToItem(index);
                    // The top button is offered only when the list is not already at its first
                    // row.
                    showPopButtons(index > 0);
                }
                break;
                case CMD_CREATE: {
                    hideLoading();
                    // arg1 is 1 when createFolder returned a result and 0 when it returned null;
                    // on success the current folder is listed again so the new folder appears.
                    if (msg.arg1 > 0) {
                        showFileList();
                        Toast.makeText(ActivityMoveToServer.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivityMoveToServer.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_server_file);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // The page works on the first selected file only; it assumes the selection holds at least
        // one file.
        fileToMove = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        // initServer must run before initViews and showFileList, because they read mServer,
        // rootPath and dirs.
        initServer();
        initActionBar();
        initViews();
        showFileList();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting loading animation, which would otherwise keep the handler busy
        // after the page is gone.
        mHandler.removeMessages(PLAY_ANIMATION);
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy,
                    new LinearLayout(this), false);
            // Enable custom title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            // The action bar's left icon walks up one folder instead of closing the page;
            // showFileList hides it at the root.
            iv_back = view.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUpperDirectory();
                }
            });
            view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initViews() {
        layout_loading = findViewById(R.id.layout_loading);
        iv_loading = findViewById(R.id.iv_loading);
        layout_files = findViewById(R.id.layout_files);
        iv_top = findViewById(R.id.iv_top);
        iv_home = findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);
        lv_folder = findViewById(R.id.lv_folders);
        // Each data change re-arms firstScrollFlag, so the next onScroll with visible rows loads
        // thumbnails even without a user scroll.
        adapterFolders = new AdapterMoveToFolder(ActivityMoveToServer.this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterFolders);
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());
        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Latest visible range from onScroll, kept so images can be loaded when scrolling
            // stops.
            int imgStart, imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The pop buttons are shown only in view mode. In any other mode they stay hidden.
                if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                    // When the scroll stops, the top button is shown only if the list is scrolled
                    // past its first row, and images are loaded for the visible range.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        showPopButtons(lv_folder.getFirstVisiblePosition() > 0);
                        loadImages(imgStart, imgEnd);
                    } else {
                        hidePopButtons();
                    }
                } else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                imgEnd = firstVisibleItem + visibleItemCount;
                // For example, after a refresh showing rows 0 to 9, this loads rows 0 to 10 once,
                // then clears the flag until the next data change.
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        btn_create_dir = findViewById(R.id.btn_create_dir);
        btn_create_dir.setOnClickListener(this);
        btn_move_to = findViewById(R.id.btn_move);
        btn_move_to.setOnClickListener(this);
        hs_dir = findViewById(R.id.hs_dir);
        tv_dir = findViewById(R.id.tv_dir);
    }

    public static final int RESULT_MOVE_TO_PATH = 1001;

    /**
     * Set by the adapter's notifyDataSetChanged and cleared by the first onScroll that has visible
     * items.
     */
    boolean firstScrollFlag = true;

    private void initServer() {
        // The current remote server must be set in MySubjects before this page opens, since its
        // root is read at once.
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        rootPath = mServer.getRootDir().namePath();
        dirs = new SmartPath();
    }

    /**
     * The PLAY_ANIMATION message re-posts itself, so a single send starts a loop that only
     * hideLoading stops.
     */
    private void showLoading() {
        mHandler.sendEmptyMessage(PLAY_ANIMATION);
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
    }

    private void hideLoading() {
        mHandler.removeMessages(PLAY_ANIMATION);
        layout_files.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.GONE);
    }

    private void showDir() {
        tv_dir.setText(dirs.namePath());
        // Posted so the scroll runs after the new text is laid out; the scroll keeps the deepest
        // folder name in view.
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Copies the root before appending, so the server's own root path is not changed.
     */
    private SmartPath getServerPath() {
        SmartPath serverDir = mServer.getRootDir().copy();
        serverDir.appendSelf(dirs);
        return serverDir;
    }

    /**
     * load current folder
     */
    public void showFileList() {
        // Clears the list and shows the loader first, then stops any running listing, so old rows
        // never stay on screen next to a new path.
        if (mServer != null) {
            fileList.clear();
            showLoading();
            forceQuitThread();
            final SmartPath path = getServerPath();
            final String namePath = path.namePath();
            // The back arrow is hidden at the root, where there is no upper folder to open.
            if (TextUtils.isEmpty(namePath) || namePath.equals(rootPath)) {
                iv_back.setVisibility(View.GONE);
            } else {
                iv_back.setVisibility(View.VISIBLE);
            }
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    AbsFile[] files = mServer.listFiles(path, null);
                    fillInTempFileArray(files);
                    // The result is posted only when isCancelled() returns false.
                    if (!isCancelled()) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST;
                        msg.sendToTarget();
                    }
                }
            });
            cmdThread.start();
            showDir();
        }
    }

    /**
     * Both ends are inclusive, and indices outside fileList are skipped, so a range that runs past
     * the list is harmless.
     */
    protected void loadImages(int start, int end) {
        for (int i = start; i <= end; i++) {
            if (i >= 0 && i < fileList.size()) {
                AbsFile file = fileList.get(i);
                // Only files for which FileUtil.getFileExtension returns 11 get a thumbnail
                // request.
                if (FileUtil.getFileExtension(file) == 11) {
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.server = file.getAttachedServer();
                    entity.path = file.getFullPath();
                    // There may be null value, when passing through fastScroll.
                    ImageView view = (ImageView) lv_folder.findViewWithTag(entity.getIdentifier());
                    // Only rows whose image view is currently attached under the request's tag get
                    // a bitmap request.
                    if (view != null) {
                        entity.imageView = view;
                        // Requests twice the 40 dp row icon size in pixels; for example, 40 dp at
                        // density 3 gives 120 px, so 240 px is requested.
                        entity.reqHeight = DensityUtil.dip2px(this, 40) * 2;
                        entity.reqWidth = DensityUtil.dip2px(this, 40) * 2;
                        entity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(entity);
                    }
                }
            }
        }
    }

    /**
     * Adds the folder to dirs before listing, so getServerPath already points into it.
     */
    public void openFolder(AbsFile folder) {
        dirs.appendSelf(folder.getFileName(), folder.getFileId(), false);
        showFileList();
    }

    /**
     * load upper directory
     */
    public boolean openUpperDirectory() {
        // At the root nothing is removed and false is returned; onKeyDown relies on this to let
        // Back close the page.
        if (dirs.getDepth() > 0) {
            // The removed (name, id) pair is the folder being left, and it is carried to the
            // handler so the parent list can scroll to it.
            final Pair<String, String> folder = dirs.removeLast();
            fileList.clear();
            showLoading();
            forceQuitThread();
            final SmartPath path = getServerPath();
            final String namePath = path.namePath();
            if (TextUtils.isEmpty(namePath) || namePath.equals(rootPath)) {
                iv_back.setVisibility(View.GONE);
            } else {
                iv_back.setVisibility(View.VISIBLE);
            }
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    AbsFile[] files = mServer.listFiles(path, null);
                    fillInTempFileArray(files);
                    if (!isCancelled()) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST_UPPER_FOLDER;
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_FOLDER_NAME, folder.first);
                        bundle.putString(KEY_FOLDER_ID, folder.second);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }
            });
            cmdThread.start();
            showDir();
            return true;
        }
        return false;
    }

    /**
     * Runs on the worker thread and builds a fresh list, so the list the handler is copying is
     * never changed in place.
     */
    private void fillInTempFileArray(AbsFile[] files) {
        List<AbsFile> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Entries whose names contain "$" are left out of the folder list.
            if (!files[i].getFileName().contains("$")) {
                list.add(files[i]);
            }
        }
        // Only the thread still held in cmdThread may publish its list; a thread replaced by a
        // newer request drops its results here.
        if (Thread.currentThread() == cmdThread) {
            tempFileList = list;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending hide before scheduling a new one, so the buttons stay up for
     * HIDE_BUTTON_DELAY after the latest call.
     */
    public void showPopButtons(boolean showBack) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showBack ? View.VISIBLE : View.GONE);
        // The home button appears only below the root.
        boolean showHome = dirs.getDepth() > 0;
        iv_home.setVisibility(showHome ? View.VISIBLE : View.GONE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        lv_folder.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls to row 0 over 10 ms.
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String name, String id) {
        if (name != null) {
            int index = getFileIndex(name, id);
            if (index >= 0) {
                lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
            }
        }
    }

    public void scrollToItem(int index) {
        if (index >= 0) {
            lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
        }
    }

    /**
     * Scans fileList by name and id and returns the position at which the loop stopped; an empty
     * list gives -1.
     */
    private int getFileIndex(String name, String id) {
        int index = -1;
        for (AbsFile file : fileList) {
            index++;
            if (!TextUtils.isEmpty(file.getFileName()) && file.getFileName().equals(name)
                    && file.getFileId().equals(id)) {
                // If nothing matches, the loop runs out and index is fileList.size() - 1.
                break;
            }
        }
        return index;
    }

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only folders respond to taps; taps on plain files do nothing.
            AbsFile file = (AbsFile) parent.getAdapter().getItem(position);
            if (file.isDirectory()) {
                boolean canClick = true;

                // check if the folder is moved into itself
                List<AbsFile> selectFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
                for (int i = 0; i < selectFiles.size(); ++i) {
                    // A selected folder cannot be opened as a destination, since that would move
                    // it into itself; this compares full paths.
                    if (file.getFullPath().equals(selectFiles.get(i).getFullPath())) {
                        canClick = false;
                        Toast.makeText(ActivityMoveToServer.this, R.string.cannot_move_into_self, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                if (canClick) {
                    openFolder(file);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_top:
                scrollTop();
                break;
            case R.id.iv_home_dir:
                // Clearing dirs returns to the server root before listing.
                dirs.clear();
                showFileList();
                break;
            case R.id.btn_create_dir:
                // The typed name is handled by CreateFolderCallback, which creates the folder
                // inside the folder now shown.
                new DialogEditText.Builder(ActivityMoveToServer.this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new CreateFolderCallback())
                        .show();
                break;
            case R.id.btn_move:
                SmartPath newPath = getServerPath();
                // Moving into the folder that already holds the file is refused with a toast.
                if (!fileToMove.getFolder().equals(newPath)) {
                    // The chosen path is published after finish() is called; listeners of the
                    // move-to subject receive it through Notify().
                    finish();
                    MySubjects.getInstance().getMoveToSubject().setPath(newPath);
                    MySubjects.getInstance().getMoveToSubject().Notify();
                } else {
                    Toast.makeText(this, R.string.same_folder, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Interrupts only a thread that is still running; a thread that ignores the interrupt is still
     * screened out by the check in fillInTempFileArray.
     */
    private void forceQuitThread() {
        if (cmdThread != null && cmdThread.isAlive()) {
            cmdThread.interrupt();
        }
    }

    class CreateFolderCallback implements DialogEditText.ConfirmCallback {
        @Override
        public void confirm(final CharSequence txt) {
            showLoading();
            forceQuitThread();
            // A plain Thread is used here, and it is still stored in cmdThread, so a later listing
            // can interrupt it.
            cmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Builds the same path as getServerPath, read at the time the worker runs.
                    SmartPath serverPath = mServer.getRootDir().copy();
                    serverPath.appendSelf(dirs);
                    Pair<String, String> result = mServer.createFolder(serverPath, txt.toString(), null);
                    Message msg = mHandler.obtainMessage();
                    msg.what = CMD_CREATE;
                    msg.arg1 = result == null ? 0 : 1;
                    msg.sendToTarget();
                }
            });
            cmdThread.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks up one folder; at the root the page closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handle back key in activity
            return openUpperDirectory() || super.onKeyDown(keyCode, event);
        }
        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
