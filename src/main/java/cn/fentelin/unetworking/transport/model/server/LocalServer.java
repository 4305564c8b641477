/*
 * Implements the storage interface on the device's own file system with java.io.File, rooted at
 * the external storage directory. Listing methods pass their result to an optional callback before
 * returning it, and the AbsFile variants turn File arrays into AbsFile objects through
 * LocalFileAdapter. Search is built on the breadth-first traverseSubFiles and collects each
 * visited match into an array. Byte access uses a LocalBytesReader over a RandomAccessFile
 * positioned at an offset, and a LocalBytesWriter over a FileOutputStream that either appends or
 * truncates. All work runs on the calling thread, and every callback fires before its method
 * returns.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.LocalBytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.LocalBytesWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class LocalServer extends AbsServer
{
    /**
     * Returned by both getServerIdentifier and saveToString, so the string form of a local server
     * is just this tag.
     */
    public static final String SERVER_STR="LOCAL_SERVER";

    public static String defaultRootDir=null;
    static
    {
        // Resolved once when the class loads, and every later getRootDir call reuses this path.
        defaultRootDir= Environment.getExternalStorageDirectory().getPath();
    }

    public LocalServer(Context context)
    {
        // Stored in the appContext field inherited from AbsServer.
        this.appContext=context;
    }

    @Override
    public SmartPath getRootDir()
    {
        // A new single-segment SmartPath is built on each call, so changing the returned value
        // does not affect later calls.
        SmartPath root=new SmartPath();
        root.appendSelf(defaultRootDir,defaultRootDir,false);
        return root;
    }

    @Override
    public String[] listFileNames(SmartPath parent_dir, ListStringCallback callback) {
        File file=new File(parent_dir.namePath());
        // File.list returns null when the path is not a readable directory, and that null goes to
        // the callback and is returned unchanged.
        String[] names = file.list();
        if(callback!=null)
        {
            callback.onSuccess(names);
        }
        return names;
    }

    @Override
    public AbsFile[] listFiles(SmartPath parent_dir, ListFileCallback callback) {
        File file=new File(parent_dir.namePath()+"/");
        Log.e("TAG","查找本地："+parent_dir.nameString());
        File[] localfiles = file.listFiles();
        AbsFile[] files = LocalFileAdapter.convert(localfiles, this);
        if(callback!=null)
        {
            callback.onSuccess(files);
        }
        return files;
    }

    @Override
    public AbsFile[] listFiles(SmartPath parent_dir, AbsFileFilter filter, ListFileCallback callback) {
        File file=new File(parent_dir.namePath()+"/");
        File[] localfiles = file.listFiles();
        AbsFile[] absFiles = LocalFileAdapter.convert(localfiles, this);
        // Filtering happens after conversion, so the filter sees AbsFile objects, and the callback
        // receives only the entries it accepted.
        AbsFile[] filterfiles=AbsFile.filter(absFiles, filter);
        if (callback!=null) {
            callback.onSuccess(filterfiles);
        }
        return filterfiles;
    }

    @Override
    public AbsFile[] listFiles(AbsFile parent, ListFileCallback callback) {
        // Lists the same way as the SmartPath variants but takes the location from the entry's
        // full path. traverseSubFiles uses this to expand directories.
        File file=new File(parent.getFullPath().namePath());
        File[] files = file.listFiles();
        AbsFile[] absFiles=LocalFileAdapter.convert(files,this);
        if(callback!=null)
        {
            callback.onSuccess(absFiles);
        }
        return absFiles;
    }

    @Override
    public boolean replaceFileWithNewName(SmartPath unsafe_file, String safename) {
        File file=new File(unsafe_file.namePath());
        // removeLast and appendSelf act on the copy, not on unsafe_file, so only the last segment
        // changes: a path dir/old with safename new becomes dir/new in the same folder.
        SmartPath copy = unsafe_file.copy();
        copy.removeLast();
        copy.appendSelf(safename, safename, false);
        File safeFile=new File(copy.namePath());
        // renameTo reports failure by returning false, not by throwing, and that result is passed
        // straight back.
        return file.renameTo(safeFile);
    }

    @Override
    public boolean replaceFileWithNewNameAtTaskEnd(SmartPath unsafe_file, String safename) {
        // The rename happens at once, exactly as in replaceFileWithNewName, and nothing here waits
        // for a task to finish.
        File file=new File(unsafe_file.namePath());
        SmartPath copy = unsafe_file.copy();
        copy.removeLast();
        copy.appendSelf(safename, safename, false);
        File safeFile=new File(copy.namePath());
        return file.renameTo(safeFile);
    }

    @Override
    public Pair<String, String> createFolder(SmartPath parent, String theFolderName, CreateFolderCallback callback) {
        String filePath = parent.appendPath(theFolderName);
        File file=new File(filePath);
        // Any existing entry at that path, folder or not, counts as already present and is
        // reported through onFolderExists.
        if(file.exists())
        {
            if (callback!=null) {
                callback.onFolderExists(parent.copy().appendSelf(file.getName(), file.getName(), false));
            }
            // The returned pair is the same whether the folder already existed or was just made,
            // so only the callback tells the two cases apart.
            return new Pair<>(theFolderName,theFolderName);
        }
        // mkdir creates one level only. If the parent folder is missing or the path cannot be
        // written, it returns false and the failure branch below runs.
        boolean mkdir = file.mkdir();
        if(mkdir)
        {
            if (callback!=null) {
                callback.onSuccess(parent.copy().appendSelf(theFolderName, theFolderName, false));
            }
            return new Pair<>(theFolderName,theFolderName);
        }
        if (callback!=null) {
            callback.onFailed(parent);
        }
        // Without a callback, null is the only sign of failure.
        return null;
    }

    public String getDefaultRootDir()
    {
        return defaultRootDir;
    }

    @Override
    public String getServerIdentifier() {
        return SERVER_STR;
    }

    @Override
    public AbsFile[] searchFilesAt(SmartPath parent, String unsafename, AbsFileFilter filter, BreakPoint breakPoint, final SearchCallback callback) {
        // Matches are gathered through the traversal callback in visiting order and are also
        // forwarded one by one to the search callback as they are found.
        final List<AbsFile> result=new ArrayList<>();
        traverseSubFiles(parent, filter, breakPoint, new TraverseCallback() {
            @Override
            public void onTraverseBegin() {
                if(callback!=null)callback.onSearchBegin();
            }

            @Override
            public void onTraversedAbsFile(AbsFile absfile) {
                result.add(absfile);
                if(callback!=null)callback.onFindAbsFile(absfile);
            }

            @Override
            public void onTraverseEnd() {
                if(callback!=null)callback.onSearchEnd();
            }
        });
        int size = result.size();
        AbsFile[] afs=new AbsFile[size];
        // The array is sized to the number of matches, so a search that finds nothing gives an
        // empty array, never null.
        for(int index=0;index<size;index++) afs[index]=result.get(index);
        return afs;
    }

    /**
     * 判断parentAbsFile下名为fileName的文件是否存在
     */
    @Override
    public FileExistsResult fileExistsAt(SmartPath parentAbsFile, String fileName, FileExistsCallback callback) {
        // errorOccurs stays false on both branches, and presence is shown only by whether
        // targetFile is set or null.
        FileExistsResult result=new FileExistsResult(false,null);
        String fullPath = parentAbsFile.appendPath(fileName);
        File file = new File(fullPath);
        if(file.exists())
        {
            result.targetFile=new LocalFileAdapter(this,file);
            result.errorOccurs=false;
        }else
        {
            result.targetFile=null;
            result.errorOccurs=false;
        }
        // The callback receives the same two values that the returned result holds.
        if(callback!=null)callback.onResult(result.errorOccurs, result.targetFile);
        return result;
    }

    @Override
    public boolean fileExists(SmartPath absfile) {
        String namePath = absfile.namePath();
        File file=new File(namePath);
        return file.exists();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath absFilePath, long offset, Object miscObj) {
        LocalBytesReader reader=new LocalBytesReader();
        String path = absFilePath.namePath();
        try {
            // Opened read-only and moved to offset so that reading resumes mid-file. Seeking past
            // the end is allowed, and later reads then reach end of file.
            RandomAccessFile raf=new RandomAccessFile(path, "r");
            raf.seek(offset);
            reader.raf=raf;
        } catch (IOException e) {
            // On failure the error is only printed, and the reader is still returned with raf left
            // unassigned.
            e.printStackTrace();
        }
        return reader;
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath absFilePath, long offset, boolean allowAppend, Object obj) {
        LocalBytesWriter writer=new LocalBytesWriter();
        String nameString = absFilePath.namePath();
        File file = new File(nameString);
        try {
            FileOutputStream fos;
            // Resuming happens only when the file exists and appending is allowed. For example, an
            // existing 1024-byte file opens in append mode with skippedBytes set to 1024, so
            // writing continues at byte 1024.
            if (file.exists()) {
                if (allowAppend) {
                    fos = new FileOutputStream(nameString, true);
                    writer.skippedBytes = file.length();
                } else {
                    // In every other case the stream truncates or creates the file and
                    // skippedBytes is 0, so the whole content is written again.
                    fos = new FileOutputStream(nameString, false);
                    writer.skippedBytes = 0L;
                }
            } else {
                fos = new FileOutputStream(nameString, false);
                writer.skippedBytes = 0L;
            }
            writer.outputStream=fos;
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike openFileInputStream, a failure here returns null rather than a partly set-up
            // writer.
            return null;
        }
        return writer;
    }

    @Override
    public void closeConnection(Object object) {

    }

    @Override
    public String saveToString() {
        return SERVER_STR;
    }

    @Override
    public int traverseSubFiles(SmartPath parent, AbsFileFilter filter, BreakPoint breakPoint, TraverseCallback callback) {
        // onTraverseBegin fires before the first listing.
        if (callback!=null) {
            callback.onTraverseBegin();
        }

        if(breakPoint==null)
        {
            // A missing breakpoint is replaced with one that never asks to stop, so the walk runs
            // to completion.
            breakPoint=new BreakPoint() {
                @Override
                public boolean checkShouldBreak() {
                    return false;
                }
            };
        }

        // The direct children seed a FIFO queue, which gives breadth-first order.
        AbsFile[] query = this.listFiles(parent, null);
        Queue<AbsFile> queue=new ArrayDeque<>();
        for(AbsFile absfile:query)
        {
            queue.add(absfile);
            Log.i("SEARCH","init queue     "+absfile.getFullPath().namePath()+"\nqueue length:"+queue.size());
        }
        int size=0;
        // The stop request is checked before each removal, so the entry in progress is finished,
        // and onTraverseEnd still fires after an early stop.
        while(!queue.isEmpty()&&!breakPoint.isShouldBreak())
        {
            AbsFile head=queue.remove();
            Log.i("SEARCH","remove queue head  "+head.getFullPath().namePath()+"\nqueue length:"+queue.size());
            // When expansion is on, every directory met at any depth is expanded, so the whole
            // tree is walked; otherwise only the direct children are visited. For example, with a
            // depth-1 parent holding folder A (which contains f1) and file f2, the queue starts as
            // [A,f2]. Popping A adds f1, giving [f2,f1], and then f2 and f1 are popped in turn.
            if(head.isDirectory()&&parent.getDepth()==1)//子目录只在从存储根目录（单段路径）开始遍历时展开
            {
                AbsFile[] subqueries=this.listFiles(head, null);
                for(AbsFile subque:subqueries)
                {
                    queue.add(subque);
                    Log.i("SEARCH","add into queue  "+subque.getFullPath().namePath()+"\nqueue length:"+queue.size());
                }
            }
            // The filter is applied to every dequeued entry, folders included, and is called with
            // no null check, so a filter must be supplied.
            if(filter.accept(head))
            {
                if (callback!=null) {
                    callback.onTraversedAbsFile(head);
                }
                size++;
            }
        }

        if (callback!=null) {
            callback.onTraverseEnd();
        }

        // Returns how many entries the filter accepted, which equals the number of
        // onTraversedAbsFile calls.
        return size;
    }


}
