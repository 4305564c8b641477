/*
 * Process-wide local file server that records where storage lives and where downloads, the current
 * browsing folder and caches go. getInstance builds one instance from the application. The
 * constructor probes storage volumes by reflection and, when a second volume exists, marks an SD
 * card and keeps its mount path. Cache paths are derived from the card root when one was found and
 * from internal storage otherwise, so getCacheDir depends on what the constructor detected. The
 * download and showing folders are SmartPath fields that setters reset and getters return through
 * SmartPath.copy().
 */
package cn.fentelin.ufile.model;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyLocalHostServer extends LocalServer {
    private static final String CACHE_DIR_NAME = "UFILE";

    /**
     * Volatile so that the double-checked null test in getInstance sees a fully built instance
     * from other threads.
     */
    private static volatile MyLocalHostServer server;
    protected SmartPath downloadDir = new SmartPath();
    protected SmartPath defaultShowingDirWithoutRoot = new SmartPath();
    protected boolean hasSdcard = false;
    //mount point of memory card
    protected String sdcardPath;
    protected boolean isCurrentPathInternalStorage = true;
    /**
     * Filled during field initialization, before the constructor body runs, so it is already set
     * when checkExtSDCard runs.
     */
    protected String internalStoragePath = getInnerSDCardPath();

    public static MyLocalHostServer getInstance() {
        if(null == server) {
            // Locks on the LocalServer class object. The second null test stops two threads that
            // both passed the first test from each creating an instance.
            synchronized(LocalServer.class) {
                if(null == server) {
                    BaseApplication application = BaseApplication.getThis();
                    server = new MyLocalHostServer(application);

                }
            }
        }

        return server;
    }

    private MyLocalHostServer(Context context){
        super(context);
        Context baseContext = BaseApplication.getThis().getApplicationContext();
        checkExtSDCard(baseContext);
    }

    private String getInnerSDCardPath(){
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Runs the mount command and, for each line mentioning extSdCard, keeps the second
     * space-separated token (the mount point) when it is a directory. Any failure returns whatever
     * was collected so far, possibly an empty list.
     */
    private List<String> getExtSDCardPath() {
        List<String> lResult = new ArrayList<>();
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                if (line.contains("extSdCard")) {
                    String [] arr = line.split(" ");
                    String path = arr[1];
                    File file = new File(path);
                    if (file.isDirectory()) {
                        lResult.add(path);
                    }
                }
            }
            isr.close();
        } catch (Exception e) {
        }
        return lResult;
    }

    private void checkExtSDCard(Context context){
        // The first volume is taken as internal storage and only a second entry is treated as the
        // memory card. A null result from reflection leaves hasSdcard false.
        String [] mPathVolumnes = getSDCard(context);
        if((mPathVolumnes!=null)&&(mPathVolumnes.length>1))
        {
            hasSdcard = true;
            sdcardPath = mPathVolumnes[1];
        }
    }

    /**
     * 通过反射获取所有存储卷路径
     */
    public static String[] getSDCard(Context context)
    {
        // Returns null when the getVolumePaths method is missing or cannot be invoked; the stack
        // trace is printed and the exception is not rethrown.
        StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try
        {
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);//支持访问私有方法
            Object invoke = getVolumePaths.invoke(mStorageManager);
            return (String[])invoke;
        }
        catch (NoSuchMethodException e){
            e.printStackTrace();
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        catch (IllegalAccessException e){
            e.printStackTrace();
        }
        catch (InvocationTargetException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 设置下载文件夹
     */
    public void setDownloadDir(String absolutePathName)
    {
        // Clearing first makes the path hold only the given absolute path, instead of appending it
        // to the previous one.
        downloadDir.clear();
        downloadDir.appendSelf(absolutePathName, absolutePathName, true);
    }

    public SmartPath getDownloadFolders() {
            return downloadDir.copy();
    }

    public SmartPath getDownloadPath() {
        return downloadDir.copy();
    }

    /**
     * 设置本次展示路径
     */
    public void setDefaultShowingDirWithoutRoot(String absolutePathName)
    {
        defaultShowingDirWithoutRoot.clear();
        defaultShowingDirWithoutRoot.appendSelf(absolutePathName, absolutePathName, true);
    }

    public SmartPath getShowingDirFolders() {
        return defaultShowingDirWithoutRoot.copy();
    }

    public SmartPath getShowingDirPath() {
        return defaultShowingDirWithoutRoot.copy();
    }


    public boolean isHasSdcard()
    {
        return hasSdcard;
    }

    public SmartPath getInternalRootDir()
    {
        return new SmartPath(internalStoragePath, internalStoragePath, false);
    }

    /**
     * Null when no card was detected, so callers must check isHasSdcard or the result.
     */
    public SmartPath getSdcardRootDir()
    {
        if(hasSdcard)
        {
            return new SmartPath(sdcardPath, sdcardPath, false);
        }
        return null;
    }

    /**
     * The card root, or the internal storage root when there is no card, is joined with UFILE by
     * SmartPath.appendPath.
     */
    public String getCacheDir()
    {
        if(hasSdcard)
        {
            return getSdcardRootDir().appendPath(CACHE_DIR_NAME);
        }
        else
        {
            return getInternalRootDir().appendPath(CACHE_DIR_NAME);
        }
    }

    /**
     * DiskCache and Downloads sit under the cache root, joined with the platform separator.
     */
    public String getDiskCacheDir()
    {
        return getCacheDir() + File.separator + "DiskCache";
    }

    public String getDownloadCacheDir(){
        return getCacheDir() + File.separator + "Downloads";
    }
}
