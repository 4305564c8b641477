package cn.fentelin.unetworking.transport.model.reader;

import com.brivivel.android.lib.common.OwnCloudClient;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Reads the body of a WebDAV GET. inputStream stays null when the GET failed; closing releases
 * the method's connection either way.
 */
public class WebdavBytesReader extends StreamReader {
    public OwnCloudClient client;
    public GetMethod mGet;

    @Override
    public void closeFileConnection() {
        super.closeFileConnection();
        if (mGet != null) {
            mGet.releaseConnection();
        }
    }
}
