/*
 * Local server whose default root is replaced, after the parent constructor runs, with the primary
 * external storage directory path.
 */
package cn.fentelin.ufile.model;

import android.content.Context;
import android.os.Environment;

import cn.fentelin.unetworking.transport.model.server.LocalServer;

public class InternalStorageServer extends LocalServer{
    public InternalStorageServer(Context context) {
        super(context);
        defaultRootDir = Environment.getExternalStorageDirectory().getPath();
    }
}
