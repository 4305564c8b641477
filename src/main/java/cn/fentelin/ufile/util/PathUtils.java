/*
 * Builds a path for a file name inside ufile/apk under external storage, emptying that folder
 * first; it returns null when the folder is unavailable.
 */
package cn.fentelin.ufile.util;

import android.os.Environment;

import java.io.File;

public class PathUtils {

    private static final String DIR_APK = "ufile/apk";
    private static File apkDir;

    public static String getApkPath(String name){

        // apkDir is static, so if storage is later unmounted, a folder from an earlier call is
        // still used if it exists.
        if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            apkDir = new File(Environment.getExternalStorageDirectory(),DIR_APK);
            if(!apkDir.exists()){
                apkDir.mkdirs();
            }
        }
        if(apkDir!=null&&apkDir.exists()) {
            // Every call deletes the files already in the folder; File.delete fails on non-empty
            // subfolders, so those remain.
            File[] files = apkDir.listFiles();

            if (files != null){
                for(int i=0;i<files.length;i++){
                    files[i].delete();
                }
            }

            File file = new File(apkDir,name);
            return file.getPath();
        }
        return null;
    }

}
