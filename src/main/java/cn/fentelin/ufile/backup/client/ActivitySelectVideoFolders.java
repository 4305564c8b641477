/*
 * Reuses the album picker for videos. The hooks switch the backup type to VIDEO, query
 * MediaStore's video table, set the title, and use the plain folder adapter without the photo
 * cover binding.
 */
package cn.fentelin.ufile.backup.client;

import android.net.Uri;
import android.provider.MediaStore;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.adapter.AdapterSelectLocalVideoFolder;

/**
 * Picks the local folders whose videos are backed up, as ActivitySelectAlbum does for photos.
 */
public class ActivitySelectVideoFolders extends ActivitySelectAlbum {

    @Override
    protected int getType() {
        return BackupType.VIDEO;
    }

    @Override
    protected Uri getMediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getTitleResId() {
        return R.string.backup_select_video_folder;
    }

    @Override
    protected AdapterSelectLocalVideoFolder createAdapter() {
        return new AdapterSelectLocalVideoFolder(this, folders, pathMap);
    }
}
