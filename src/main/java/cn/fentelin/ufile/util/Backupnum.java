/*
 * Process-wide static counters of local pictures, videos and files, and of how many of each have
 * been backed up.
 */
package cn.fentelin.ufile.util;

public class Backupnum {
    //相册
    public static int LOCAL_PICTURES;
    //视频
    public static int LOCAL_VIDEOS;
    //文件
    public static int LOCAL_FILES;
    //相册已备份数量
    public static volatile int LOCAL_PICTURES_backuped;
    //视频已备份数量
    public static int LOCAL_VIDEOS_backuped;
    //文件已备份数量
    public static int LOCAL_FILES_backuped;

}
