/*
 * Turns a protocol handler, mProtocol, into remote-server operations, and rebuilds a server from
 * saved text. loadFromString splits that text into lines of the form key=value, collects them in a
 * map, and picks a builder by the numeric type code it gets from the TYPE value. Most other
 * methods forward to mProtocol, catch IOException, and report the outcome twice: once as a return
 * value and once through an optional callback. The listFiles overloads return an empty array on
 * failure, while the listFiles_compare_null overloads may return null. mProtocol must be set
 * before any call, because nearly every method dereferences it.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.protocol.IProtocol;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Description: operate on remote server
 */

public abstract class AbsRemoteServer extends AbsServer {

    private static final String TAG = "AbsRemoteServer";

    /**
     * Separates the lines of a saved server string; each line holds one key=value pair.
     */
    protected static final String SEPARATOR = "\n";
    /**
     * Key whose value selects the server kind in loadFromString.
     */
    protected static final String SAVE_TYPE = "TYPE";

    public static final int RETRY_TIMES = 3;
    public static final int FAILED_WAIT_TIME = 3000;

    /**
     * Shared handler that every delegated operation goes through; a null value makes those calls
     * throw NullPointerException.
     */
    protected IProtocol mProtocol;

    protected int mType;

    // rebuild a server from its saved "key=value" lines
    public static AbsRemoteServer loadFromString(Context context, String serverStr) {
        String[] infos = serverStr.split(SEPARATOR);

        HashMap<String, String> infoMap = new HashMap<>();
        for (String info : infos) {
            // A line with no '=' or with an empty value is dropped. The value is everything after
            // the first '='. For a repeated key, the last line wins.
            String[] keyValue = info.split("=", 2);
            if (keyValue.length == 2 && !keyValue[1].isEmpty()) {
                infoMap.put(keyValue[0], keyValue[1]);
            }
        }

        // The type code comes only from the TYPE entry; the rest of the map is left for the chosen
        // builder to read.
        String typeStr = infoMap.get(SAVE_TYPE);
        int type = IProtocol.getTypeByTypeString(typeStr);
        // The switch runs only when checkTypeInvalid returns true. Any other case, or a code
        // missing from all three groups, falls through to the null return.
        if (IProtocol.checkTypeInvalid(type)) {
            switch (type) {
                case 1100:
                case 1101:
                case 1102:
                case 1200:
                case 1300:
                case 1400:
                case 1500:
                    // Each builder receives the whole map, not just the type.
                    return new CommonProtocolServer.Builder(context)
                            .build(infoMap);

                case 2100:
                case 2200:
                case 2300:
                case 2400:
                case 3600:
                    return new DriveServer.Builder(context)
                            .build(infoMap);
                // oss server
                case 3100:
                case 3200:
                case 3300:
                case 3400:
                case 3500:
                    return new OSSServer.Builder(context)
                            .build(infoMap);
            }
        }

        // Callers must handle null, since an unknown or rejected type builds nothing.
        return null;
    }

    /**
     * get protocol handler
     * */
    public IProtocol getProtocol() {
        return mProtocol;
    }

    @Override
    public SmartPath getRootDir() {
        return mProtocol.getRootDir();
    }

    @Override
    public boolean replaceFileWithNewName(SmartPath srcSmartPath, String newName){
        // Success means the protocol returned exactly 1; any other code, or an IOException, yields
        // false.
        boolean update = true;
        try {
            int result = mProtocol.replaceFileWithNewName(srcSmartPath, newName);
            if (result != 1) {
                update = false;
            }
        } catch (IOException e) {
            update = false;
        }

        return update;
    }

    @Override
    public boolean replaceFileWithNewNameAtTaskEnd(SmartPath srcSmartPath, String newName) {
        // Same rule as replaceFileWithNewName, but this catch takes any Exception, so runtime
        // failures from the protocol also become false.
        boolean update = true;
        try {
            int result = mProtocol.replaceFileWithNewNameAtTaskEnd(srcSmartPath, newName);
            if (result != 1) {
                update = false;
            }
        } catch (Exception e) {
            update = false;
        }

        return update;
    }

    public abstract String getDisplayAddress();

    public abstract String getDisplayUser();

    public abstract boolean verifyAccount() throws IOException;

    public abstract AccountInfo getAccountInfos();

