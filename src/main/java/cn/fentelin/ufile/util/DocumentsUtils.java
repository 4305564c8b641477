package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Document-tree access for a storage root the app can't write through java.io (a memory card).
 * The granted tree URI is kept per root path.
 */
public class DocumentsUtils {
    private static final String SP_NAME = "DOCUMENT_TREES";

    /** True when the root is not writable and no tree URI has been granted for it yet. */
    public static boolean checkWritableRootPath(Context context, String rootPath) {
        return !new File(rootPath).canWrite()
                && context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(rootPath, null) == null;
    }

    public static void saveTreeUri(Context context, String rootPath, Uri uri) {
        context.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(rootPath, uri.toString()).apply();
    }
}
