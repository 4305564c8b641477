package cn.fentelin.ufile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the protocol of the login form: index 0 FTP, 1 SFTP, 2 SMB, 3 WebDAV, 4 NFS.
 */
public class DropSelectorProtocol extends TextView {

    private static final String[] PROTOCOLS = {"FTP", "SFTP", "SMB", "WebDAV", "NFS"};

    public DropSelectorProtocol(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedIndex(int index) {
        setText(PROTOCOLS[index]);
    }
}
