/*
 * Presents a vCard entry, held as VCardInfo in a known folder, as an AbsFile so it can be listed
 * and transferred like other files. Every getter reads the two final fields set in the
 * constructor, and the entry always reports itself as a readable, writable regular file.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 文件服务器上备份文件夹中的一个名片文件（.vcf），由文件夹路径与VCardInfo（文件名、文件id、时间、长度）构成
 */
public class VCardFile extends AbsFile {
    private final SmartPath folder;
    private final VCardInfo info;

    public VCardFile(SmartPath folder, VCardInfo info) {
        this.folder = folder;
        this.info = info;
    }

    @Override
    public String getFileName() {
        return info.getHref();
    }

    @Override
    public String getFileId() {
        return info.getFileId();
    }

    @Override
    public SmartPath getFolder() {
        return folder;
    }

    @Override
    public SmartPath getFullPath() {
        // The href is added whole (parse=false) with the file id as its id, so a slash inside it
        // stays in one segment. An empty or null href adds nothing, and the full path then equals
        // the folder.
        return folder.appendBy(info.getHref(), info.getFileId(), false);
    }

    @Override
    public long getFileSize() {
        return info.getFileLength();
    }

    @Override
    public long getFileTime() {
        return info.getModifyTime();
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public Object getOriginFile() {
        return null;
    }
}
