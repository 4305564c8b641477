/*
 * Configures the automatic backup for photos by supplying the file filter, the picture counters in
 * Backupnum, the notification title and id, and the PHOTO category type; everything else comes
 * from the inherited behaviour of AbsAutoBackupService.
 */
package cn.fentelin.ufile.backup.service.auto;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class PhotoBackupService extends AbsAutoBackupService {

    private static final String TAG = "PhotoBackupService";

    public PhotoBackupService(BackupService backupService, BackupPathEntity pathEntity) {
        super(backupService, pathEntity);

    }


    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_PICTURES_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_PICTURES;
    }


    @Override
    protected String getNotificationTitle() {
        return getContext().getString(R.string.backup_album_notification_prompt);
    }


    /**
     * Kept distinct from 8888 and 767777, the ids of the file and video services.
     */
    @Override
    protected int getNotificationId() {
        return 9999;

    }

    /**
     * Accepts only existing regular files whose extension code from the transport FileUtil is 11;
     * directories are rejected, so a folder is never queued through this filter.
     */
    @Override
    public FileFilter getFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (!pathname.exists()) {
                    return false;
                }
                if (pathname.isDirectory()) {
                    return false;
                }
                int extension = FileUtil.getFileExtension(pathname.getName());
                return extension == 11;
            }
        };
    }

    @Override
    public int getType() {
        // This type selects the LOCAL_PICTURES counters in FileCompareUtil.
        return BackupType.PHOTO;
    }
}
