/*
 * Mirrors a directory hierarchy as FileNode trees and diffs a source tree against a destination
 * tree into a TreeNode of BackupEntity uploads. Three builders walk AbsFile listings recursively.
 * The plain builder drops children whose listing failed, the remote one gives up on the whole tree
 * after any failed listing, and the local ones add each plain file to the static Backupnum
 * counters. minusTreeNodes and compareTreeNodes call each other down matching folders. Each
 * missing source entry becomes a leaf entity, so the leaves of the returned tree are the uploads.
 */
package cn.fentelin.ufile.backup.data;

import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 文件树class
 * @hide
 */
public class FileNode {

    private static final String TAG = "FileTree";

    // 用于远程文件的定位
    public SmartPath folderPath = new SmartPath();
    // file id 远程服务器文件需要
    private String id;
    // 当前文件名或目录名
    private String name;
    // 当前目录名，文件树主键
    private String value;
    // 是否为目录
    private boolean isFolder;
    // 当前文件大小
    private long size;
    // 子目录
    public Set<FileNode> subTrees;

    public FileNode(SmartPath folderPath, String name, String id, boolean isFolder, long size) {
        this.folderPath = folderPath;
        this.name = name;
        this.value = name;
        this.id = id;
        this.isFolder = isFolder;
        this.size = size;
        // FileNode does not override equals or hashCode, so this set compares children by identity
        // and keeps two nodes with the same name.
        this.subTrees = new HashSet<>(0);
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 比较同目录下，source是否包含此file tree
     *
     * @param source
     * @return
     */
    public boolean valueEquals(FileNode source) {
        // Entries match by kind and value alone; size is never checked, so a file whose name
        // matches counts as already present even if its contents differ.
        if (this.isFolder == source.isFolder && this.value.equals(source.value)) {
            return true;
        } else {
            return false;
        }
    }

    public TreeNode<BackupEntity> minusTreeNodes(FileNode destTree) {
        // The entity's file is this node's folder path without its own name, and the node's name
        // travels separately as newName.
        BackupEntity entity = new BackupEntity(new File(folderPath.namePath()), destTree.folderPath, name);
        TreeNode<BackupEntity> treeNode = new TreeNode<>(entity);

        // No match means the whole node is missing, so the entity is returned as a leaf with no
        // children.
        if (!this.valueEquals(destTree)) {
            return treeNode;
        }

        // For a matching folder, the children are compared against the destination folder's own
        // path, built from the destination node's folder path, name and id. Example: source A
        // holds x and y, destination A holds only x, so the result is A with one child entity for
        // y that targets the destination A.
        if (this.isFolder == true) {
            SmartPath destSubPath = destTree.folderPath.appendBy(destTree.name, destTree.id, false);
            Set<TreeNode<BackupEntity>> treeNodes = compareTreeNodes(this.subTrees, destTree.subTrees, destSubPath);
            if (treeNodes != null && treeNodes.size() > 0) {
                treeNode.addAll(treeNodes);
                return treeNode;
            }
        }
        // Null means nothing under this node needs uploading, either because it is a matching file
        // or because it is a folder with no differences.
        return null;
    }

    public Set<TreeNode<BackupEntity>> compareTreeNodes(Set<FileNode> source, Set<FileNode> dest, SmartPath destFolder) {
        Set<TreeNode<BackupEntity>> nTrees = new HashSet<>(0);
        boolean valueEquals = false;
        for (FileNode sourceTree : source) {
            valueEquals = false;
            // Only the first destination entry with the same kind and value is used; the break
            // stops the search, so a later duplicate name is never examined.
            for (FileNode destTree : dest) {
                if (sourceTree.valueEquals(destTree)) {
                    valueEquals = true;
                    TreeNode<BackupEntity> nTree = sourceTree.minusTreeNodes(destTree);
                    if (nTree != null) {
                        nTrees.add(nTree);
                    }
                    break;
                }
            }
            if (valueEquals == false) {
                // An unmatched source entry becomes a leaf whose file is its full path (folder
                // plus name) and whose target is destFolder. Its subtree is not expanded, so a
                // missing folder is uploaded as one entity.
                BackupEntity entity = new BackupEntity(new File(sourceTree.folderPath.appendBy(sourceTree.name, sourceTree.id, false).namePath()), destFolder, sourceTree.value);
                nTrees.add(new TreeNode<>(entity));
            }
        }
        return nTrees;
    }

    /**
     * Builds a node and, for directories, its whole subtree. If a directory listing returns null,
     * this call returns null, and the parent leaves that child out of its set.
     */
    public static FileNode generateFileTreeNode(AbsFile af) {
        FileNode fileNode = new FileNode(af.getFolder(), af.getFileName(), af.getFileId(), af.isDirectory(), af.getFileSize());
        if (af.isDirectory()) {
            AbsFile[] afa = af.getAttachedServer().listFiles(af, null);
            if (afa != null) {
                Set<FileNode> trees = new HashSet<>();
                for (AbsFile afo : afa) {
                    FileNode child = generateFileTreeNode(afo);
                    if (child != null) {
                        trees.add(child);
                    }
                }
                fileNode.subTrees.addAll(trees);
            } else {
                return null;
            }
        }
        return fileNode;
    }

    /**
     * Same walk, but it lists through listFiles_compare_null, and a failed listing anywhere below
     * makes this call return null. The attached server must be an AbsRemoteServer, or the cast
     * throws ClassCastException.
     */
    public static FileNode generateFileTreeNode_remote(AbsFile af) {
        FileNode fileNode = new FileNode(af.getFolder(), af.getFileName(), af.getFileId(), af.isDirectory(), af.getFileSize());
        if (af.isDirectory()) {
            AbsFile[] afa = ((AbsRemoteServer) af.getAttachedServer()).listFiles_compare_null(af, null);
            if (afa != null) {
                Set<FileNode> trees = new HashSet<>();
                for (AbsFile afo : afa) {
                    FileNode child = generateFileTreeNode_remote(afo);
                    if (child == null) {
                        return null;
                    }
                    trees.add(child);
                }
                fileNode.subTrees.addAll(trees);
            } else {
                return null;
            }
        }
        return fileNode;
    }

    public static FileNode generateFileTreeNode_local(AbsFile af) {
        FileNode fileNode = new FileNode(af.getFolder(), af.getFileName(), af.getFileId(), af.isDirectory(), af.getFileSize());
        if (af.isDirectory()) {
            AbsFile[] afa = af.getAttachedServer().listFiles(af, null);
            if (afa != null) {
                Set<FileNode> trees = new HashSet<>();
                for (AbsFile afo : afa) {
                    // Each child is added as returned, with no null check, unlike the other two
                    // builders.
                    trees.add(generateFileTreeNode_local(afo));
                }
                fileNode.subTrees.addAll(trees);
            } else {
                return null;
            }
        } else {
            // Every plain file adds one to LOCAL_FILES. This method only adds to the counter and
            // never resets it, so repeated walks add up.
            Backupnum.LOCAL_FILES += 1;
        }
        return fileNode;
    }

    //type是各类型标号：0 图片 1 视频 2 文件
    public static FileNode generateFileTreeNode_local(AbsFile af,int type) {
        FileNode fileNode = new FileNode(af.getFolder(), af.getFileName(), af.getFileId(), af.isDirectory(), af.getFileSize());
        if (af.isDirectory()) {
            AbsFile[] afa = af.getAttachedServer().listFiles(af, null);
            if (afa != null) {
                Set<FileNode> trees = new HashSet<>();
                for (AbsFile afo : afa) {
                    // Children recurse with the same type, so files inside folders are counted by
                    // type too.
                    trees.add(generateFileTreeNode_local(afo, type));
                }
                fileNode.subTrees.addAll(trees);
            } else {
                return null;
            }
        } else {
            //按类型自增，记录有多少文件
            addlocal(type,1);
        }
        return fileNode;
    }

    /**
     * Any type other than PHOTO, VIDEO or FILES changes no counter. For example, VIDEO with addnum 1
     * raises LOCAL_VIDEOS by one.
     */
    private static void addlocal(int mime_types, int addnum){
        switch (mime_types){
            case BackupType.PHOTO:
                Backupnum.LOCAL_PICTURES += addnum;
                break;
            case BackupType.VIDEO:
                Backupnum.LOCAL_VIDEOS += addnum;
                break;
            case BackupType.FILES:
                Backupnum.LOCAL_FILES += addnum;
                break;
        }

    }
}
