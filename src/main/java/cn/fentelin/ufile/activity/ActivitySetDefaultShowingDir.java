/*
 * Lets the user browse internal storage or the SD card and save one folder as the default local
 * root path. It opens on a storage chooser (layout_root), or goes straight to a folder listing
 * (layout_files) when the saved default starts with one of the storage roots. The current location
 * is the isInternalStorage flag plus dirs, the segments below that root. getLocalServerPath joins
 * the two, and showFileList reloads fileList, the adapter, the path bar and the back icon from
 * them. Going up removes one segment, or returns to the chooser at depth zero. Confirming stores
 * the joined path.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterLocalFolder;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.dialog.DialogEditText.ConfirmCallback;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySetDefaultShowingDir extends BaseActivity implements OnClickListener {
    private MyLocalHostServer mServer;
    private HorizontalScrollView hs_dir;
    private TextView tv_dir;
    private Button btn_confirm, btn_create_dir;
    private LinearLayout layout_root, ll_internal_storage, ll_sdcard; // 显示存储位置的布局和内部存储按钮
    private RelativeLayout layout_files; // 文件列表控件所在的布局
    private ListView lv_folder; // 文件列表控件
    private ImageView iv_top, iv_home, iv_actionbar_back;

    private AdapterLocalFolder adapterLocalFolder;
    private List<AbsFile> fileList = new ArrayList<AbsFile>();
    /**
     * Set back to true on every adapter refresh, so the first onScroll that reports visible rows
     * loads their thumbnails once, without waiting for the list to go idle.
     */
    private boolean firstScrollFlag = true;
    private final static int HIDE_BUTTON_DELAY = 2000; // 自动收拢浮动按钮的时间
    /**
     * Message code for mHandler; showPopButtons removes any pending one first, so only the most
     * recent delay hides the buttons.
     */
    private final static int HIDE_POP_BUTTONS = 9898; // 隐藏序号
    /**
     * Segments below the chosen storage root, not the root itself; depth 0 is the root folder.
     */
    private SmartPath dirs = new SmartPath(); // 设定的默认路径
    /**
     * Picks which root getLocalServerPath and the confirm button put in front of dirs.
     */
    private boolean isInternalStorage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_showing_dir);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);

        mServer = MyLocalHostServer .getInstance();
        initActionBar();
        initView();
        String defaultPath = Configurations.getDefaultLocalRootPath();
        String tPath = null;
        // The internal root is tested before the SD root. replaceFirst treats the root's namePath
        // as a regular expression and leaves only the part below the root in tPath.
        if(defaultPath.startsWith(mServer.getInternalRootDir().namePath())) {
            isInternalStorage = true;
            tPath = defaultPath.replaceFirst(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "");
        }
        else if(mServer.isHasSdcard()&&defaultPath.startsWith(mServer.getSdcardRootDir().namePath())) {
            isInternalStorage = false;
            tPath = defaultPath.replaceFirst(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(), "");
        }
        else {
            // The saved path lies under neither root, so the chooser stays up and the back icon
            // follows its visibility, as in showFileList.
            if(iv_actionbar_back != null) {
                if(layout_root.getVisibility() == View.VISIBLE) {
                    iv_actionbar_back.setVisibility(View.GONE);
                }
                else {
                    iv_actionbar_back.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        // The whole remainder is appended as one entry, with tPath as both its name and its id.
        dirs.appendSelf(tPath, tPath, true);
        layout_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        showFileList();
    }

    /**
     * Installs a custom bar view. Its icon goes up one level, like the back key, and its cancel
     * text closes the screen without saving. iv_actionbar_back stays null when there is no action
     * bar, which is why later code checks it for null.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.action_bar_initial_dir, new LinearLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_action);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUpperDirectory();
                }
            });

            iv_actionbar_back = iv;

            TextView tv = (TextView) v.findViewById(R.id.tv_cancel);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * The listing panel starts hidden, and the SD card entry is hidden when no card is present.
     * The scroll listener hides the floating buttons while scrolling. When scrolling stops, it
     * shows them, with the top button only past the first row, and loads thumbnails for the last
     * visible range.
     */
    private void initView() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
        ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);

        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);

        if(!mServer.isHasSdcard()) {
            ll_sdcard.setVisibility(View.GONE);
        }

        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_local_dir);

        adapterLocalFolder = new AdapterLocalFolder(this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterLocalFolder);
        lv_folder.setOnScrollListener(new OnScrollListener() {

            int imgStart;
            int imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    showPopButtons(view.getFirstVisiblePosition() > 0);
                    loadImages(imgStart, imgEnd);
                }
                else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // imgEnd is one past the last visible row, and loadImages includes its end. For
                // example, first=3 and count=5 gives rows 3 to 8, and row 8 is skipped if it is
                // out of range or has no view.
                imgEnd = imgStart + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }

        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());
        btn_create_dir = (Button) findViewById(R.id.btn_create_dir);
        btn_create_dir.setOnClickListener(this);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    /**
     * Posting the scroll lets it run after the new text is laid out, so fullScroll sees the new
     * width and the deepest folder name stays visible.
     */
    private void showDir() {
        tv_dir.setText(dirs.namePath());
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Appends dirs to a copy of the selected root and returns the full location used for listing
     * and for creating folders.
     */
    private SmartPath getLocalServerPath() {
        SmartPath path = null;
        if(isInternalStorage) {
            path = mServer.getInternalRootDir().copy();
        }
        else {
            path = mServer.getSdcardRootDir().copy();
        }
        path.appendSelf(dirs);
        return path;
    }

    /**
     * Callers must set isInternalStorage and dirs first. The listing is filtered and sorted into
     * fileList and shown from the top, with only the home button. The back icon is shown only
     * while the chooser is hidden.
     */
    public void showFileList() {
        fillInFileArray(mServer.listFiles(getLocalServerPath(),null));
        adapterLocalFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);
        showDir();
        if(iv_actionbar_back != null) {
            if(layout_root.getVisibility() == View.VISIBLE) {
                iv_actionbar_back.setVisibility(View.GONE);
            }
            else {
                iv_actionbar_back.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pushes the folder's name and id onto dirs, then reloads the list from the new location.
     */
    public void openFolder(AbsFile file) {
        dirs.appendSelf(file.getFileName(), file.getFileId(), false);
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * Returns false only when the chooser is already visible, which lets the back key fall through
     * to default handling. Otherwise it goes up one level or back to the chooser and returns true.
     */
    public boolean openUpperDirectory() {
        if(layout_root.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (dirs.getDepth() > 0) {
            String lastDirFileName = dirs.removeLast().first;
            showFileList();
            // The folder just left is found by name in the parent listing, and the list scrolls
            // back to it.
            int position = getFileIndex(lastDirFileName);
            scrollToItem(position);
            showPopButtons(position > 0);
        }
        else {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            if(iv_actionbar_back != null) {
                if(layout_root.getVisibility() == View.VISIBLE) {
                    iv_actionbar_back.setVisibility(View.GONE);
                }
                else {
                    iv_actionbar_back.setVisibility(View.VISIBLE);
                }
            }
        }
        return true;
    }

    /**
     * Keeps only readable entries and orders them with FileSorter; files must not be null.
     */
    private void fillInFileArray(AbsFile[] files) {
        fileList.clear();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isReadable()) {
                fileList.add(files[i]);
            }
        }
        Collections.sort(fileList, new FileSorter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // dirs is empty whenever the chooser is visible. The chooser is reached only at start
            // without a restored path, by going up from depth 0, or through the home button, which
            // clears dirs. So both storage choices open at the root.
            case R.id.ll_internal_storage:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                break;
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                break;
            case R.id.btn_create_dir:
                // Rejects names that fail FileUtil.isFolderLegal. Otherwise it creates the folder
                // in the current location; a non-null result counts as success and reloads the
                // list.
                new DialogEditText.Builder(this, R.style.customizedEditTextDialog).setTitle(R.string.create_folder)
                        .hideSubTitle().setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new ConfirmCallback() {
                            @Override
                            public void confirm(CharSequence text) {
                                if (!FileUtil.isFolderLegal(text)) {
                                    Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_name_illegal,
                                            Toast.LENGTH_SHORT).show();
                                }
                                else if (mServer.createFolder(getLocalServerPath(), text.toString(), null) != null) {
                                    showFileList();
                                    Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_success,
                                            Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            // Returns to the chooser and clears dirs, so the next storage choice starts at its
            // root.
            case R.id.iv_home_dir:
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                dirs.clear();
                break;
            case R.id.btn_confirm:
                // Builds the same full path as getLocalServerPath. It is saved only while a
                // listing is shown; from the chooser an empty string is stored instead.
                SmartPath path = null;
                if(isInternalStorage) {
                    path = MyLocalHostServer.getInstance().getInternalRootDir().copy();
                }
                else {
                    path = MyLocalHostServer.getInstance().getSdcardRootDir().copy();
                }
                path.appendSelf(dirs);
                Log.e("TAG", "onClick: "+dirs.getDepth()+"||"+layout_files.getVisibility() );
                if(layout_files.getVisibility() == View.VISIBLE) {
                    Configurations.setDefaultLocalRootPath(path.namePath(), this);
                }
                else {
                    Configurations.setDefaultLocalRootPath("", this);
                }
                finish();
                break;
            default:
                break;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending hide, always shows the home button and shows the top button only on
     * request. It then schedules a hide after HIDE_BUTTON_DELAY, which is 2000 ms.
     */
    public void showPopButtons(boolean showTop) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    /**
     * Posted so the scroll runs after any pending layout from a list reload.
     */
    public void scrollTop() {
        lv_folder.post(new Runnable() {

            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String fileName) {
        if (fileName != null) {
            int i = getFileIndex(fileName);
            if (i >= 0) {
                lv_folder.smoothScrollToPositionFromTop(i, 0, 10);
            }
        }
    }

    public void scrollToItem(int postion) {
        if (postion >= 0) {
            lv_folder.smoothScrollToPositionFromTop(postion, 0, 10);
        }
    }

    /**
     * Linear search by exact name. If no name matches, the loop ends on the last index, size - 1;
     * only an empty list gives -1.
     */
    private int getFileIndex(String fileName) {
        int i = -1;
        for (AbsFile f : fileList) {
            i++;
            if (f.getFileName().equals(fileName)) {
                break;
            }
        }
        return i;
    }

    /**
     * Built as a field, so it is bound to the thread that creates the activity. It only handles
     * the delayed hiding of the floating buttons.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_POP_BUTTONS) {
                hidePopButtons();
            }
            super.handleMessage(msg);
        }

    };

    //keyDown to capture mobile's back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up one level. It reaches the default handling only when the chooser is already
        // showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openUpperDirectory()) {
                return true;
            }
            else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks the inclusive range and skips indices outside fileList and files that are not
     * pictures. Rows whose ImageView, tagged with the request identifier, is not currently in the
     * list are also skipped. The requested size is twice 40 dp; at density 2.0 that is 80 px × 2 =
     * 160 px square.
     */
    protected void loadImages(int start, int end) {
        for(int i = start; i <= end; i++){
            if (i<0 || i >= fileList.size()){
                continue;
            }
            AbsFile file = fileList.get(i);
            // 11: picture file type
            if(FileUtil.getFileExtension(file) != 11) {
                continue;
            }

            RequestImageEntity entity = new RequestImageEntity();
            entity.server = file.getAttachedServer();
            entity.path = file.getFullPath();

            ImageView iv = (ImageView)lv_folder.findViewWithTag(entity.getIdentifier());
            if (iv == null) continue;

            entity.imageView  = iv;
            entity.reqHeight = DensityUtil.dip2px(this, 40.0F) * 2;
            entity.reqWidth  = DensityUtil.dip2px(this, 40.0F) * 2;
            entity.loadingResId = R.drawable.loading_small;

            ImageLoader.getInstance().bindBitmap(entity);
        }
    }

    /**
     * Only directories react to a tap; opening one pushes it onto dirs and reloads the list.
     */
    class SimpleItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AbsFile item = (AbsFile) (parent.getAdapter().getItem(position));
            if (item.isDirectory()) {
                openFolder(item);
            }
        }
    }
}
