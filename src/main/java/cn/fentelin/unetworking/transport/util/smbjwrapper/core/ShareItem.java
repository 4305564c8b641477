package cn.fentelin.unetworking.transport.util.smbjwrapper.core;

import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.share.DiskShare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * An SMB node with a UNC path. This base class is the host, whose file list is its disk shares
 * (smbj cannot enumerate shares, so jcifs lists them over SMB1).
 */
public class ShareItem {
    protected String host;
    protected AuthenticationContext ac;
    protected String name;
    protected boolean directory = true;
    protected FileTime changeTime;
    public List<ShareFile> fileList = new ArrayList<>();

    ShareItem(String host, AuthenticationContext ac) {
        this.host = host;
        this.ac = ac;
        this.name = host;
    }

    /**
     * \\host\share\path
     */
    public String getSmbPath() {
        return "\\\\" + host;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public FileTime getChangeTime() {
        return changeTime;
    }

    public List<ShareItem> getFileList() throws IOException {
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(ac.getDomain(), ac.getUsername(), new String(ac.getPassword()));
        List<ShareItem> items = new ArrayList<>();
        for (SmbFile share : new SmbFile("smb://" + host + "/", auth).listFiles()) {
            if (share.getType() == SmbFile.TYPE_SHARE) {
                items.add(new ShareDisk(host, share.getName().replace("/", ""), ac));
            }
        }
        return items;
    }

    /**
     * Adds every entry below item to fileList, the contents of a folder before the folder itself,
     * and returns fileList.
     */
    public List<ShareFile> getAllFile(ShareItem item) throws IOException {
        for (ShareItem child : item.getFileList()) {
            if (child.isDirectory()) {
                getAllFile(child);
            }
            fileList.add((ShareFile) child);
        }
        return fileList;
    }

    protected List<ShareItem> list(DiskShare share, String dir) {
        List<ShareItem> items = new ArrayList<>();
        for (FileIdBothDirectoryInformation info : share.list(dir)) {
            if (!".".equals(info.getFileName()) && !"..".equals(info.getFileName())) {
                items.add(new ShareFile(host, ac, share, dir.isEmpty() ? info.getFileName() : dir + "\\" + info.getFileName(), info));
            }
        }
        return items;
    }
}
