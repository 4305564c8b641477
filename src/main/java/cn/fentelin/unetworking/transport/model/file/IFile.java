/*
 * Describes a file on any backend: name and path queries, operations that return an int, and type
 * and permission flags.
 */
package cn.fentelin.unetworking.transport.model.file;

import cn.fentelin.unetworking.transport.data.SmartPath;

public interface IFile {
    String getFileName();

    String getFileId();

    SmartPath getFolder();

    SmartPath getFullPath();

    long getFileSize();

    long getFileTime();

    /**
     * The implementations shown derive this from the full paths of both files.
     */
    String getRelativePath(IFile root);

    /**
     * 重命名
     * @param newName
     */
    int renameTo(String newName);

    /**
     * 删除文件
     */
    int delete();

    /**
     * 移动文件
     * @param dst
     */
    int moveTo(SmartPath dst);

    /**
     * 复制文件
     * @param dst
     */
    int copyTo(SmartPath dst);

    /**
     * The implementations shown count only a protocol result of 1 as existing.
     */
    boolean exists();

    boolean isFile();

    boolean isDirectory();

    boolean isReadable();

    boolean isWritable();

    boolean isLink();

    boolean isExecutable();

    Object getOriginFile();
}
