/*
 * Shows the photos of one backed-up album, reusing ActivityPhotoThumbnail's thumbnail grid. The
 * saved backup path supplies the server string, put into the intent before the base onCreate runs,
 * and the photo category folder. A background thread lists that category, opens folders named like
 * the album, keeps their non-directory files that pass the extension check, and hands the
 * thumbnails to the main thread. The main thread refreshes the grid and then starts image loading.
 */
package cn.fentelin.ufile.backup.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityPhotoThumbnail;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one backed-up album (FOLDER_NAME, a folder under the photo category of the backup
 * path) as a thumbnail grid; a tap opens the photo like any other thumbnail.
 */
public class ActivityRemoteImages extends ActivityPhotoThumbnail {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final BackupPathEntity backupPath = Configurations.getBackupPathEntity(getApplicationContext());
        final String folderName = getIntent().getStringExtra("FOLDER_NAME");
        // The extra is set before super.onCreate, so it is already present when the base class
        // starts.
        getIntent().putExtra(SERVER_STR, backupPath.serverString);
        // The list is emptied before the base class builds the grid, so the grid holds only this
        // album's photos once they arrive.
        thumbnailList.clear();
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            ((TextView) getActionBar().getCustomView().findViewById(R.id.tv_title)).setText(folderName);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AbsRemoteServer server = backupPath.getServer(getApplicationContext());
                SmartPath category = backupPath.getCategoryPath(BackupType.PHOTO);
                final List<PhotoThumbnail> photos = new ArrayList<>();
                AbsFile[] folders = server.listFiles(category, null);
                // A null listing counts as empty, so a missing category shows an empty grid
                // instead of failing.
                for (AbsFile folder : folders != null ? folders : new AbsFile[0]) {
                    // Only a directory with exactly this name is opened; if several match, the
                    // photos of all of them are added.
                    if (folder.isDirectory() && folder.getFileName().equals(folderName)) {
                        SmartPath folderPath = category.appendBy(folder.getFileName(), folder.getFileId(), false);
                        AbsFile[] files = server.listFiles(folderPath, null);
                        for (AbsFile file : files != null ? files : new AbsFile[0]) {
                            // Subfolders are skipped, and only files for which
                            // FileUtil.getFileExtension returns 11 become thumbnails.
                            if (!file.isDirectory() && FileUtil.getFileExtension(file.getFileName()) == 11) {
                                photos.add(new PhotoThumbnail(folderPath.appendBy(file.getFileName(), file.getFileId(), false)));
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is filled on the main thread, the same thread the grid's
                        // adapter reads it on.
                        thumbnailList.addAll(photos);
                        RecyclerView rv_thumbnail = findViewById(R.id.rv_thumbnail);
                        rv_thumbnail.getAdapter().notifyDataSetChanged();
                        // loadImages is deferred with post, so it runs after the notify has been
                        // handled in the main thread's queue.
                        rv_thumbnail.post(new Runnable() {
                            @Override
                            public void run() {
                                loadImages();
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
