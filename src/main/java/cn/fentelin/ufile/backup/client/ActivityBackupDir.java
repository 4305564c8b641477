/*
 * Lets the user browse folders on one remote server and choose where backups go. Listing and
 * folder creation run on plain background threads. Their results come back as messages to mHandler
 * on the main thread, which updates the list and title or finishes with the result. path is the
 * mutable current location: tapping a folder appends it, back or the arrow removes the last
 * segment until the server's root depth is reached, and confirm works on a copy of it.
 */
package cn.fentelin.ufile.backup.client;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.adapter.AdapterLocalFolder;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Picks the backup folder on a server: KEY_SERVER_INDEX in the server list, or -8 with the server
 * in KEY_SERVER_STRING. On confirm the model folder (this device's model name) is made in the
 * chosen folder, and for MODEL_FILE also its PHOTO, VIDEO and FILES folders, which the backup
 * service expects to exist. The result (3001) holds the caller's extras plus the chosen path and
 * the names and ids of the folders.
 */
public class ActivityBackupDir extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * This is passed as the result code itself, not RESULT_OK, so the caller must compare
     * resultCode with this value.
     */
    public static final int RESULT_BACKUP_PATH = 3001;

    private static final int MSG_LISTED = 1;
    private static final int MSG_CREATED = 2;
    private static final int MSG_FAILED = 3;

    private AbsRemoteServer server;
    private int model;
    private SmartPath path;
    /**
     * This is the adapter's backing list, and only the main thread changes it, in MSG_LISTED.
     */
    private List<AbsFile> folders = new ArrayList<>();
    private AdapterLocalFolder adapter;
    private TextView tv_dir;

    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LISTED:
                    folders.clear();
                    // The whole list is replaced at once, then the title shows the current path's
                    // names.
                    folders.addAll((List<AbsFile>) msg.obj);
                    adapter.notifyDataSetChanged();
                    tv_dir.setText(path.namePath());
                    break;
                case MSG_CREATED:
                    setResult(RESULT_BACKUP_PATH, (Intent) msg.obj);
                    finish();
                    break;
                case MSG_FAILED:
                    Toast.makeText(ActivityBackupDir.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_dir);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        int serverIndex = getIntent().getIntExtra("KEY_SERVER_INDEX", 0);
        // -8：服务器以字符串形式传入，不在服务器列表中
        server = serverIndex == -8 ? AbsRemoteServer.loadFromString(this, getIntent().getStringExtra("KEY_SERVER_STRING"))
                : ServerContainer.getInstance().getServerList().get(serverIndex);
        // Without a mode from the caller this defaults to MODEL_FILE, the mode that also creates
        // the category folders.
        model = getIntent().getIntExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL, ActivityBackupServer.MODEL_FILE);
        // A copy is needed because path is changed in place by removeLast, and the server's own
        // root must stay intact for the depth check in openUpperDirectory.
        path = server.getRootDir().copy();
        initActionBar();
        tv_dir = (TextView) findViewById(R.id.tv_dir);
        ListView lv_folders = (ListView) findViewById(R.id.lv_folders);
        adapter = new AdapterLocalFolder(this, folders);
        lv_folders.setAdapter(adapter);
        lv_folders.setOnItemClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        listFolders();
    }

    private void initActionBar() {
        ImageView iv_back = initMoveCopyActionBar(R.string.backup_dir_select, this);
        if (iv_back != null) {
            iv_back.setVisibility(View.VISIBLE);
        }
    }

    private void listFolders() {
        // The thread lists a snapshot, so later taps that move path do not change the folder being
        // listed.
        final SmartPath dir = path.copy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only directories pass the filter.
                List<AbsFile> list = new ArrayList<>(Arrays.asList(server.listFiles(dir, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        return file.isDirectory();
                    }
                }, null)));
                Collections.sort(list, new FileSorter());
                mHandler.obtainMessage(MSG_LISTED, list).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbsFile folder = folders.get(position);
        // Each tap descends one level and records the folder's name and id. namePath and idPath
        // both go into the result later.
        path = path.appendBy(folder.getFileName(), folder.getFileId(), false);
        listFolders();
    }

    /**
     * Up one folder; false at the server's root.
     */
    private boolean openUpperDirectory() {
        // The check compares depths rather than paths: at or above the root's depth there is
        // nowhere to go up.
        if (path.getDepth() <= server.getRootDir().getDepth()) {
            return false;
        }
        path.removeLast();
        listFolders();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action:
                // The arrow goes up one folder and closes the screen only at the root.
                if (!openUpperDirectory()) finish();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_confirm:
                // This works on a copy, so browsing on while the thread runs cannot change the
                // path being saved.
                createBackupFolders(path.copy());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates up first. At the root it falls through to the default handling, which
        // closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void createBackupFolders(final SmartPath backupPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting from every extra the caller sent returns the mode and server keys
                // unchanged alongside the new ones.
                Intent data = new Intent().putExtras(getIntent());
                // The model folder is named after Build.MODEL, so each device model gets its own
                // folder under the chosen path.
                Pair<String, String> modelFolder = ensureFolder(backupPath, Build.MODEL);
                // Any failure stops the rest: no result is set and the screen stays open with a
                // toast, so confirm can be pressed again.
                if (modelFolder == null) {
                    mHandler.sendEmptyMessage(MSG_FAILED);
                    return;
                }
                data.putExtra("KEY_NAME_PATH", backupPath.namePath());
                data.putExtra("KEY_ID_PATH", backupPath.idPath());
                data.putExtra("KEY_MODEL_NAME", modelFolder.first);
                data.putExtra("KEY_MODEL_ID", modelFolder.second);
                if (model == ActivityBackupServer.MODEL_FILE) {
                    // The category folders go inside the model folder, using the name and id
                    // returned for it, which may belong to a folder that already existed.
                    SmartPath modelPath = backupPath.appendBy(modelFolder.first, modelFolder.second, false);
                    // names and keys are parallel arrays: the id of names[i] is stored under
                    // keys[i].
                    String[] names = {BackupPathEntity.PHOTO_CATEGORY_NAME, BackupPathEntity.VIDEO_CATEGORY_NAME, BackupPathEntity.FOLDER_CATEGORY_NAME};
                    String[] keys = {"KEY_PHOTO_ID", "KEY_VIDEO_ID", "KEY_FOLDER_ID"};
                    for (int i = 0; i < names.length; i++) {
                        Pair<String, String> category = ensureFolder(modelPath, names[i]);
                        if (category == null) {
                            mHandler.sendEmptyMessage(MSG_FAILED);
                            return;
                        }
                        data.putExtra(keys[i], category.second);
                    }
                }
                mHandler.obtainMessage(MSG_CREATED, data).sendToTarget();
            }
        }).start();
    }

    /**
     * (name, id) of the folder, made if it is not there yet; null on failure.
     */
    private Pair<String, String> ensureFolder(SmartPath parent, String name) {
        // An existing folder of that name is reused, so confirming the same path again creates
        // nothing new.
        FileExistsResult exists = server.fileExistsAt(parent, name, null);
        if (exists.errorOccurs) return null;
        if (exists.targetFile != null) return new Pair<>(exists.targetFile.getFileName(), exists.targetFile.getFileId());
        // createFolder's result is returned as is; createBackupFolders treats null as failure.
        return server.createFolder(parent, name, null);
    }
}
