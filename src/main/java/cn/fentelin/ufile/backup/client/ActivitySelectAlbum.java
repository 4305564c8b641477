/*
 * Lets the user tick local media folders to back up, starting from the saved selection for this
 * backup type. A background thread queries MediaStore for file paths, newest first, and groups
 * them by parent folder. The main thread then merges them into the shared folders map and
 * refreshes the grid. pathMap, the saved selection, is handed to the adapter and edited through it
 * by taps and select-all, and confirm returns it whole. Subclasses change the backup type, media
 * URI, title and adapter through the four protected hooks.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.adapter.AdapterSelectLocalVideoFolder;
import cn.fentelin.ufile.util.Configurations;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the local albums to back up: the folders that hold images in MediaStore (and the camera
 * album). The result (2000) holds INTENT_NAME, the map of local folder to remote folder name.
 */
public class ActivitySelectAlbum extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public static final int RESULT_FOLDERS_SELECTED = 2000;
    public static final String INTENT_NAME = "INTENT_NAME";

    /**
     * Maps each local folder path to a remote folder name. It is loaded from Configurations for
     * getType() and returned as the result.
     */
    protected HashMap<String, String> pathMap;
    /**
     * Maps each folder path to its media paths, newest first. It is shared with the adapter, which
     * reads it after generateKeyList.
     */
    protected Map<String, List<String>> folders = new HashMap<>();
    protected AdapterSelectLocalVideoFolder adapter;
    private TextView tv_operator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // This must run before createAdapter, because the adapter receives this map.
        pathMap = Configurations.getBackupMonitorPath(this, getType());
        initActionBar();
        GridView gv_folders = (GridView) findViewById(R.id.gv_folders);
        adapter = createAdapter();
        // The key list is built once before the grid is attached, while folders has not been
        // loaded yet.
        adapter.generateKeyList();
        gv_folders.setAdapter(adapter);
        gv_folders.setOnItemClickListener(this);
        gv_folders.setOnScrollListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        loadFolders();
    }

    protected int getType() {
        return BackupType.PHOTO;
    }

    protected Uri getMediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    protected int getTitleResId() {
        return R.string.backup_select_album;
    }

    /**
     * The folder grid, showing each album's first photo.
     */
    protected AdapterSelectLocalVideoFolder createAdapter() {
        // The screen width in pixels serves as both target dimensions for every cover.
        final int width = getWindowManager().getDefaultDisplay().getWidth();
        return new AdapterSelectLocalVideoFolder(this, folders, pathMap) {
            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Items here are media path lists, and the first entry, the most recently modified
                // given the query order, becomes the cover.
                List<String> photos = (List<String>) getItem(position);
                // A folder with no media keeps whatever the base adapter's view shows.
                if (photos != null && !photos.isEmpty()) {
                    ImageLoader.getInstance(ActivitySelectAlbum.this).bindLocalBitmap(photos.get(0),
                            (ImageView) view.findViewById(R.id.imageView), width, width);
                }
                return view;
            }
        };
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A throwaway parent supplies only layout params; the view is not attached to it.
            View v = LayoutInflater.from(this).inflate(R.layout.action_bar_title_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            ((TextView) v.findViewById(R.id.tv_title)).setText(getTitleResId());
            v.findViewById(R.id.iv_back).setOnClickListener(this);
            tv_operator = (TextView) v.findViewById(R.id.tv_operator);
            tv_operator.setOnClickListener(this);
        }
    }

    /**
     * Media files are grouped by their folder off the main thread; the camera album the adapter put
     * in stays listed.
     */
    private void loadFolders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, List<String>> found = new HashMap<>();
                Cursor cursor = getContentResolver().query(getMediaUri(), new String[]{MediaStore.MediaColumns.DATA},
                        null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
                // A null cursor leaves found empty; the grid then shows only what folders already
                // held.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        // The grouping key is the parent directory, so /sdcard/DCIM/Camera/a.jpg
                        // goes under /sdcard/DCIM/Camera.
                        String folder = new File(path).getParent();
                        if (!found.containsKey(folder)) found.put(folder, new ArrayList<String>());
                        found.get(folder).add(path);
                    }
                    cursor.close();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // putAll merges instead of replacing, so entries already in folders stay.
                        // The map changes only on the main thread, where the adapter reads it.
                        folders.putAll(found);
                        refresh();
                    }
                });
            }
        }).start();
    }

    private void refresh() {
        // The keys are rebuilt before notifying, so positions match the current folders map.
        adapter.generateKeyList();
        adapter.notifyDataSetChanged();
        if (tv_operator != null) {
            // The action label toggles between select all and unselect all, following the
            // adapter's state.
            tv_operator.setText(adapter.isAllSelected() ? R.string.backup_unselect_all : R.string.backup_select_all);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggleSelection(position);
        refresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_operator:
                if (adapter.isAllSelected()) adapter.unSelectAll();
                else adapter.selectAll();
                refresh();
                break;
            case R.id.btn_confirm:
                // pathMap is returned with every change made on this screen; nothing is saved
                // here.
                setResult(RESULT_FOLDERS_SELECTED, new Intent().putExtra(INTENT_NAME, pathMap));
                finish();
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter is told whether the grid is scrolling. Once scrolling stops, a refresh
        // rebinds the visible cells.
        adapter.setGridViewIdle(scrollState == SCROLL_STATE_IDLE);
        if (scrollState == SCROLL_STATE_IDLE) adapter.notifyDataSetChanged();
    }

    /**
     * OnScrollListener requires this method; only changes of scroll state matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
