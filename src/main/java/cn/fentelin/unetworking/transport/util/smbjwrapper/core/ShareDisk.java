package cn.fentelin.unetworking.transport.util.smbjwrapper.core;

import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.IOException;
import java.util.List;

/**
 * A disk share of a host; its file list is the share's top folder.
 */
public class ShareDisk extends ShareItem {

    ShareDisk(String host, String shareName, AuthenticationContext ac) {
        super(host, ac);
        this.name = shareName;
    }

    @Override
    public String getSmbPath() {
        return super.getSmbPath() + "\\" + name;
    }

    @Override
    public List<ShareItem> getFileList() throws IOException {
        return list(ShareClient.getDiskShare(host, name, ac), "");
    }
}
