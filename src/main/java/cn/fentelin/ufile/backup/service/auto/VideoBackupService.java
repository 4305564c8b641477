/*
 * Configures the automatic backup for videos by supplying the file filter, the video counters in
 * Backupnum, the notification title and id, and the VIDEO category type.
 */
package cn.fentelin.ufile.backup.service.auto;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.ProgressEntity;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.ufile.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class VideoBackupService extends AbsAutoBackupService {

    public VideoBackupService(BackupService backupService, BackupPathEntity pathEntity) {
        super(backupService, pathEntity);
    }

    /**
     * Reports the inherited isInMonitoring flag directly.
     */
    @Override
    public boolean isInMonitoring() {
        return this.isInMonitoring;
    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_VIDEOS_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_VIDEOS;
    }

    /**
     * Null while currentPath is unset; otherwise it bundles the inherited progress fields with the
     * video backed-up count.
     */
    @Override
    public ProgressEntity getBackupProgress() {
        if (null == currentPath) {
            return null;
        }
        return new ProgressEntity(currentPath, currentIndex, currentCount, currentProgress,getLocalBackupedN());
    }

    /**
     * Accepts only existing regular files with extension code 13. The code comes from
     * cn.fentelin.ufile.util.FileUtil, a different class from the one PhotoBackupService uses.
     */
    @Override
    public FileFilter getFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Existence is checked first because a listed or observed name may already have
                // been removed by the time the filter runs.
                if (!pathname.exists()) {
                    return false;
                }
                if (pathname.isDirectory()) {
                    return false;
                }
                int extension = FileUtil.getFileExtension(pathname.getName());
                return extension == 13;
            }
        };
    }

    @Override
    protected String getNotificationTitle() {
        return getContext().getString(R.string.backup_video_notification_prompt);
    }


    /**
     * Distinct from 8888 and 9999, used by the file and photo services, so these notifications do
     * not replace each other.
     */
    @Override
    protected int getNotificationId() {
        return 767777;

    }


    @Override
    public int getType() {
        // This type selects the LOCAL_VIDEOS counters in FileCompareUtil.
        return BackupType.VIDEO;
    }
}
