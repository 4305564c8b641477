/*
 * Declares the operations a file storage backend offers to the transport layer: listing a folder's
 * names or file metadata, renaming, creating folders, existence checks, filtered traversal and
 * search, opening byte readers and writers at an offset, and running a transfer task. Most listing
 * and query methods both return their result and accept a callback that receives the same outcome.
 * Traversal and search take a BreakPoint so that a long walk can be stopped partway. Opening
 * streams, closeConnection and the two prepare methods pass around an untyped object, and each
 * implementation decides what it means.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.Queue;

/**
 * Locations are given as SmartPath values, and listed entries come back as AbsFile objects, so the
 * same calls work whatever storage sits behind an implementation.
 */
public interface IServer
{
    //服务器根目录
    SmartPath getRootDir();
    //获取该服务器的标识
    String getServerIdentifier();
    //列出某文件位置下的文件名
    String[] listFileNames(SmartPath parent_dir, ListStringCallback callback);
    //列出某文件位置下的实体文件（获得服务器文件的元数据）
    AbsFile[] listFiles(SmartPath parent_dir, ListFileCallback callback);
    //列出某文件位置下的实体文件，并进行筛选
    AbsFile[] listFiles(SmartPath parent_dir, AbsFileFilter filter, ListFileCallback callback);
    //列出某文件位置下的实体文件，同上，只是入口参数不同
    AbsFile[] listFiles(AbsFile parent, ListFileCallback callback);
    //替换本地不安全的文件名
    boolean replaceFileWithNewName(SmartPath unsafe_file, String safename);
    //在传输完成时替换本地不安全的文件名
    boolean replaceFileWithNewNameAtTaskEnd(SmartPath unsafe_file, String safename);
    //创建文件夹
    Pair<String, String> createFolder(SmartPath parent, String theFolderName, CreateFolderCallback callback);
    //创建文件夹（另一个重载）
    Pair<String, String> createFolder(SmartPath parent, CreateFolderCallback callback);
    //查询某文件夹下的文件，查询范围是单个文件夹和其子文件下的文件
    int traverseSubFiles(SmartPath parent, AbsFileFilter filter, BreakPoint breakPoint, TraverseCallback callback);
    //查询某文件夹下的文件，并加入search result到数组，查询范围是单个文件夹和其子文件下的文件
    AbsFile[] searchFilesAt(SmartPath parent, String unsafe_content_desc, AbsFileFilter filter, BreakPoint breakPoint, SearchCallback callback);
    //获取文件夹里某文件是否存在
    boolean fileExists(SmartPath absfile);
    //判断某文件夹下指定名字的文件是否存在
    FileExistsResult fileExistsAt(SmartPath parentAbsFile, String fileName, FileExistsCallback callback);
    /**
     * Overload with no callback that answers with a plain boolean instead of a FileExistsResult.
     */
    boolean fileExistsAt(SmartPath parentAbsFile, String fileName);
    //从指定偏移处打开文件读取流
    BytesReader openFileInputStream(SmartPath absFilePath, long offset, Object obj);
    //打开文件写入流
    BytesWriter openFileOutputStream(SmartPath absFilePath, long offset, boolean allowAppend, Object obj);
    //关闭文件的连接
    void closeConnection(Object object);
    //对该对象序列化
    String saveToString();
    //传输文件
    int transmit(AbsTask task, boolean canPrempt);
    //准备发送文件
    Object prepareForTransmitting();
    //准备接受文件
    Object prepareForReceiving();
    //遍历所有子文件夹和子文件
    Queue<AbsFile> traverseSubFilesAndFolders(AbsFile parent);
    //遍历所有根目录下的子文件的后代，遍历到的结果通过该callback返回
    void traverseSubFiles(AbsFile parent, TraverseCallback callback);
    //遍历所有根目录下的子文件的后代
    Queue<AbsFile> traverseSubFiles(AbsFile parent);
}
