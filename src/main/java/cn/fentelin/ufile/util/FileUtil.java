/*
 * Sorts file names by extension into numeric codes and maps those codes to list icons and MIME
 * types. It also formats sizes and speeds, checks folder names, and walks folders to total or
 * delete them. It reads and writes the open-with app stored per extension in shared preferences.
 * Every lookup goes through getFileExtensionChar, so case and multi-dot names behave the same
 * everywhere: "Clip.MP4" and "a.b.mp4" both give 13.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File name rules. Extension codes: 10 other, 11 image, 12 audio, 13 video, 14 document (0 for a
 * folder).
 */
public class FileUtil {
    /**
     * The four lists hold lower-case extensions without a dot, matching what getFileExtension
     * compares after stripping the dot; an extension in none of them counts as 10.
     */
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "wav", "flac", "aac", "ogg", "m4a", "wma", "amr", "ape", "mid");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v", "ts", "webm");
    private static final List<String> DOCUMENTS = Arrays.asList("txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "wps", "rtf");

    /** Remembered "always open with" apps: extension -> "pkg\ncls\nlabel". */
    private static final String SP_ALWAYS = "OPEN_ALWAYS";

    /** Lower-case extension with its dot (".jpg"), or "" when the name has none. */
    public static String getFileExtensionChar(String fileName) {
        // The last dot wins, so "a.tar.gz" gives ".gz", and a name starting with its only dot
        // gives the whole name.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.ROOT);
    }

    public static String getFileExtensionChar(AbsFile file) {
        return getFileExtensionChar(file.getFileName());
    }

    public static int getFileExtension(String fileName) {
        // Removes only the leading dot, so ".jpg" becomes "jpg"; a name without an extension
        // yields "" and falls through to 10.
        String ext = getFileExtensionChar(fileName).replaceFirst("^\\.", "");
        if (IMAGES.contains(ext)) return 11;
        if (AUDIOS.contains(ext)) return 12;
        if (VIDEOS.contains(ext)) return 13;
        if (DOCUMENTS.contains(ext)) return 14;
        return 10;
    }

    public static int getFileExtension(AbsFile file) {
        // Folders get 0 whatever their name, so a directory called "photos.jpg" is not an image.
        return file.isDirectory() ? 0 : getFileExtension(file.getFileName());
    }

    public static boolean checkImageName(String fileName) {
        return getFileExtension(fileName) == 11;
    }

    public static boolean checkAudioName(String fileName) {
        return getFileExtension(fileName) == 12;
    }

    public static boolean checkVideoName(String fileName) {
        return getFileExtension(fileName) == 13;
    }

    public static boolean checkDocumentName(String fileName) {
        return getFileExtension(fileName) == 14;
    }

    /** The MIME type for the file's extension, the any-type wildcard when it is unknown. */
    public static String getMIMEString(AbsFile file) {
        return getMIMEString(file.getFileName());
    }

    private static String getMIMEString(String fileName) {
        // MimeTypeMap takes the bare extension; an unknown or empty extension gives null, which
        // becomes the wildcard.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionChar(fileName).replaceFirst("^\\.", ""));
        return mime == null ? "*/*" : mime;
    }

    public static int getResIdForExtension(String fileName, boolean isDir) {
        if (isDir) return R.drawable.list_file_folder;
        switch (getFileExtension(fileName)) {
            case 11: return R.drawable.list_file_photo;
            case 12: return R.drawable.list_file_music;
            case 13: return R.drawable.list_file_video;
            case 14: return R.drawable.list_file_document;
            default: return R.drawable.list_file_file;
        }
    }

    public static int getResIdForExtension(AbsFile file) {
        return getResIdForExtension(file.getFileName(), file.isDirectory());
    }

    public static String getSizeFormat(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int i = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 1536 gives 1.50 KB, and
        // 2048 TB stays 2048.00 TB.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        // Plain bytes print as the exact integer without decimals, e.g. 512 B.
        return i == 0 ? size + " B" : String.format(Locale.ROOT, "%.2f %s", value, units[i]);
    }

    /** speed is in bytes per millisecond. */
    public static String getSpeedFormat(long speed) {
        // Multiplied by 1000 to turn per millisecond into per second: 2 bytes/ms gives 1.95 KB/s.
        return getSizeFormat(speed * 1000) + "/s";
    }

    /** A name is legal when it holds none of \ / : * ? " < > |. */
    public static boolean isFolderLegal(CharSequence name) {
        // (?s) lets . match line breaks, so a forbidden character after a newline is still caught.
        return !name.toString().matches("(?s).*[\\\\/:*?\"<>|].*");
    }

    public static long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a plain file or an unreadable folder, and then the entry's own
        // length is used.
        if (files == null) return folder.length();
        long size = 0;
        // Recurses into subfolders and sums only the lengths of files.
        for (File f : files) size += f.isDirectory() ? getFolderSize(f) : f.length();
        return size;
    }

    /** Deletes everything inside the folder, and the folder itself when deleteThisPath is set. */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null) {
            // Children are always removed with deleteThisPath true, so only the top folder's own
            // deletion is optional; delete results are not checked.
            for (File f : files) deleteFolderFile(f.getAbsolutePath(), true);
        }
        // File.delete fails on a non-empty folder, so this runs after the children are gone.
        if (deleteThisPath) folder.delete();
    }

    public static String getFileNameFromPath(String path) {
        // With no slash lastIndexOf is -1 and the whole string is returned; a trailing slash
        // yields "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFolderName(String path) {
        // Drops one trailing slash first, so "/a/b/" gives "b".
        return getFileNameFromPath(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    /** Equal names, ignoring a trailing "/" on either. */
    public static boolean fileNameEqualsIgnoreEnding(String a, String b) {
        return cn.fentelin.unetworking.transport.util.FileUtil.fileNameEqualsIgnoreEnding(a, b);
    }

    /** Apps that can view a file of this name's type. */
    public static List<ResolveInfo> getOpenApps(String fileName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI only has to match intent filters by scheme and type; the package manager does
        // not open it.
        intent.setDataAndType(Uri.parse("content://cn.fentelin.ufile.provider/" + fileName), getMIMEString(fileName));
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit view intent could start.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** {package, class, label} of the app remembered for this extension, or null. */
    public static String[] hasAlways(String extension, Context context) {
        String app = context.getSharedPreferences(SP_ALWAYS, Context.MODE_PRIVATE).getString(extension, null);
        // Limit -1 keeps trailing empty fields, so an empty label still yields three elements.
        return app == null ? null : app.split("\n", -1);
    }

    /** Remembers the app that always opens files with this extension. */
    public static void setAlways(String extension, String pkg, String cls, String label, Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_ALWAYS, Context.MODE_PRIVATE);
        // Fields are joined by newlines in the order hasAlways splits them back; apply writes
        // asynchronously.
        sp.edit().putString(extension, pkg + "\n" + cls + "\n" + label).apply();
    }

    /** 1 when the package is WPS Office (opened through WpsUtil), 0 otherwise. */
    public static int selectApp(String pkg) {
        // Only the package prefix is checked; a null package gives 0.
        return pkg != null && pkg.startsWith("cn.wps.moffice") ? 1 : 0;
    }
}