    /**
     * verify account
     *
     * */
    public int login() throws IOException {
        // An IOException from the protocol becomes the result 0, so that failure shows up as a
        // code rather than escaping to the caller.
        try {
            return mProtocol.login();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public FileExistsResult fileExistsAt(SmartPath destPath, String name, FileExistsCallback callback) {
        Log.i(TAG, "fileExistsAt:fileName "+name);
        Log.i(TAG, "fileExistsAt:LastName "+destPath.getLastName());
        Log.i(TAG, "fileExistsAt:LastId "+destPath.getLastId());
        // errorOccurs starts false and targetFile null; matching uses
        // FileUtil.fileNameEqualsIgnoreEnding and stops at the first hit. On success the callback
        // gets (false, match-or-null); on IOException it gets (true, null).
        FileExistsResult result = new FileExistsResult(false, null);
        AbsFile[] allFiles;
        try {
            allFiles = mProtocol.list(destPath);
            for (AbsFile file : allFiles) {
                Log.i(TAG, "fileExistsAt: "+file.getFileName()+"  "+name);
                if (FileUtil.fileNameEqualsIgnoreEnding(file.getFileName(), name)) {
                    result.targetFile = file;
                    break;
                }
            }
            if (callback != null) {
                callback.onResult(false, result.targetFile);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onResult(true, null);
            }
            result.errorOccurs = true;
        }
        return result;
    }

    /**
     * Mainly used to determine if the file exists at the server end
     */
    public FileExistsResult fullPathExists(SmartPath destPath, FileExistsCallback callback) {
        FileExistsResult result = new FileExistsResult(false, null);
        AbsFile[] allFiles;

        // removeLast is called on the copy from copy(); it returns the last segment's name and id,
        // and the remaining path is the folder that gets listed.
        SmartPath parent = destPath.copy();
        Pair<String, String> pair = parent.removeLast();
        String name = pair.first;
        String id = pair.second;

        try {
            allFiles = mProtocol.list(parent);
            for (AbsFile file : allFiles) {
                // A match needs both the name and the id to be exactly equal, unlike fileExistsAt,
                // which compares names only.
                if (file.getFileName().equals(name) && file.getFileId().equals(id)) {
                    result.targetFile = file;
                    break;
                }
            }
            if (callback != null) {
                callback.onResult(false, result.targetFile);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onResult(true, null);
            }
            result.errorOccurs = true;
        }
        return result;
    }

    @Override
    public String[] listFileNames(SmartPath smartPath, ListStringCallback callback) {
        AbsFile[] files;

        try {
            files = mProtocol.list(smartPath);
            // Names keep the order in which the protocol listed the files.
            String[] result = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = files[i].getFileName();
            }

            if (callback != null) {
                callback.onSuccess(result);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }

        // Failure returns an empty array, so only the callback tells a failed listing apart from
        // an empty folder.
        return new String[0];
    }

    @Override
    public AbsFile[] listFiles(SmartPath parent, ListFileCallback callback) {
        try {
            SmartPath smartPath = parent.copy();
            // Both success and failure reach the callback here, as in the other overloads.
            AbsFile[] result = mProtocol.list(smartPath);
            if (callback != null) {
                callback.onSuccess(result);
            }
            return result;
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return new AbsFile[0];
    }

    @Override
    public AbsFile[] listFiles(SmartPath smartPath, AbsFileFilter filter, ListFileCallback callback) {
        AbsFile[] basicResult;
        AbsFile[] finalFiles;
        try {
            basicResult = mProtocol.list(smartPath);
            // A null listing from the protocol becomes an empty array before filtering.
            finalFiles = basicResult == null ? new AbsFile[0] : AbsFile.filter(basicResult, filter);

            if (callback != null) {
                callback.onSuccess(finalFiles);
            }
            return finalFiles;
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return new AbsFile[0];
    }

    @Override
    public AbsFile[] listFiles(AbsFile parent, ListFileCallback callback) {
        AbsFile[] result;

        try {
            result = mProtocol.list(parent.getFullPath());

            if (callback != null) {
                callback.onSuccess(result);
            }
            return result;
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return new AbsFile[0];
    }

    /**
     * result stays null when the protocol throws. On success the protocol's value, even null, goes
     * to onSuccess and is returned.
     */
    public AbsFile[] listFiles_compare_null(SmartPath smartPath, ListFileCallback callback) {
        AbsFile[] result = null;

        try {
            result = mProtocol.list_compare_null(smartPath);

            if (callback != null) {
                callback.onSuccess(result);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return result;
    }

    public AbsFile[] listFiles_compare_null(AbsFile parent, ListFileCallback callback) {
        AbsFile[] result = null;

        try {
            // Lists by the parent's full path; behaves the same as the SmartPath overload above.
            result = mProtocol.list_compare_null(parent.getFullPath());

            if (callback != null) {
                callback.onSuccess(result);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return result;
    }

    public AbsFile[] listFiles_compare_null(SmartPath smartPath, AbsFileFilter filter, ListFileCallback callback) {
        AbsFile[] basicResult;
        AbsFile[] finalFiles = null;
        try {
            basicResult = mProtocol.list_compare_null(smartPath);
            // When the protocol returns null, neither onSuccess nor onFailed is called and null is
            // returned.
            if(basicResult==null) {
                finalFiles = null;
            }else {
                finalFiles = AbsFile.filter(basicResult, filter);

                if (callback != null) {
                    callback.onSuccess(finalFiles);
                }
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
        }

        return finalFiles;
    }

    @Override
    public Pair<String, String> createFolder(SmartPath destPath, String name, CreateFolderCallback callback) {
        Pair<String, String> result = null;
        try {
            // On success the protocol gives a pair of new folder name and id; an IOException
            // leaves result null.
            result = mProtocol.createFolder(destPath, name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            if (result != null) {
                // The callback receives destPath extended by the returned name and id.
                SmartPath newPath = destPath.appendBy(result.first, result.second, false);
                callback.onSuccess(newPath);
            } else {
                // On failure the requested name stands in for both name and id in the reported
                // path.
                callback.onFailed(destPath.appendBy(name, name, false));
            }
        }

        return result;
    }

    /**
     * search specified document
     * */
    public AbsFile[] search(SmartPath parent, String keyword) {
        return mProtocol.search(parent, keyword);
    }

    @Override
    public AbsFile[] searchFilesAt(SmartPath parent, String keyword, AbsFileFilter fileFilter, BreakPoint breakPoint, SearchCallback callback) {
        // Forwards directly to the protocol's search, passing along the filter, break point and
        // callback.
        return mProtocol.search(parent, keyword, fileFilter, breakPoint, callback);
    }

    @Override
    public int traverseSubFiles(SmartPath staffPath, AbsFileFilter filter, BreakPoint breakPoint, TraverseCallback callback) {
        // onTraverseBegin fires first and onTraverseEnd fires last, even when the loop stops early
        // on the break point.
        if (callback != null) {
            callback.onTraverseBegin();
        }
        // A null break point is replaced by one whose checkShouldBreak always returns false, so
        // the loop runs until the queue is empty.
        if (breakPoint == null) {
            breakPoint = new BreakPoint() {
                @Override
                public boolean checkShouldBreak() {
                    return false;
                }
            };
        }

        int count = 0;

        // Passes a null callback; a failed listing gives an empty array, so count stays 0.
        AbsFile[] files = listFiles(staffPath, null);
        Queue<AbsFile> queue = new ArrayDeque<>();
        for (AbsFile file : files) {
            queue.add(file);
            Log.i("SEARCH", "init queue     " + file.getFullPath().namePath() + "\nqueue length:" + queue.size());
        }
        Log.e(
                TAG,
                "path.namePath().length():" + staffPath.namePath().length()+":"+staffPath.nameString()
        );

        // sub folders are only expanded when traversing from the root
        while (!queue.isEmpty() && !breakPoint.isShouldBreak()) {
            AbsFile file = queue.remove();

            Log.i("SEARCH", "remove queue head  " + file.getFullPath().namePath() + "\nqueue length:" + queue.size());

            // The test depends on staffPath, not on the file, so from the root every nested folder
            // is expanded too. Example: root holds folder A, and A holds b and c. A is removed, b
            // and c are queued, and A is tested, so up to 3 files are tested. From any other path
            // only direct children are tested.
            if (file.isDirectory() && staffPath.namePath().length() == 0) {
                files = listFiles(file, null);
                for (AbsFile file_sub : files) {
                    queue.add(file_sub);
                    Log.i("SEARCH", "add into queue  " + file_sub.getFullPath().namePath() + "\nqueue length:" + queue.size());
                }
            }

            // filter is dereferenced here, so it must be non-null; directories are tested as well,
            // and an accepted directory is counted.
            if (filter.accept(file)) {
                if (callback != null) {
                    callback.onTraversedAbsFile(file);
                }
                count++;
            }
        }

        if (callback != null) {
            callback.onTraverseEnd();
        }
        // Returns how many files the filter accepted, which matches the number of
        // onTraversedAbsFile calls when a callback is given.
        return count;
    }

    /**
     * traverse result
     * */
    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile dir) {
        // A null queue from the protocol means it has no traversal of its own, so the AbsServer
        // version is used instead.
        Queue<AbsFile> fileQueue = mProtocol.traverseSubFiles(dir);
        if (fileQueue == null) {
            return super.traverseSubFiles(dir);
        }

        return fileQueue;
    }

    @Override
    public Object prepareForTransmitting() {
        // Returns whatever object the protocol produces; the stream-opening methods and
        // closeConnection also take a plain Object and hand it to the protocol unchanged.
        return mProtocol.prepareForTransmitting();
    }

    @Override
    public Object prepareForReceiving() {
        return mProtocol.prepareForReceiving();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath smartPath, long start, Object session) {
        // Arguments go to the protocol unchanged, and its reader is returned as is.
        return mProtocol.openFileInputStream(smartPath, start, session);
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath smartPath, long start, boolean append, Object session){
        // Arguments, including the append flag, go to the protocol unchanged.
        return mProtocol.openFileOutputStream(smartPath, start, append, session);
    }

    @Override
    public void closeConnection(Object obj) {
        // Passes the given object to the protocol to close.
        mProtocol.closeConnection(obj);
    }

    public int initVideoMessage(Map<String, String> map, AbsFile dstFile){
        // Forwards the map and target file, and returns the protocol's result code.
        return mProtocol.initVideoMessage(map, dstFile);
    }
}
