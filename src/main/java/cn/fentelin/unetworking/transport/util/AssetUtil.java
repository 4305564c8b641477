package cn.fentelin.unetworking.transport.util;

import android.content.Context;

public class AssetUtil {

    /**
     * The asset's text (UTF-8), or null when it can't be read.
     */
    public static String readAsset(Context context, String fileName) {
        return cn.fentelin.ufile.util.AssetUtil.readAsset(context, fileName);
    }
}
