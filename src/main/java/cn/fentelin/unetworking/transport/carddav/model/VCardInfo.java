/*
 * Mutable description of one server card, filled from a listing and matched against local contacts
 * during sync.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * 服务器上的一张名片：CardDAV时为href与ETag，文件服务器时为文件名、文件id、修改时间与长度
 */
public class VCardInfo {
    /**
     * Href exactly as the server wrote it in the multistatus; CardDavService uses it as the map
     * key and resolves it against the host for GET and DELETE.
     */
    private String href;
    /**
     * Compared with LocalContactInfo's sync2 by CardDavService.equals; a null ETag never matches,
     * so the card counts as changed.
     */
    private String eTag;
    private String fileId;
    private long modifyTime;
    private long fileLength;
    private boolean used;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
