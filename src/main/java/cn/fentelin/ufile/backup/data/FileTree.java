/*
 * Keeps a second tree model of files and folders, keyed by value, with a local path, a folderPath
 * and remote folder and file ids. Trees are built from local File objects or from a remote server
 * listing. They are then diffed either by minusTree/compareTrees, which also checks file sizes, or
 * by minusTreeNodes/compareTreeNodes, which gives missing entries a destination folderPath.
 * hierarchyTraverse flattens a tree breadth first, and the server variant also asks the server to
 * create folders and passes ids down from parents to children.
 */
package cn.fentelin.ufile.backup.data;

import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * @hide
 */
public class FileTree {

    private static final String TAG = "FileTree";

    // 用于文件复制(远程 本地)
    public SmartPath folderPath = new SmartPath();
    // 用于本地获取目录详情
    private String path;
    // folder id 远程服务器文件需要
    private String folderId;
    // file id 远程服务器文件需要
    private String fileId;
    // 当前目录名，文件树主键
    private String value;
    // 是否为目录
    private boolean isFolder;
    // 当前文件大小
    private long size;
    // 子目录
    private Set<FileTree> subTrees;

    public FileTree(String path, String value, boolean isFolder, long size, String folderId) {
        this.path = path;
        this.value = value;
        this.isFolder = isFolder;
        this.size = size;
        this.subTrees = new HashSet<>(0);
        this.folderId = folderId;
    }

