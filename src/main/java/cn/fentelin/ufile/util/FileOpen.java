/*
 * Opens a local file in an outside app chosen per extension. A stored app for that extension is
 * tried first. If nothing is stored or that launch throws, a chooser dialog lists the apps that
 * can view the file's MIME type. Both paths end in open, which sends an explicit view intent
 * carrying a content URI for the file.
 */
package cn.fentelin.ufile.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import cn.fentelin.ufile.dialog.DialogOpenFile;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;

/**
 * Opens a local file in another app: the app remembered for its extension, else the one picked in
 * the "open with" chooser.
 */
public class FileOpen {
    /** What the chooser is for: 0 open, 1 share. */
    public static int type = 0;

    private final Context context;

    public FileOpen(Context context) {
        this.context = context;
    }

    public void previewFile_Local(AbsFile absFile) {
        final File file = new File(absFile.getFullPath().namePath());
        final String mime = FileUtil.getMIMEString(absFile);
        String extension = FileUtil.getFileExtensionChar(absFile);
        // The extension keeps its dot and is lower case, so the stored-app key looks like ".pdf".
        String[] always = FileUtil.hasAlways(extension, context);
        if (always != null) {
            try {
                open(file, mime, always[0], always[1]);
                return;
            } catch (ActivityNotFoundException e) {
                // The remembered app is no longer installed; let the user pick another.
            }
        }
        // Reached when nothing is stored for the extension or the stored launch threw.
        new DialogOpenFile.Builder(context)
                .setList(FileUtil.getOpenApps(absFile.getFileName(), context))
                .setExtension(extension)
                .setCallback(new DialogOpenFile.SelectOpenFileCallback() {
                    @Override
                    public void start(String packageName, String className) {
                        open(file, mime, packageName, className);
                    }

                    @Override
                    public void finash() {
                    }
                })
                .show();
    }

    private void open(File file, String mime, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(packageName, className));
        // FileProvider throws IllegalArgumentException when the file is not under the provider's
        // configured paths, so no app starts in that case.
        intent.setDataAndType(FileProvider.getUriForFile(context, "cn.fentelin.ufile.provider", file), mime);
        // NEW_TASK lets a non-Activity context start the activity, and the grant flags let the
        // target read and write the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
