/*
 * Describes one pending upload: the local file, the remote folder it goes to and the name it gets
 * there. Equality and hash use only the file, so a HashSet keeps one entity per local file.
 */
package cn.fentelin.ufile.backup.data;

import cn.fentelin.unetworking.transport.data.SmartPath;

import java.io.File;

public class BackupEntity {
    public File file;
    public SmartPath remoteFolderPath;

    public String newName;

    public BackupEntity(File file, SmartPath remoteFolderPath, String newName) {
        this.file = file;
        this.remoteFolderPath = remoteFolderPath;
        this.newName = newName;
    }

    public BackupEntity() {
    }

    /**
     * Two comparison runs name the same upload by the same local file.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BackupEntity && file.equals(((BackupEntity) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
