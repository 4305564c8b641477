/*
 * Keeps the shown folder as a storage flag plus a path relative to that storage's root, and
 * rebuilds the full path from them whenever the list is refreshed, a folder is created or the
 * target is confirmed. Two panels take turns, the storage choice and the folder list, switched by
 * openStorage and openUpperDirectory. The back arrow and the Back key step up one level.
 * Subclasses change only the title, the into-self message and what notifyTarget does with the
 * confirmed path.
 */
package cn.fentelin.ufile.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterCopyToFolder;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a local folder as the copy target: a storage (internal or memory card) first, then its
 * folders; confirm hands the path to the copy-to subject and closes. The local twin of
 * ActivityCopyToServer; ActivityMoveToLocal changes only the title, the prompt and the subject.
 */
public class ActivityCopyToLocal extends BaseActivity implements View.OnClickListener {

    private MyLocalHostServer mServer;
    private LinearLayout layout_root, layout_files;
    private ListView lv_folder;
    private HorizontalScrollView hs_dir;
    private TextView tv_dir;
    private ImageView iv_back;
    private List<AbsFile> fileList = new ArrayList<>();
    private AdapterCopyToFolder adapterFolders;
    // 相对于所选存储根目录的路径
    private SmartPath dirs = new SmartPath();
    /**
     * Picks which root getLocalServerPath starts from; only openStorage sets it.
     */
    private boolean isInternalStorage = true;
    /**
     * The first selected file; its folder cannot be the target.
     */
    private AbsFile selectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_folder);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // At least one file must be selected when the screen opens.
        selectedFile = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        mServer = MyLocalHostServer.getInstance();
        // The returned back arrow is shown only while a folder list is on screen.
        iv_back = initMoveCopyActionBar(getTitleResId(), this);
        initViews();
    }

    protected int getTitleResId() {
        return R.string.copy_to_title;
    }

    protected int getIntoSelfResId() {
        return R.string.cannot_copy_into_self;
    }

    /**
     * ActivityMoveToLocal and ActivityDownloadDefault override this hook; confirm calls it right
     * after finish().
     */
    protected void notifyTarget(SmartPath path) {
        MySubjects.getInstance().getCopyToSubject().setPath(path);
        MySubjects.getInstance().getCopyToSubject().Notify();
    }

    private void initViews() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        layout_files = (LinearLayout) findViewById(R.id.layout_files);
        findViewById(R.id.ll_internal_storage).setOnClickListener(this);
        View ll_sdcard = findViewById(R.id.ll_sdcard);
        ll_sdcard.setOnClickListener(this);
        // Without a memory card, only the internal storage row is offered.
        ll_sdcard.setVisibility(mServer.isHasSdcard() ? View.VISIBLE : View.GONE);
        lv_folder = (ListView) findViewById(R.id.lv_folders);
        adapterFolders = new AdapterCopyToFolder(this, fileList);
        lv_folder.setAdapter(adapterFolders);
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());
        findViewById(R.id.btn_create_dir).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    /**
     * The chosen storage root followed by dirs.
     */
    private SmartPath getLocalServerPath() {
        // Example: internal storage with dirs DCIM then Camera gives the internal root followed by
        // DCIM/Camera. dirs is appended onto a copy() of the root, not onto the root the server
        // returns.
        SmartPath path = isInternalStorage ? mServer.getInternalRootDir().copy() : mServer.getSdcardRootDir().copy();
        path.appendSelf(dirs);
        return path;
    }

    private void openStorage(boolean internal) {
        isInternalStorage = internal;
        // Switching storage always starts at that storage's root.
        dirs.clear();
        layout_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        showFileList();
    }

    public void showFileList() {
        SmartPath path = getLocalServerPath();
        fileList.clear();
        for (AbsFile file : mServer.listFiles(path, null)) {
            // Unreadable entries and names containing '$' are left out of the list.
            if (file.isReadable() && !file.getFileName().contains("$")) {
                fileList.add(file);
            }
        }
        Collections.sort(fileList, new FileSorter());
        adapterFolders.notifyDataSetChanged();
        // Scrolls the list back to the top for the new folder.
        lv_folder.setSelection(0);
        tv_dir.setText(path.namePath());
        // Posted so the scroll runs after the new path text is laid out, which keeps the deepest
        // folder name in view.
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(View.FOCUS_RIGHT);
            }
        });
        iv_back.setVisibility(View.VISIBLE);
    }

    /**
     * Up one folder; from a storage root back to the storage choice. False when the storage
     * choice is already showing.
     */
    public boolean openUpperDirectory() {
        // There are three cases. If the storage choice is showing, this returns false so Back can
        // close the screen. Inside a folder, one level is removed. At a storage root, the choice
        // panel comes back and the arrow hides.
        if (layout_root.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (dirs.getDepth() > 0) {
            dirs.removeLast();
            showFileList();
        } else {
            layout_files.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
            iv_back.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_internal_storage:
                openStorage(true);
                break;
            case R.id.ll_sdcard:
                openStorage(false);
                break;
            case R.id.iv_action:
                openUpperDirectory();
                break;
            case R.id.tv_cancel:
                finish();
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
                            public void confirm(CharSequence text) {
                                // isFolderLegal checks the name first, and nothing is created for
                                // a name it rejects.
                                if (!FileUtil.isFolderLegal(text)) {
                                    Toast.makeText(ActivityCopyToLocal.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
                                } else if (mServer.createFolder(getLocalServerPath(), text.toString(), null) != null) {
                                    showFileList();
                                    Toast.makeText(ActivityCopyToLocal.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ActivityCopyToLocal.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();
                break;
            case R.id.btn_confirm:
                SmartPath target = getLocalServerPath();
                // Only the first selected file's folder is compared, so the folder that file
                // already lives in is refused as the target.
                if (selectedFile.getFolder().equals(target)) {
                    Toast.makeText(this, R.string.same_folder, Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
                notifyTarget(target);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one level at a time; the default Back closes the screen only when the
        // storage choice is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items come from fileList through the adapter, so files can be tapped as well as
            // folders.
            AbsFile file = (AbsFile) parent.getAdapter().getItem(position);
            // Only folders open, and never a selected one: that would put it into itself.
            if (!file.isDirectory()) {
                return;
            }
            // Every selected file is checked by full path, so no selected folder can be opened as
            // the target.
            for (AbsFile selected : MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()) {
                if (file.getFullPath().equals(selected.getFullPath())) {
                    Toast.makeText(ActivityCopyToLocal.this, getIntoSelfResId(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The opened folder's name and id are added to dirs, and the list reloads from the new
            // full path.
            dirs.appendSelf(file.getFileName(), file.getFileId(), false);
            showFileList();
        }
    }
}
