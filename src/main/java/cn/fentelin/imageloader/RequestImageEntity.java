package cn.fentelin.imageloader;

import android.widget.ImageView;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

/** One thumbnail request: which image, into which view, at about what size. */
public class RequestImageEntity {
    public AbsServer server;
    public SmartPath path;
    public ImageView imageView;
    public int reqWidth;
    public int reqHeight;
    public int loadingResId;
    public String fileName;
    public long fileTime;

    /** Names the image by server and path only; it is also the image's disk cache key. */
    public String getIdentifier() {
        return server.getServerIdentifier() + "&" + path.namePath() + "&" + path.idPath();
    }
}
