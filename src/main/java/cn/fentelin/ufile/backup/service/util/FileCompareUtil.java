/*
 * Decides which local files must be uploaded for one backup category by comparing each monitored
 * local folder with the remote folder of the same backup name. getCompareResult lists the category
 * folder and, for folders that already exist remotely, compares them file by file through
 * compareLocalAndRemoteFolder and compareLocalAndRemoteFiles. For folders that do not exist
 * remotely, it creates the folder and queues every file. Along the way it resets and updates the
 * static Backupnum counters of the category, so all calls for one type share those counters.
 */
package cn.fentelin.ufile.backup.service.util;

import android.util.Log;
import android.util.Pair;

import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.data.BackupEntity;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileCompareUtil {

    private static final String TAG = "FileCompareUtil";

    /**
     * Keys of monitorDirectories are local folder paths and values are remote folder names;
     * missing local folders are skipped. An empty list comes back when there is no backup location
     * or category path, or when the remote listing fails.
     */
    public static List<BackupEntity> getCompareResult(int type, BackupPathEntity backupPathEntity, AbsRemoteServer remoteServer, HashMap<String, String> monitorDirectories, FileFilter fileFilter) {
        Log.e(TAG, "start:" );
        // Counters are zeroed up front so every later return, even an early one, reports only this
        // run.
        clear(type);
        List<BackupEntity> compareResult = new ArrayList<>();// 比较结果
        if (null == backupPathEntity) return compareResult;
        SmartPath category = backupPathEntity.getCategoryPath(type);// 远程文件夹根据type
        if (null == category) {
            return compareResult;
        }
        // 列出远程分类目录下的文件夹
        AbsFile[] remoteFiles = remoteServer.listFiles_compare_null(category, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile pathname) {
                return pathname.isDirectory();
            }
        }, null);

        if (null == category || null == remoteFiles) {
            return compareResult;
        }
        Log.e(TAG, "getCompareResult: " + remoteFiles.length);

        // 本地监控文件夹列表
        Set<String> localFolderset = monitorDirectories.keySet();
        // 生成远程文件夹的名字列表
        Set<String> remoteFolderNames = new HashSet<>();
        // Maps each remote folder name to its file so that a matched name can be listed directly.
        HashMap<String, AbsFile> remoteFolderName_FileMap = new HashMap<>();
        for (int i = 0; i < remoteFiles.length; i++) {
            remoteFolderNames.add(remoteFiles[i].getFileName());
            remoteFolderName_FileMap.put(remoteFiles[i].getFileName(), remoteFiles[i]);
        }
        for (String path : localFolderset) {
            File dir = new File(path);
            if (!dir.exists()) {
                continue;
            }

            String remoteName = monitorDirectories.get(path);
            boolean needNewFolder = false;// 为true时远程已有同名文件夹，无需新建
            // add returns false when the name is already present, and then the existing remote
            // folder is compared; otherwise the name is added and a new folder is created. A
            // second local folder with the same backup name then finds no map entry and yields an
            // empty comparison.
            if (!remoteFolderNames.add(remoteName)) {// 远程已有同名文件夹，比较其中的文件
                needNewFolder = true;
                List<BackupEntity> differentFiles = compareLocalAndRemoteFolder(remoteServer, fileFilter, dir, remoteFolderName_FileMap.get(remoteName),type);
                compareResult.addAll(differentFiles);
            }
            if (!needNewFolder) {
                Log.e(TAG, "Foldernotfind:" + remoteName);
                // The folder is created under the category path; if creation fails, this local
                // folder is skipped for this run.
                Pair<String, String> newFolderCreation = remoteServer.createFolder(category, remoteName, null);
                if (null == newFolderCreation) {// 新建文件夹失败
                    continue;
                }
                // 把新建的文件夹追加到远程完整路径中
                SmartPath newRemoteFolderPath = category.copy().appendBy(newFolderCreation.first, newFolderCreation.second, false);

                // 找出本地文件夹中的所有文件
                File[] allLocalFiles = dir.listFiles(fileFilter);
                if (null == allLocalFiles) {
                    continue;
                }
                // Every file of a folder without a remote counterpart counts toward the total but
                // not as backed up, so a new folder of 5 photos adds 5 to the total and 0 to the
                // backed-up count.
                addlocal(type,allLocalFiles.length);
                // 添加到结果集中
                for (File localFile : allLocalFiles) {
                    BackupEntity beAdd = new BackupEntity(localFile, newRemoteFolderPath, localFile.getName());
                    compareResult.add(beAdd);
                }
            }
        }
        Log.e(TAG, "end:" + compareResult.size());
        return compareResult;
    }
    /**
     * PHOTO updates pictures, VIDEO videos and FILES files. Any other type is ignored.
     */
    private static void addlocal(int type,int count)
    {
        switch (type)
        {

            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES +=count;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS +=count;
                break;
            case BackupType.FILES:
                Backupnum.LOCAL_FILES+=count;
                break;
            default:
                break;
        }

    }

    private static void addlocalbackuped(int type,int count)
    {
        switch (type)
        {

            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES_backuped +=count;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS_backuped +=count;
                break;
            case BackupType.FILES:
                Backupnum.LOCAL_FILES_backuped+=count;
                break;
            default:
                break;
        }

    }

    /**
     * Only the counters of the given type are zeroed; the other categories keep their counts.
     */
    private static void clear(int type)
    {
        switch (type)
        {

            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES=0;
                Backupnum.LOCAL_PICTURES_backuped=0;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS=0;
                Backupnum.LOCAL_VIDEOS_backuped=0;
                break;
            case BackupType.FILES:
                Backupnum.LOCAL_FILES=0;
                Backupnum.LOCAL_FILES_backuped=0;

            default:
                break;
        }


    }

    /**
     * Lists the local folder unfiltered and leaves the filter to compareLocalAndRemoteFiles. An
     * empty or unreadable local folder, a null remote folder or a failed remote listing yields an
     * empty list.
     */
    private static List<BackupEntity> compareLocalAndRemoteFolder(AbsRemoteServer remoteServer, FileFilter fileFilter, File localFolder, AbsFile remoteFolder, int type) {
        File[] localList = localFolder.listFiles();
        if (null == localList || localList.length == 0 || null == remoteFolder) {
            return new ArrayList<>();
        }
        AbsFile[] remoteList = remoteServer.listFiles_compare_null(remoteFolder, null);
        if (null == remoteList) {
            Log.e(TAG, "AUTO_BACKUP_SERVICE,getlisterror:" + remoteFolder);
            return new ArrayList<>();
        } else {
            Log.e(TAG, "compareLocalAndRemoteFolder: " + remoteList.length);
            List<BackupEntity> preparedList = compareLocalAndRemoteFiles(fileFilter, localList, remoteList, remoteFolder.getFullPath(),type);
            return preparedList;
        }
    }

    /**
     * 文件名相同且大小相同 算作一样
     */
    private static List<BackupEntity> compareLocalAndRemoteFiles(FileFilter fileFilter, File[] localList, AbsFile[] remoteList, SmartPath remoteFolderPath,int type) {
        // A local file is queued when its name is new remotely or its size differs. Subfolders on
        // either side are skipped, so only the top level of each folder is compared.
        List<BackupEntity> result = new ArrayList<>();
        HashMap<String,Long> map = new HashMap<>();
        Set<String> remoteFileNames = new HashSet<>();
        for (int i = 0; i < remoteList.length; i++) {
            if (remoteList[i].isDirectory()) {
                continue;
            }
            remoteFileNames.add(remoteList[i].getFileName());
            map.put(remoteList[i].getFileName(),remoteList[i].getFileSize());
        }
        for (int i = 0; i < localList.length; i++) {
            if (localList[i].isDirectory() || !fileFilter.accept(localList[i])) {
                continue;
            }
            String name = localList[i].getName();
            addlocal(type,1);
            // add doubles as the membership test: true means no remote file has this name, so the
            // local file is queued.
            if (remoteFileNames.add(name)) {
                BackupEntity entity = new BackupEntity();
                entity.file = localList[i];
                entity.remoteFolderPath = remoteFolderPath;
                entity.newName = localList[i].getName();
                result.add(entity);
            } else {
                // A remote size of 0 counts as backed up whatever the local size. Example: with
                // remote a.jpg at 2048 bytes, a local a.jpg of 2048 bytes is counted as backed up,
                // while one of 3000 bytes is queued again.
                if(map.get(name)!=0) {
                    if (map.get(name) == localList[i].length()) {
                        addlocalbackuped(type,1);
                    } else {
                        BackupEntity entity = new BackupEntity();
                        entity.file = localList[i];
                        entity.remoteFolderPath = remoteFolderPath;
                        entity.newName = localList[i].getName();
                        result.add(entity);
                    }

                }else
                {
                    addlocalbackuped(type,1);
                }
            }
        }
        return result;
    }

    private static final boolean compare(File localFile, AbsFile remoteFile) {
        if (localFile.isDirectory() || remoteFile.isDirectory()) {
            return false;
        }
        return localFile.getName().equals(remoteFile.getFileName()) && (remoteFile.getFileSize() == 0 || (localFile.length() == remoteFile.getFileSize()));
    }


}
