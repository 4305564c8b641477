/*
 * Contract for the automatic backup services: full backup, starting and stopping directory
 * monitoring, stopping the running task, progress reporting and intake of changed files reported
 * by MyFileObserver.
 */
package cn.fentelin.ufile.backup.service.auto;

import cn.fentelin.ufile.backup.ProgressEntity;

import java.util.HashMap;

public interface IAutoBackupService {

    /**
     * - -大备份
     */
    void doFullBackup();

    /**
     * - -是否正在监听
     */
    boolean isInMonitoring();

    /**
     * - -是否正在备份
     */
    boolean isInBackup();

    /**
     * - -开始监听
     */
    void startMonitoring();

    /**
     * - -停止监听
     */
    void stopMonitoring();

    void stopCurrentBackupTask();

    ProgressEntity getBackupProgress();

    void onFindModifiedFile(String modifiedFile);

    void setMonitorDirectories(HashMap<String, String> map);

}
