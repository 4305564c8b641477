/*
 * Edits the set of local folders for the file backup, held in pathMap (local absolute path to
 * remote folder name) and loaded from Configurations for FILES. The lower list browses internal
 * storage from its root, synchronously on the main thread: a tap enters a folder, and back or the
 * arrow goes up, never above the root. Add puts the folder being viewed into pathMap and a tap in
 * the upper list removes an entry; each change refreshes the upper adapter, which shares the map.
 * Confirm returns the whole map, while cancel returns nothing.
 */
package cn.fentelin.ufile.backup.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.adapter.AdapterLocalFolder;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.adapter.AdapterSelectedFolders;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The local folders backed up by the folder backup: the selected ones (a tap removes one) above a
 * browser of internal storage whose current folder can be added. The result (3450) holds
 * INTENT_NAME, the map of local folder to remote folder name.
 */
public class ActivitySelectedLocalFolders extends BaseActivity implements View.OnClickListener {
    public static final int RESULT_FOLDERS_SELECTED = 3450;

    /**
     * This map is shared with adapterSelected, which reads it directly, so notify that adapter
     * after every change.
     */
    private HashMap<String, String> pathMap;
    private AdapterSelectedFolders adapterSelected;
    private AdapterLocalFolder adapterFolders;
    private List<AbsFile> folders = new ArrayList<>();
    /**
     * root is the fixed lower bound for browsing; openUpperDirectory never moves dir above it.
     */
    private File root;
    private File dir;
    private TextView tv_dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_local_folders);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        pathMap = Configurations.getBackupMonitorPath(this, BackupType.FILES);
        // root is built from the internal root's name path, the same string form that File.equals
        // compares in openUpperDirectory.
        root = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath());
        dir = root;
        initActionBar();
        tv_dir = (TextView) findViewById(R.id.tv_dir);
        ListView lv_selected = (ListView) findViewById(R.id.lv_selected);
        adapterSelected = new AdapterSelectedFolders(this, pathMap);
        lv_selected.setAdapter(adapterSelected);
        lv_selected.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item at the tapped position is used as the key to remove from the map.
                pathMap.remove(adapterSelected.getItem(position));
                adapterSelected.notifyDataSetChanged();
            }
        });
        ListView lv_folders = (ListView) findViewById(R.id.lv_folders);
        adapterFolders = new AdapterLocalFolder(this, folders);
        lv_folders.setAdapter(adapterFolders);
        lv_folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The new dir is built by name under the current one, so it stays below root and
                // going up can reach root again.
                dir = new File(dir, folders.get(position).getFileName());
                showFolders();
            }
        });
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        showFolders();
    }

    private void initActionBar() {
        ImageView iv_back = initMoveCopyActionBar(R.string.backup_select_folders, this);
        if (iv_back != null) {
            iv_back.setVisibility(View.VISIBLE);
        }
    }

    private void showFolders() {
        // Listing runs on the main thread, and only directories are shown.
        File[] subFolders = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        folders.clear();
        // listFiles returns null when dir cannot be read, and the list is then shown empty instead
        // of failing.
        if (subFolders != null) {
            folders.addAll(Arrays.asList(LocalFileAdapter.convert(subFolders, MyLocalHostServer.getInstance())));
        }
        // Sorting with FileSorter keeps this list ordered the same way as the server folder
        // picker.
        Collections.sort(folders, new FileSorter());
        adapterFolders.notifyDataSetChanged();
        tv_dir.setText(dir.getAbsolutePath());
    }

    /**
     * Up one folder; false at internal storage's root.
     */
    private boolean openUpperDirectory() {
        // File equality compares path strings, and dir reaches root again only through
        // getParentFile steps from below it, which rebuild the same string.
        if (dir.equals(root)) {
            return false;
        }
        dir = dir.getParentFile();
        showFolders();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action:
                if (!openUpperDirectory()) finish();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_add:
                // Keys are absolute paths, so adding the same folder twice keeps a single entry.
                // The remote name comes from FileUtil.getFolderName of that path.
                pathMap.put(dir.getAbsolutePath(), FileUtil.getFolderName(dir.getAbsolutePath()));
                adapterSelected.notifyDataSetChanged();
                break;
            case R.id.btn_confirm:
                // This uses the same extra key as ActivitySelectAlbum, with this screen's own
                // result code 3450.
                setResult(RESULT_FOLDERS_SELECTED, new Intent().putExtra(ActivitySelectAlbum.INTENT_NAME, pathMap));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up one folder until root is reached, then closes the screen as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