    public FileTree(String path, String value, boolean isFolder, long size) {
        this(path, value, isFolder, size, null);
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getSize() {
        return size;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Set<FileTree> getSubTrees() {
        return subTrees;
    }

    public void addSub(FileTree subTree) {
        this.subTrees.add(subTree);
    }

    public void addAll(Set<FileTree> subTrees) {
        this.subTrees.addAll(subTrees);
    }

    /**
     * 比较同目录下，source是否包含此file tree
     * @param source
     * @return
     */
    public boolean valueEquals(FileTree source) {
        if (this.isFolder == source.isFolder && this.value.equals(source.value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 比较同目录下的两个文件树，将其差值返回
     * @param dest
     * @return
     */
    public FileTree minusTree(FileTree dest) {
        Log.e(TAG, "minusTree: " + this.value + " == " + dest.getValue());
        boolean valueEquals = this.valueEquals(dest);

        if (!valueEquals) {
            return null;
        }

        if (this.isFolder == true) {
            Set<FileTree> fts = compareTrees(this.subTrees, dest.subTrees);
            FileTree ft = null;
            if (fts != null && fts.size() > 0) {
                // The returned folder is a new node holding only the differing children, and it
                // takes the destination's folderId so uploads land in the existing remote folder.
                ft = new FileTree(this.path, this.value, true, this.size);
                ft.setFolderId(dest.getFolderId());
                ft.addAll(fts);
            }
            return ft;
        } else {
            /* only file will conduct this function */
            if (dest.size == 0) {
                return null;
            }
            // Example: a 100-byte source file against an 80-byte destination file is returned as
            // changed, while equal sizes give null.
            if (this.size != dest.size) {
                // This changes the source node itself rather than a copy, so the caller's source
                // tree now carries the destination folder id.
                this.folderId = dest.folderId;
                return this;
            } else {
                return null;
            }
        }
    }

    /**
     * 比较目录树中每一个元素是否在dest中存在
     * 元素关系：文件对应文件 目录对应目录
     * @param source
     * @param dest
     * @return new FileTree which is not exist in dest
     */
    public static Set<FileTree> compareTrees(Set<FileTree> source, Set<FileTree> dest) {
        Set<FileTree> nTrees = new HashSet<>(0);

        boolean valueEquals = false;
        for (FileTree ft1 : source) {
            valueEquals = false;
            for (FileTree ft2 : dest) {
                if (ft1.valueEquals(ft2)) {
                    valueEquals = true;
                    FileTree ft = ft1.minusTree(ft2);
                    if (ft != null) {
                        nTrees.add(ft);
                    }
                    break;
                }
            }
            if (valueEquals == false) {
                // The unmatched source node is added as the same object, not a copy, so its whole
                // subtree carries over and later changes to it show in both trees.
                nTrees.add(ft1);
            }
        }
        return nTrees;
    }

    public FileTree minusTreeNodes(FileTree dest) {
        Log.e(TAG, "minusTree: " + this.value + " == " + dest.getValue());
        boolean valueEquals = this.valueEquals(dest);

        if (!valueEquals) {
            return null;
        }

        if (this.isFolder == true) {
            // Children are compared against the destination folder's path, built from the
            // destination node's folderPath, value and fileId.
            SmartPath destSubPath = dest.folderPath.appendBy(dest.value, dest.fileId, false);
            Set<FileTree> fts = compareTreeNodes(this.subTrees, dest.subTrees, destSubPath);
            if (fts != null && fts.size() > 0) {
                // Unlike minusTree, this folder copy gets no folder id, and its folderPath stays
                // the empty default.
                FileTree ft = new FileTree(this.path, this.value, true, this.size);
                ft.addAll(fts);
                return ft;
            }
        }
        return null;
    }

    /**
     * Pairs each source entry with the first dest entry of the same kind and value and recurses
     * into matching folders. Source entries with no match are returned as copies that target
     * destFolder.
     */
    public Set<FileTree> compareTreeNodes(Set<FileTree> source, Set<FileTree> dest, SmartPath destFolder) {
        Set<FileTree> nTrees = new HashSet<>(0);

        boolean valueEquals = false;
        for (FileTree sourceTree : source) {
            valueEquals = false;
            for (FileTree destTree : dest) {
                if (sourceTree.valueEquals(destTree)) {
                    valueEquals = true;
                    FileTree ft = sourceTree.minusTreeNodes(destTree);
                    if (ft != null) {
                        nTrees.add(ft);
                    }
                    break;
                }
            }
            if (valueEquals == false) {
                // The copy is made so that assigning destFolder does not change the source node's
                // folderPath. The children are shared by reference and keep their own folderPath.
                FileTree fileTree = new FileTree(sourceTree.path, sourceTree.value, sourceTree.isFolder, sourceTree.size);
                fileTree.folderPath = destFolder;
                fileTree.addAll(sourceTree.subTrees);
                nTrees.add(fileTree);
            }
        }
        return nTrees;
    }

    public static FileTree generateRemoteFileTress(AbsFile af) {
        return generateRemoteFileTress(af, null);
    }

    public static FileTree generateRemoteFileTress(AbsFile af, String parentId) {
        FileTree tree = new FileTree(af.getFullPath().namePath(), af.getFileName(), af.isDirectory(), af.getFileSize(), parentId);
        // fileId is the last id in the path of af's folder. Each child gets that same value of af
        // as its folderId through parentId.
        tree.setFileId(af.getFolder().getLastId());
        if (af.isDirectory()) {
            AbsFile[] afa = af.getAttachedServer().listFiles(af, null);
            Set<FileTree> trees = new HashSet<>();
            for (AbsFile afo : afa) {
                trees.add(generateRemoteFileTress(afo, af.getFolder().getLastId()));
            }
            tree.addAll(trees);
        }
        // folderPath is set only after the children are built, to the folder that contains af.
        tree.folderPath = af.getFolder();
        return tree;
    }

    public static FileTree generateLocalFileTress(File f) {
        FileTree tree = new FileTree(f.getAbsolutePath(), f.getName(), f.isDirectory(), f.length());
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // File.listFiles returns null on an I/O error or when the path is not a directory;
            // that case is treated as an empty folder.
            if (files == null) {
                files = new File[0];
            }
            Set<FileTree> trees = new HashSet<>();
            for (File fo : files) {
                trees.add(generateLocalFileTress(fo));
            }
            tree.addAll(trees);
        }
        return tree;
    }

    /**
     * 按层遍历目录树
     * @return 返回目录树中的所有节点
     */
    public List<FileTree> hierarchyTraverse() {
        List<FileTree> fileTrees = new ArrayList<>();
        Queue<FileTree> staff = new ArrayDeque<>();
        staff.add(this);
        FileTree tree;
        do {
            // The queue always holds the root on the first pass, so remove() cannot fail then.
            // Order is level by level, but within a level it follows HashSet iteration and is not
            // fixed.
            tree = staff.remove();
            fileTrees.add(tree);
            for (FileTree subTree : tree.subTrees) {
                staff.offer(subTree);
            }
        } while (!staff.isEmpty());
        return fileTrees;
    }

    public List<FileTree> hierarchyTraverse(AbsRemoteServer server) {
        // Same breadth-first walk, but each child's folderId is overwritten with its parent's
        // fileId, and its folderPath with the parent's own path, before the child is queued. After
        // the walk, every non-root node's folderId is its parent's fileId.
        List<FileTree> fileTrees = new ArrayList<>();
        Queue<FileTree> staff = new ArrayDeque<>();
        staff.add(this);
        do {
            final FileTree tree = staff.remove();
            // Only folders with a non-empty folderId get a createFolder call. Children receive
            // their folderId before they are dequeued, so each child's call uses its parent's
            // fileId and path.
            if (tree.isFolder && !TextUtils.isEmpty(tree.getFolderId())) {
                final SmartPath smartPath = tree.folderPath;
                server.createFolder(smartPath, tree.value, new CreateFolderCallback() {
                    @Override
                    public void onSuccess(SmartPath path) {}

                    @Override
                    public void onFolderExists(SmartPath path) {}

                    @Override
                    public void onFailed(SmartPath path) {
                        // On failure the parent folder is listed again and only the entry count is
                        // logged; success and an existing folder both do nothing.
                        AbsFile[] files = server.listFiles(smartPath, null);
                        if (files.length > 0) {
                            Log.e(TAG, "onFailed: " + files.length);
                            for (AbsFile f : files) {
                                if (f.getFileName().equals(tree.getValue())) {

                                }
                            }
                        } else {
                            Log.e(TAG, "onFailed: file is null");
                        }
                    }
                });
            }
            fileTrees.add(tree);
            for (FileTree subTree : tree.subTrees) {
                subTree.setFolderId(tree.getFileId());
                subTree.folderPath = tree.folderPath.appendBy(tree.value, tree.getFileId(), false);
                staff.offer(subTree);
            }
        } while (!staff.isEmpty());

        // Logs each node's value and the folderId assigned during the walk.
        for (FileTree temp : fileTrees) {
            Log.e(TAG, "hierarchyTraverse: " + temp.value + "  " + temp.getFolderId());
        }
        return fileTrees;
    }
}
