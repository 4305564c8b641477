/*
 * Works out which files in the monitored local directories are missing from the remote backup of
 * the general files category, and turns them into upload entries. compareDifFiles builds a local
 * tree from monitorDirectories and a remote tree from the category folder on remoteServer, then
 * subtracts the remote tree from the local one. For directories with no remote counterpart it
 * creates the remote folder and queues their entries, then returns the leaves. It keeps the shared
 * Backupnum.LOCAL_FILES counters, which getLocalallN, getLocalBackupedN and getBackupProgress read
 * back.
 */
package cn.fentelin.ufile.backup.service.auto;

import android.util.Log;
import android.util.Pair;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.ProgressEntity;
import cn.fentelin.ufile.backup.data.BackupEntity;
import cn.fentelin.ufile.backup.data.FileNode;
import cn.fentelin.ufile.backup.data.TreeNode;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileBackupService extends AbsAutoBackupService {

    private static final String TAG = "FileBackupService";
    public FileBackupService(BackupService backupService, BackupPathEntity pathEntity) {
        super(backupService, pathEntity);

    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_FILES_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_FILES;
    }

    /**
     * Returns null while currentPath is unset; otherwise it bundles the inherited progress fields
     * with the current backed-up file count.
     */
    @Override
    public ProgressEntity getBackupProgress() {
        if (null == currentPath) {
            return null;
        }
        return new ProgressEntity(currentPath, currentIndex, currentCount, currentProgress,getLocalBackupedN());
    }

    @Override
    protected String getNotificationTitle() {
        return getContext().getString(R.string.backup_file_notification_prompt);
    }

    /**
     * Accepts every path, directories included, so the listing in compareDifFiles queues
     * subdirectories as single entries next to files.
     */
    @Override
    public FileFilter getFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        };
    }

    @Override
    public int getType() {
        // This type selects this category in getCategoryPath and the LOCAL_FILES counters in
        // FileCompareUtil.
        return BackupType.FILES;
    }

    @Override
    protected List<BackupEntity> compareDifFiles() {

        // Both counters are reset before any early return, so an empty or failed comparison
        // reports zero rather than values from a previous run.
        Backupnum.LOCAL_FILES = 0;
        Backupnum.LOCAL_FILES_backuped = 0;
        List<BackupEntity> emptyResult = new ArrayList<>();
        if (null == backupPathEntity || null == remoteServer || monitorDirectories.size() == 0) {
            return emptyResult;
        }
        FileNode local = generateLocalTree();
        FileNode remote = generateRemoteTree();
        // A failure building either tree abandons the whole comparison rather than comparing
        // against a partial tree.
        if (null == local || null == remote) {
            return emptyResult;
        }
        TreeNode<BackupEntity> backupTree = local.minusTreeNodes(remote);
        // A null difference is taken to mean nothing is missing, so every counted local file is
        // reported as backed up.
        if (null == backupTree) {

            Backupnum.LOCAL_FILES_backuped = Backupnum.LOCAL_FILES;
            Log.e(TAG, "FileCompare: " + Backupnum.LOCAL_FILES + ";" + Backupnum.LOCAL_FILES_backuped);
            return emptyResult;
        }
        // Nodes whose remote folder creation or local listing fails are gathered here and removed
        // only after the loop over the children has finished.
        Set<TreeNode<BackupEntity>> errorSet = new HashSet<>();
        for (TreeNode<BackupEntity> treeNode : backupTree.getChildren()) {
            // A top-level node without children stands for a whole directory to upload: its remote
            // folder is created first, then the directory's entries are attached under it.
            if (treeNode.getChildren().size() == 0) {
                BackupEntity firstfileEntity = treeNode.getValue();
                Pair<String, String> createResult = remoteServer.createFolder(firstfileEntity.remoteFolderPath, firstfileEntity.newName, null);
                if (createResult == null) {
                    errorSet.add(treeNode);
                    continue;
                }
                SmartPath newCreate = firstfileEntity.remoteFolderPath.copy().appendBy(createResult.first, createResult.second, false);
                File[] files = firstfileEntity.file.listFiles(getFilter());
                if (null == files) {
                    errorSet.add(treeNode);
                    continue;
                }
                for (File file : files) {
                    BackupEntity fileEntity = new BackupEntity(file, newCreate, file.getName());
                    TreeNode<BackupEntity> fileTreeNode = new TreeNode<>(fileEntity);
                    // Once it has children the directory node is no longer a leaf, so its entries
                    // rather than the directory itself end up in the returned list.
                    treeNode.addChild(fileTreeNode);
                }
            }
        }
        if (errorSet.size() > 0) {
            backupTree.getChildren().removeAll(errorSet);
        }
        Log.e(TAG, "FileCompare: " + Backupnum.LOCAL_FILES + ";" + Backupnum.LOCAL_FILES_backuped);
        // Backed-up count is the total minus what is still to upload; for example 10 local files
        // with 3 leaves left gives 7. The log line above runs before this update.
        Backupnum.LOCAL_FILES_backuped = Backupnum.LOCAL_FILES - backupTree.traverseLeaves().size();
        return backupTree.traverseLeaves();
    }
    /**
     * Skips missing directories and relabels each subtree with its backup name so it lines up with
     * the remote folder of that name; any subtree that fails to build makes the whole result null.
     */
    private FileNode generateLocalTree() {
        FileNode local = new FileNode(new SmartPath(), "", "", true, 0);
        for (String dir : monitorDirectories.keySet()) {
            File directory = new File(dir);
            if (!directory.exists()) {
                continue;
            }
            String backupName = monitorDirectories.get(dir);
            FileNode fileTreeNode = FileNode.generateFileTreeNode_local(new LocalFileAdapter(MyLocalHostServer.getInstance(), directory));
            if (null == fileTreeNode) {
                return null;
            }
            fileTreeNode.setValue(backupName);
            local.subTrees.add(fileTreeNode);
        }
        return local;
    }

    /**
     * Keeps only remote directories whose names appear among the backup names in
     * monitorDirectories, and returns null if the listing or any subtree fails.
     */
    private FileNode generateRemoteTree() {
        if (null == backupPathEntity || null == remoteServer) {
            return null;
        }
        SmartPath rootPath = backupPathEntity.getCategoryPath(getType());
        AbsFile[] rootFiles = remoteServer.listFiles_compare_null(rootPath, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile pathname) {
                return pathname.isDirectory();
            }
        }, null);
        FileNode remote = new FileNode(rootPath, "", "", true, 0);
        if (null == rootFiles) {
            return null;
        }
        for (AbsFile remoteFile : rootFiles) {
            if (!monitorDirectories.values().contains(remoteFile.getFileName())) {
                continue;
            }
            FileNode fileTreeNode = FileNode.generateFileTreeNode_remote(remoteFile);
            if (null == fileTreeNode) {
                return null;
            }
            remote.subTrees.add(fileTreeNode);
        }
        return remote;
    }

    /**
     * Distinct from the photo and video ids, so each category has its own notification.
     */
    @Override
    protected int getNotificationId() {
        return 8888;

    }

}
