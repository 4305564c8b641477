/*
 * Extends LocalServer so that its root directory comes from the Context given at construction
 * rather than from a fixed path.
 */
package cn.fentelin.ufile.model;

import android.content.Context;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

/**
 * Local server rooted at the application's private files directory.
 */
public class AppFolderServer extends LocalServer{
    
    private String root;
    
    public AppFolderServer(Context c){
        super(c);
        // The path is resolved only once, so every getRootDir call reports the directory captured
        // here.
        root = c.getFilesDir().getAbsolutePath();
    }
    
    @Override
    public SmartPath getRootDir() {
        return new SmartPath(root, root, true);
    }

}
