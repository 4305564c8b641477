/*
 * Shows a grid of remote photo albums, where each subdirectory under the backup server's
 * category-0 path becomes one album holding the paths of its matching files. initData scans the
 * server on a background thread, builds a map from folder name to path list, and sends it
 * serialized in a Bundle to mHandler. The handler copies it into the album map the adapter was
 * built over and refreshes the grid. Thumbnails are fetched through a StreamDownloader that
 * streams each path from the server's protocol, and tapping an album opens ActivityRemoteImages
 * for that folder. onCreate must call createBackupEntry first because the later steps use server.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.adapter.AdapterRemoteAlbumGrid;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityRemoteAlbum extends BaseActivity {
    /**
     * Message code and bundle key used to hand the scan result from the worker thread to mHandler.
     */
    private static final int REMOTE_ALBUMS = 7932;
    private static final String REMOTE_ALBUMS_RESULT = "REMOTE_ALBUMS_RESULT";
    
    private GridView gv_album;
    /**
     * Created once in initView and passed to the adapter; the handler only clears and refills this
     * instance and never reassigns it.
     */
    private Map<String, List<String>> album;

    private BackupPathEntity backupPath;
    private AbsRemoteServer server;

    private AdapterRemoteAlbumGrid adapterAlbumFolder;

    private Handler mHandler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == REMOTE_ALBUMS) {
                // Cleared before the null check, so a new result fully replaces the previous
                // albums.
                album.clear();
                
                // Reads back the HashMap that initData stored with putSerializable; the cast is
                // unchecked.
                HashMap<String, List<String>> remoteAlbum = (HashMap<String, List<String>>)msg.getData().getSerializable(REMOTE_ALBUMS_RESULT);
                if(remoteAlbum != null) {
                    album.putAll(remoteAlbum);
                    adapterAlbumFolder.notifyDataSetChanged();
                }
                
            }

            super.handleMessage(msg);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_album);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);

        createBackupEntry();
        initActionBar();
        initView();
        initData();
    }

    private void createBackupEntry() {
        // The server found here supplies the title, the downloads and the listings, so it has to
        // be set before the other init steps.
        backupPath = Configurations.getBackupPathEntity(getApplicationContext());
        server = backupPath.getServer(getApplicationContext());
    }
    
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            TextView tv_title = v.findViewById(R.id.tv_title);
            ImageView iv_folder = v.findViewById(R.id.iv_action);
            tv_title.setText(server.getDisplayAddress());
            iv_folder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        gv_album = findViewById(R.id.gv_album);

        album = new HashMap<>();

        // Uses the key string itself as the URL. Downloads stream the path produced by namePath in
        // initData, and the protocol's boolean result is returned unchanged.
        StreamDownloader imageDownloader = new StreamDownloader() {
            @Override
            public String getURLString(String data) {
                return data;
            }

            @Override
            public boolean downloadToStream(final String keyData, final OutputStream outputStream) {
                return server.getProtocol().downloadFileToStream(keyData, outputStream);
            }
        };

        adapterAlbumFolder = new AdapterRemoteAlbumGrid(this, imageDownloader, album);

        gv_album.setAdapter(adapterAlbumFolder);
        gv_album.setOnScrollListener(new simpleScrollChangedListener());
        gv_album.setOnItemClickListener(new simpleItemClickListener());
    }
    
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Albums are looked up only under category 0 of the backup path.
                final SmartPath rootPath = backupPath.getCategoryPath(0);
                
                // The filter keeps directories only, so each entry returned is an album folder.
                AbsFile[] fileList = server.listFiles(rootPath, new AbsFileFilter() {
                    
                    @Override
                    public boolean accept(AbsFile file) {
                        return file.isDirectory();
                    }
                }, null);
                
                HashMap<String, List<String>> remoteAlbum = new HashMap<String, List<String>>();
                
                // A null listing is treated as empty, which sends an empty map and shows no
                // albums.
                for(AbsFile folder : fileList != null ? fileList : new AbsFile[0]) {
                    List<String> files = new ArrayList<>();
                    
                    // Builds the child path from both the folder's name and its id.
                    SmartPath filePath = rootPath.appendBy(folder.getFileName(), folder.getFileId(), false);
                    
                    AbsFile[] fList = server.listFiles(filePath, new AbsFileFilter() {
                        
                        @Override
                        public boolean accept(AbsFile file) {
                            // Skips subdirectories and keeps only files whose
                            // FileUtil.getFileExtension code is 11.
                            if(file.isDirectory()) {
                                return false;
                            }
                            int format = FileUtil.getFileExtension(file.getFileName());
                            return (format == 11);
                        }
                    }, null);
                    
                    for(AbsFile f : fList != null ? fList : new AbsFile[0]) {
                        files.add(f.getFullPath().namePath());
                    }
                    
                    // Keyed by folder name, so a folder with no matching files still appears with
                    // an empty list, and a repeated name keeps the last one scanned.
                    remoteAlbum.put(folder.getFileName(), files);
                }
                
                Message message = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putSerializable(REMOTE_ALBUMS_RESULT, remoteAlbum);
                
                message.what = REMOTE_ALBUMS;
                message.setData(bundle);
                message.sendToTarget();
                
            }
        }).start();
    }

    class simpleItemClickListener implements GridView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent it = new Intent(ActivityRemoteAlbum.this, ActivityRemoteImages.class);
            // The cast needs the adapter's getItem to return the folder name as a String; that
            // name is passed on as "FOLDER_NAME".
            String folderName = (String)parent.getAdapter().getItem(position);

            it.putExtra("FOLDER_NAME", folderName);
            startActivity(it);
        }
    }

    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops, the adapter is marked idle and the grid is rebound; while it
            // is moving, only the flag is cleared and nothing is redrawn.
            if (scrollState == SCROLL_STATE_IDLE) {
                adapterAlbumFolder.setGridViewIdle(true);
                adapterAlbumFolder.notifyDataSetChanged();
            } else {
                adapterAlbumFolder.setGridViewIdle(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
    
}
