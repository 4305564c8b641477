package cn.fentelin.unetworking.transport.model.reader;

import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

/**
 * Description: file input stream for samba
 */

public class SambaBytesReader extends StreamReader{

    /**
     * Samba share entry that this reader streams from; public, and null until assigned.
     */
    public ShareItem shareItem;
}
