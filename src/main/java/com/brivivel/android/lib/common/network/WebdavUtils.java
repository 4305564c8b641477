package com.brivivel.android.lib.common.network;

import android.net.Uri;

public class WebdavUtils {

    /** Percent-encodes each segment of a path, keeping the "/" between them. */
    public static String encodePath(String path) {
        return Uri.encode(path, "/");
    }
}
