package cn.fentelin.unetworking.transport.data;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * Result of looking a name up in a folder: errorOccurs when the folder could not be read,
 * targetFile the match or null.
 */
public class FileExistsResult {
    public boolean errorOccurs;
    public AbsFile targetFile;

    public FileExistsResult(boolean errorOccurs, AbsFile targetFile) {
        this.errorOccurs = errorOccurs;
        this.targetFile = targetFile;
    }
}
