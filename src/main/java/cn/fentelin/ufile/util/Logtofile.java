/*
 * Appends tagged log lines to text files in a log folder. init may replace the fixed default
 * folder with a Logs folder inside the app's external downloads directory. Each level method (v,
 * d, i, w, e) passes its level letter to writeToFile, which builds the file name and stamps each
 * line with the current time.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logtofile {
    private static String TAG = "LogToFile";

    private static final char VERBOSE = 'v';
    private static final char DEBUG = 'd';
    private static final char INFO = 'i';
    private static final char WARN = 'w';
    private static final char ERROR = 'e';


    /**
     * Default folder, used until init finds an app-specific external directory.
     */
    private static String logPath = "/storage/emulated/0/Android/data/cn.fentelin.ufile/files/Logs";

    /**
     * A single formatter is shared by all writes. SimpleDateFormat is not thread-safe, and because
     * writeToFile is synchronized, its use here is serialized.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
            Locale.US);
    private static java.util.Date date = new java.util.Date();


    /**
     * 初始化日志路径
     */
    public static void init(Context context) {
        // 通过Context对象获取保存日志的路径
        String path = getFilePath(context);
        // When external storage is unavailable, the previous logPath stays in use.
        if (path != null) {
            logPath = path + "/Logs";
        }
    }

    // 通过Context对象获取保存日志的路径
    private static String getFilePath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; null is returned
        // then.
        File dir = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : dir.getPath();
    }


    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);
    }


    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);
    }


    /**
     * The file name carries the time down to the second, so writes in different seconds go to
     * different files while lines within the same second append to one file. Each line holds the
     * time, level letter, tag and message, separated by spaces.
     */
    private static synchronized void writeToFile(char type, String tag, String msg) {
        String fileNmae = logPath + "/log_" + dateFormat.format(new Date()) + ".txt";
        String log = dateFormat.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";
        if (null == logPath) {
            Log.e(TAG, "logPath == null \uff0c\u672a\u521d\u59cb\u5316LogToFile");
            return;
        }
        File dir = new File(logPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try {
            // The true flag opens the file in append mode, so existing lines are kept.
            fos = new FileOutputStream(fileNmae, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Closing the BufferedWriter flushes it and closes the wrapped stream; without this
            // close the buffered line would not reach the file.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
