/*
 * Carries out WebDAV file management and transfers for a remote server: most operations build a
 * new OwnCloudClient from the server's display address and stored account, run one library remote
 * operation or a raw HTTP GET or PUT, and turn the outcome into integer codes. Management calls
 * return 1 on success, 2 when the server answers FORBIDDEN, and 0 otherwise. Transfers return 8 on
 * success and 7 when the task's pause flag is seen, with other codes for failures. Folder
 * transfers fill the task's sub-file queue, sum the sizes, then drain the queue head by head with
 * retries, and progress listeners add byte deltas to the task. Streamed access gets a client from
 * prepareForTransmitting or prepareForReceiving and passes it to openFileInputStream or
 * openFileOutputStream, and the latter runs its PUT on a background thread.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.WebdavFileAdapter;
import cn.fentelin.unetworking.transport.model.entity.webdav.TransmitTaskRequestEntity;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.WebdavBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.WebdavBytesWriter;
import cn.fentelin.unetworking.transport.model.writer.util.QueuedRequestEntity;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.OwnCloudClientFactory;
import com.brivivel.android.lib.common.OwnCloudCredentialsFactory;
import com.brivivel.android.lib.common.network.OnDatatransferProgressListener;
import com.brivivel.android.lib.common.network.WebdavUtils;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;
import com.brivivel.android.lib.resources.files.CopyRemoteFileOperation;
import com.brivivel.android.lib.resources.files.CreateRemoteFolderOperation;
import com.brivivel.android.lib.resources.files.DownloadRemoteFileOperation;
import com.brivivel.android.lib.resources.files.ExistenceCheckRemoteOperation;
import com.brivivel.android.lib.resources.files.MoveRemoteFileOperation;
import com.brivivel.android.lib.resources.files.ReadRemoteFolderOperation;
import com.brivivel.android.lib.resources.files.RemoteFile;
import com.brivivel.android.lib.resources.files.RemoveRemoteFileOperation;
import com.brivivel.android.lib.resources.files.RenameRemoteFileOperation;
import com.brivivel.android.lib.resources.files.UploadRemoteFileOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.util.Base64;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class WebdavProtocol extends IProtocol {

    private final String TAG = "WEBDAV";
    public static final int DEFAULT_PORT = 80;
    /**
     * Pause in milliseconds, passed to Thread.sleep, between existence checks after a PUT in
     * openFileOutputStream fails with a read timeout.
     */
    private long Read_timed_out=30000;
    /**
     * Number of existence checks per timed-out upload; with the 30000 ms pause, one upload can
     * wait up to 30 × 30000 = 900000 ms (15 minutes) before it is reported failed.
     */
    private int Read_timed_out_retry = 30;


    public WebdavProtocol(Context context, AbsRemoteServer mServer) {
        super(context, mServer);

    }

    /**
     * Builds a new client for each call from the server's display address and the stored account,
     * so a changed account is picked up on the next operation. Anonymous accounts get null
     * credentials and others get basic credentials from user and password. The cast requires
     * mServer to be a CommonProtocolServer.
     */
    private OwnCloudClient createClient() {
        CommonProtocolServer commonProtocolServer = (CommonProtocolServer) mServer;
        AccountInfo accountInfo = commonProtocolServer.getAccountInfo();
        Uri mServerBaseUrl = Uri.parse(commonProtocolServer.getDisplayAddress());
        OwnCloudClient mClient = OwnCloudClientFactory.createOwnCloudClient(mServerBaseUrl, appContext, true);
        mClient.setDefaultTimeouts(30000, 30000);
        if (accountInfo.isAnonymous()){
            mClient.setCredentials(null);
        }else {
            mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(accountInfo.getUser(), accountInfo.getPassword()));
        }
        return mClient;
    }

    /**
     * Same setup as createClient, but for the given account rather than the stored one and with
     * timeouts of 3000 instead of 30000, so a probe of new credentials gives up ten times sooner.
     */
    private OwnCloudClient createTempClient(AccountInfo accountInfo) {
        CommonProtocolServer commonProtocolServer = (CommonProtocolServer) mServer;
        Uri mServerBaseUrl = Uri.parse(commonProtocolServer.getDisplayAddress());
        OwnCloudClient mClient = OwnCloudClientFactory.createOwnCloudClient(mServerBaseUrl, appContext, true);
        mClient.setDefaultTimeouts(3000, 3000);
        if (accountInfo.isAnonymous()){
            mClient.setCredentials(null);
        }else {
            mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(accountInfo.getUser(), accountInfo.getPassword()));
        }
        return mClient;
    }

    @Override
    public SmartPath getRootDir() {
        SmartPath smartPath = new SmartPath();
        return smartPath;
    }

    private String createPath(SmartPath smartPath) {
        String server = smartPath.namePath();
        server = ((CommonProtocolServer) mServer).getHost() + server;
        return server;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    /**
     * 登录用户账号
     *
     * @return
     */
    @Override
    public int login() throws IOException {
        // Probes the server root "/" with the stored account: 1 when it is found, 3 when the
        // result is flagged as an account error, and 0 for any other failure.
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult remoteOperationResult = new ExistenceCheckRemoteOperation(
                "/",false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;

        if (remoteOperationResult.isAccountError())
            return 3;

        else
            return 0;
    }
    /**
     * 登录匿名账号
     *
     * @return
     */
    @Override
    public int loginAnonymous() throws IOException {
        // Uses createClient like login, so the stored account decides which credentials are sent.
        // The result is only 1 or 0, and an account error is reported as 0.
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult remoteOperationResult = new ExistenceCheckRemoteOperation(
                "/",false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        else
            return 0;
    }

    /**
     * 重命名文件或文件夹
     *
     * @param file
     * @param newName
     * @return
     */
    @Override
    public int renameTo(AbsFile file, String newName) throws IOException {
        // The second argument for the rename is the item's full remote path, not its folder, and
        // folders get a trailing separator added.
        String oldName = file.getFileName();
        String parentPath = file.getFullPath().namePath();
        boolean isDir = file.isDirectory();
        if (isDir)
            parentPath = parentPath + File.separator;
        OwnCloudClient webdavClient = createClient();
        RemoteOperationResult remoteOperationResult = new RenameRemoteFileOperation(
                oldName, parentPath, newName, isDir).execute(webdavClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    @Override
    public int replaceFileWithNewName(SmartPath file, String newName) throws IOException {
        Log.e("WEBDAV","replaceFileWithNewName: ");
        // The old name is read from the last element of a copy, which leaves file's own path
        // intact for the namePath passed to the rename; the rename always treats the item as a
        // file.
        SmartPath dirSmartPath = file.copy();
        String oldName = dirSmartPath.removeLast().first;
        dirSmartPath.appendSelf(newName,newName,false);
        OwnCloudClient webdavClient = createClient();
        RemoteOperationResult remoteOperationResult = new RenameRemoteFileOperation(
                oldName, file.namePath(), newName, false).execute(webdavClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    /**
     * 删除文件或文件夹
     *
     * @param file
     * @return
     */
    @Override
    public int delete(AbsFile file) throws IOException {
        // Removes the item at its full remote path: 1 on success, 2 on FORBIDDEN, and 0 for any
        // other failure.
        OwnCloudClient webdavClient = createClient();
        String remotePath = file.getFullPath().namePath();
        RemoteOperationResult result = new RemoveRemoteFileOperation(
                remotePath).execute(webdavClient);
        if (result.isSuccess())
            return 1;

        if (result.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }
    @Override
    public int moveTo(AbsFile file, SmartPath desFolder) throws IOException {
        // The target is the destination folder plus the item's own name, for example folder "/b"
        // and file "x.txt" give "/b/x.txt". For directories both paths get a trailing separator.
        String srcRemotePath = file.getFullPath().namePath();
        String desRemotePath = desFolder.appendPath(file.getFileName());
        if(file.isDirectory()){
            srcRemotePath = srcRemotePath+File.separator;
            desRemotePath = desRemotePath+File.separator;
        }
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult remoteOperationResult = new MoveRemoteFileOperation(
                srcRemotePath, desRemotePath, false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    @Override
    public int copyTo(AbsFile file, SmartPath desdir) throws IOException {
        // Builds the paths the same way as moveTo but runs a copy, so the source stays in place.
        String srcRemotePath = file.getFullPath().namePath();
        String desRemotePath = desdir.appendPath(file.getFileName());
        if(file.isDirectory()){
            srcRemotePath = srcRemotePath+File.separator;
            desRemotePath = desRemotePath+File.separator;
        }
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult remoteOperationResult = new CopyRemoteFileOperation(
                srcRemotePath, desRemotePath, false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        // 1 when the path exists, 2 on FORBIDDEN, and 0 in every other case, including a missing
        // file and a network failure.
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult remoteOperationResult = new ExistenceCheckRemoteOperation(
                file.getFullPath().namePath(),false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo accountInfo) throws IOException {
        // Checks the given account against the server root through a short-timeout client. It only
        // reports 1, 2 or 0; the account is not stored here.
        OwnCloudClient ownCloudClient = createTempClient(accountInfo);
        RemoteOperationResult remoteOperationResult = new ExistenceCheckRemoteOperation(
                "/",false).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return 1;
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return 2;
        return 0;
    }

    /**
     * 列出特定目录下所有文件
     *
     * @param dir
     * @return
     */
    @Override
    public AbsFile[] list(SmartPath dir) throws IOException {
        Log.e(TAG, "list: "+dir.namePath());
        OwnCloudClient ownCloudClient = createClient();
        // Any failure that still returns a data list goes through the same path as success, and a
        // null data list yields an empty array.
        RemoteOperationResult result = new ReadRemoteFolderOperation(dir.namePath()).execute(ownCloudClient);
        if (result.getData() != null) {
            int remoteFile = result.getData().size();
            if (remoteFile > 0) {
                // The array is one shorter than the data, because entry 0 is not turned into a
                // child: 4 entries give 3 files from indexes 1 to 3. The "> 0" guard keeps an
                // empty list from creating an array of length -1.
                AbsFile[] subFile = new AbsFile[remoteFile - 1];
                for (int index = 1; index < remoteFile; index++) {
                    RemoteFile remoteFile1 = (RemoteFile) result.getData().get(index);
                    Log.e(TAG, "file path:" + remoteFile1.getRemotePath());
                    subFile[index - 1] = new WebdavFileAdapter(mServer, remoteFile1);
                }
                return subFile;
            }
        }
        return new AbsFile[0];
    }


    public String createWebdavPath(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append("smb://");
        sb.append(((CommonProtocolServer)mServer).getAccountInfo().getUser());
        sb.append(":");
        sb.append(((CommonProtocolServer)mServer).getAccountInfo().getPassword());
        sb.append("@");
        sb.append(((CommonProtocolServer)mServer).getHost());
         URLEncoder.encode(sb.toString());

        sb.append(path) ;

        return sb.toString();
    }


    /**
     * 列出特定目录下所有文件，读取失败时返回null
     *
     * @param dir
     * @return
     */
    @Override
    public AbsFile[] list_compare_null(SmartPath dir) throws IOException {
        // Works like list but returns null when the read fails or returns no entries, so callers
        // can tell a failed read from an empty folder.
        Log.e(TAG, "list: "+dir.namePath());
        OwnCloudClient ownCloudClient = createClient();
        RemoteOperationResult result = new ReadRemoteFolderOperation(dir.namePath()).execute(ownCloudClient);
        if (result.isSuccess()) {
            int remoteFile = result.getData().size();
            if (remoteFile > 0) {
                AbsFile[] subFile = new AbsFile[remoteFile - 1];
                for (int index = 1; index < remoteFile; index++) {
                    RemoteFile remoteFile1 = (RemoteFile) result.getData().get(index);
                    subFile[index - 1] = new WebdavFileAdapter(mServer, remoteFile1);
                }
                return subFile;
            }
        }
        return null;
    }




    /**
     * 建立于特定目录路径path下的父目录名为parent的目录
     *
     * @param path
     * @param parent
     * @return
     */
    @Override
    public Pair<String, String> createFolder(SmartPath path, String parent) throws IOException {
        // The new folder's path is path plus the given name. On success both halves of the Pair
        // hold that name, and any failure, forbidden or not, gives null.
        OwnCloudClient ownCloudClient = createClient();
        String remoteFilePath = path.appendPath(parent);
        RemoteOperationResult remoteOperationResult = new CreateRemoteFolderOperation(
                remoteFilePath,true).execute(ownCloudClient);
        if (remoteOperationResult.isSuccess())
            return new Pair<>(parent,parent);
        if (remoteOperationResult.getCode()== RemoteOperationResult.ResultCode.FORBIDDEN)
            return null;
        return null;
    }

    // 检测目标目录对应远端文件夹是否存在
    private boolean checkDesFolderExists(AbsTask task, OwnCloudClient client) throws IOException {
        return true;
    }

    /**
     * 创建远端目标文件夹
     * @param task
     * @return
     * @throws IOException
     */
    private boolean createDesFolder(AbsTask task, OwnCloudClient client) throws IOException {
        return true;
    }

    /**
     * 检测源文件夹是否在远端存在
     * @param task
     * @return
     * @throws IOException
     */
    private boolean checkSrcFileExists(AbsTask task, OwnCloudClient client) throws IOException {
        return true;
    }

    private boolean checkSubDesFolderExists(AbsTask task,String folder, OwnCloudClient client) throws IOException {
        return true;
    }

    private boolean checkSubSrcFileExists(AbsTask task,String folder, String filename, OwnCloudClient client) throws IOException {
        return true;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean isResume) {
        // isResume is not used: the count restarts at 0 and the whole local file is sent. No
        // progress listener is attached, so the task's transmitted size is not advanced while the
        // upload runs.
        OwnCloudClient client = createClient();
        task.setTotalTransmittedSize(0);
        task.startDataTransfer();
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String desFileName = task.getFileName();
        File localFile = new File(srcFolder.appendPath(desFileName));
        // File.lastModified is in milliseconds and is divided to seconds for the remote mtime, for
        // example 12345678 ms becomes 12345.
        long lastMod = localFile.lastModified() / 1000;
        UploadRemoteFileOperation uploadRemoteFileOperation = new UploadRemoteFileOperation(
                srcFolder.appendPath(desFileName),
                WebdavUtils.encodePath(desFolder.appendPath(desFileName)),"text/plain",
                String.valueOf(lastMod));
        RemoteOperationResult result = uploadRemoteFileOperation.execute(client);
        if (result.isSuccess()) {
            return 8;
        }
        return 103;
    }

    /**
     * 上传文件夹
     * @param task
     * @param isResume
     * @return
     */

    @Override
    public int uploadFolder(AbsTask task, boolean isResume) {

        // 如果不是续传，则清空队列
        if (!isResume) {
            task.getSubFileToTransQueue().clear();
        }

        // 初始化Client
        OwnCloudClient client = createClient();
        try {
            if (!checkSrcFileExists(task, client)) {    // 检测源目录是否存在
                return 100;
            }
            if (!checkDesFolderExists(task, client)) {  // 检测目标目录对应远端文件夹是否存在
                return 101;
            }

            if (!createDesFolder(task, client)) { // 创建远端目标文件夹
                return 104;
            }
        } catch (IOException e) {
            return 103;
        }
        // 计算需传输文件大小
        if (!isResume) {
            try {
                task.calculateSize();
                // calculateSize runs before the queue is filled from the local traversal, and the
                // queue order becomes the order of transfer.
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException e) {
                return 103;
            }
            long size = 0;    // Caution: task.setSize()需要在传输开始前执行
            for (AbsFile fileToTrans : task.getSubFileToTransQueue()) {
                // Only files count toward the total; folder entries add 0.
                size += fileToTrans.isFile() ? fileToTrans.getFileSize() : 0;
            }
            task.setSize(size);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            // On resume, progress restarts from the bytes of files already completed, since a file
            // that was only partly sent goes again from its start.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        task.startDataTransfer();

        // Entries that failed too often are set aside here, so the loop can move on and they
        // remain for a later run.
        List<AbsFile> containDirectoryToTrans = new ArrayList<>();
        int errorCount = 0;
        // 对子文件队列循环传输递归遍历出的结果
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // 循环检测暂停
            if (task.checkPauseFlag()) {
                return 7;
            }

            // element() reads the head without removing it, so a failed entry stays at the head
            // and is tried again on the next pass.
            AbsFile fileToTrans = task.getSubFileToTransQueue().element();

            // The check runs before the next attempt, so an entry is set aside only after 4
            // failures in a row.
            if(errorCount >  3){
                containDirectoryToTrans.add(fileToTrans);
                task.getSubFileToTransQueue().remove(fileToTrans);
                errorCount = 0;
                continue;
            }

            long currentTransmittedSize = task.getTotalTransmittedSize();
            // Upload queue entries wrap local java.io.File objects, which the cast requires.
            int result = uploadFileInFolder(task, (File) fileToTrans.getOriginFile());
            // Only failed files are retried. The total is rolled back to its value before the
            // attempt, removing any partial deltas the listener added. A folder entry is removed
            // whatever its result.
            if (fileToTrans.isFile() && result != 8) {
                task.setTotalTransmittedSize(currentTransmittedSize);
                errorCount++;

                try {
                    // Waits 3000 ms before the retry; an interrupt only prints the stack trace and
                    // the loop goes on.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }
            errorCount = 0;

            task.getSubFileToTransQueue().remove(fileToTrans);
            task.addFolderTransmittedSizeBy(fileToTrans.isFile() ? fileToTrans.getFileSize() : 0);
        }
        // Set-aside entries go back into the queue, so it is not empty, the method returns 106 and
        // a resume will try them.
        task.getSubFileToTransQueue().addAll(containDirectoryToTrans);

        if (task.getSubFileToTransQueue().isEmpty()) {
           return 8;
        }
        return 106;
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File subFileToTrans) {
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();

        // The remote location mirrors the local tree: the parent path after the source folder
        // prefix is added to the destination folder. For example parent "/sdcard/a/b" under source
        // "/sdcard/a" gives sub path "/b". If the prefix does not match, the whole parent path is
        // used.
        String srcSubFileName = subFileToTrans.getName();
        String srcSubFileParentName = subFileToTrans.getParent();

        String subPath = srcSubFileParentName;
        if(subPath.startsWith(srcFolder.namePath())){
            subPath = subPath.substring(srcFolder.namePath().length());
        }

        if (!subFileToTrans.exists()) {
            return 100;
        }

        // desDirSmartPath is the remote folder for this entry, and desSubFileName is that folder
        // plus the entry's own name.
        SmartPath desDirSmartPath = desFolder.appendBy(subPath,subPath,true);
        String desSubFileName = desDirSmartPath.appendPath(srcSubFileName);

        OwnCloudClient ownCloudClient = createClient();
        // A directory entry only needs its remote folder made: 8 if creation succeeds, otherwise
        // 104.
        if(subFileToTrans.isDirectory()){
            CreateRemoteFolderOperation operation =
                    new CreateRemoteFolderOperation(desSubFileName,true);
            RemoteOperationResult remoteOperationResult = operation.execute(ownCloudClient);
            if (remoteOperationResult.isSuccess()){
                return 8;
            }
            return 104;

        }else{
            // For a file, the remote parent folder is checked and created when missing. The
            // creation result is not checked, and a failure shows up as a failed upload below.
            ExistenceCheckRemoteOperation operation = new ExistenceCheckRemoteOperation(desDirSmartPath.namePath(),false);
            RemoteOperationResult existsResult = operation.execute(ownCloudClient);
            if(!existsResult.isSuccess()){
                CreateRemoteFolderOperation createOperation =
                        new CreateRemoteFolderOperation(desDirSmartPath.namePath(),true);
                createOperation.execute(ownCloudClient);
            }

        }

        String localModStamp = ((Long)(subFileToTrans.lastModified() / 1000)).toString();
        // The mime type is left empty, and the mtime is sent in seconds as text.
        String mimeType = "";
        UploadRemoteFileOperation uploadOp = new UploadRemoteFileOperation(subFileToTrans.getAbsolutePath(),
                desSubFileName,mimeType,localModStamp);

        // 传输进度监听
        uploadOp.addDatatransferProgressListener(new OnDatatransferProgressListener() {
            // The listener gets cumulative byte counts and turns them into deltas. For example,
            // reports of 100 and then 250 add 100 and then 150, so each byte is counted once.
            private long lastTransferredSoFar = 0;

            @Override
            public void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileName) {
                long newTransmittedSize = totalTransferredSoFar - lastTransferredSoFar;
                task.addTransmittedSizeBy(newTransmittedSize);
                lastTransferredSoFar = totalTransferredSoFar;
            }
        });
        RemoteOperationResult result = uploadOp.execute(ownCloudClient);

        if (result.isSuccess()) {
            return 8;
        }
        // Any upload failure gives 106, which uploadFolder treats as a reason to retry.
        return 106;
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean isResume) {
        // Without resume, the download always starts at byte 0 and overwrites the local file.
        SmartPath srcFolder = task.getSrcFolder();
        String srcFileName = task.getFileName();
        SmartPath desFolder = task.getDesFolder();
        OwnCloudClient ownCloudClient = createClient();
        task.startDataTransfer();
        if (isResume) {
            File desFile = new File(desFolder.appendPath(srcFileName));
            if (desFile.exists()) {
                // 如果下载耗时比较长，后续可以放在异步线程中执行
                if (desFile.length() == task.getFileSize()) {
                    // The comparison is on size alone, so a local file of matching length is
                    // accepted without a request.
                    return 8;
                }
                // Resumes from the local length: 4096 bytes present give a Range of "bytes=4096-".
                return webdavDownload(ownCloudClient, task, desFile.length());
            } else {
                return webdavDownload(ownCloudClient,task,0);
            }
        }
        return webdavDownload(ownCloudClient, task, 0);
    }

    /**
     *  下载文件夹
     * @param task
     * @param isResume
     * @return
     */

    @Override
    public int downloadFolder(AbsTask task, boolean isResume) {
        // Mirrors uploadFolder, but the queue comes from a traversal of the remote folder and each
        // entry is written to the local destination tree.
        if (!isResume) {
            task.getSubFileToTransQueue().clear();
        }
        OwnCloudClient ownCloudClient = createClient();
        try {
            if (!checkSrcFileExists(task, ownCloudClient)) {
                return 100;
            }
            if (!checkDesFolderExists(task, ownCloudClient)) {
                return 101;
            }

            if (!createDesFolder(task, ownCloudClient)) {
                return 104;
            }
        } catch (IOException e) {
            return 103;
        }
        if (!isResume) {
            try {
                task.calculateSize();
                task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
            } catch (IOException e) {
                return 103;
            }
            long size = 0;    // Caution: task.setSize()需要在传输开始前执行
            for (AbsFile fileToTrans : task.getSubFileToTransQueue()) {
                // Unlike the upload total, every entry's reported size is added here, folders
                // included.
                size += fileToTrans.getFileSize();
            }
            task.setSize(size);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        task.startDataTransfer();

        List<AbsFile> containDirectoryToTrans = new ArrayList<>();
        int errorCout = 0;
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // 循环执行停止检测
            if (task.checkPauseFlag()) {
                return 7;
            }

            AbsFile fileToTrans = task.getSubFileToTransQueue().element();

            // Same cutoff as the upload loop: after 4 failures in a row the head entry is set
            // aside.
            if(errorCout > 3 && errorCout != 0){
                containDirectoryToTrans.add(fileToTrans);
                task.getSubFileToTransQueue().remove(fileToTrans);
                errorCout = 0;
                continue;
            }


            long currentTransmittedSize = task.getTotalTransmittedSize();
            int result = downloadFileInFolder(task, fileToTrans);
            // Every failed entry is retried here, folders as well as files, with the total rolled
            // back and a 3000 ms pause.
            if (result != 8) {
                task.setTotalTransmittedSize(currentTransmittedSize);
                errorCout ++;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            errorCout = 0;

            task.getSubFileToTransQueue().remove(fileToTrans);
            task.addFolderTransmittedSizeBy(fileToTrans.isFile() ? fileToTrans.getFileSize() : 0);
        }

        task.getSubFileToTransQueue().addAll(containDirectoryToTrans);

        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        }
        return 106;
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile fileToTrans) {
        // Returns 199 when the entry's parent is not under the source folder, because no relative
        // sub path can be cut from it.
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String srcFileName = fileToTrans.getFileName();
        String srcFileParentName = fileToTrans.getFolder().namePath();
        if(!srcFileParentName.startsWith(srcFolder.namePath())){
            return 199;
        }
        // Example: parent "/r/a/b" under source "/r/a" gives "/b", which is added to both the
        // local destination and the remote source folder.
        String subPath = srcFileParentName.substring(srcFolder.namePath().length());
        SmartPath desDirSmartPath = desFolder.appendBy(subPath,subPath,true);
        SmartPath srcDirSmartPath = srcFolder.appendBy(subPath,subPath,true);
        if (!fileToTrans.exists()) {
            return 100;
        }
        // Resolves the local target with canonical paths and rejects anything that lands outside
        // the destination folder, for example a name such as "../x".
        if (!isInsideFolder(new File(desDirSmartPath.appendPath(srcFileName)), desFolder.namePath())) {
            return 199;
        }
        OwnCloudClient ownCloudClient = createClient();
        // A folder entry becomes a local directory made with mkdir, which creates one level only;
        // an existing directory counts as success.
        if(fileToTrans.isDirectory()){
            File subFileToCreate = new File(desDirSmartPath.appendPath(fileToTrans.getFileName()));
            if(subFileToCreate.exists()){
                return 8;
            }
            if(!subFileToCreate.mkdir()){
                return 104;
            }
            return  8;
        }else{
            // For a file, the local parent is made with one mkdir call and its result is ignored;
            // a failure shows up when the download runs.
            File dirFolder = new File(desDirSmartPath.namePath());
            if(!dirFolder.exists()){
                dirFolder.mkdir();
            }
        }
        // The download is given the remote file path and the local folder. The listener turns
        // cumulative counts into deltas, as in uploadFileInFolder.
        DownloadRemoteFileOperation downloadOperation = new DownloadRemoteFileOperation(srcDirSmartPath.appendPath(srcFileName),desDirSmartPath.namePath());
        downloadOperation.addDatatransferProgressListener(new OnDatatransferProgressListener() {
            private long lastTransferredSoFar = 0;

            @Override
            public void onTransferProgress(long progressRate, long totalTransferredSoFar,
                                           long totalToTransfer, String fileName) {
                long newTransmittedSize = totalTransferredSoFar - lastTransferredSoFar;
                task.addTransmittedSizeBy(newTransmittedSize);
                lastTransferredSoFar = totalTransferredSoFar;
            }
        });
        RemoteOperationResult result = downloadOperation.execute(ownCloudClient);
        if (result.isSuccess()) {
            return 8;
        }
        return 106;
    }

    /**
     * Streams a single remote file straight from an HTTP GET. skippedBytes is the local length to
     * resume from, and the method returns 8, 7, 102, 106, 103 or 199 as traced below.
     */
    private int webdavDownload(OwnCloudClient ownCloudClient, AbsTask task, long skippedBytes) {
        int result = 103;
        SmartPath srcFolder = task.getSrcFolder();
        String srcSubFileName = task.getFileName();
        SmartPath desFolder = task.getDesFolder();
        String srcRemoteFileName = srcFolder.appendPath(srcSubFileName);
        String desLocalFolder = desFolder.namePath();
        // The local file is the destination folder plus the last remote path element, worked out
        // by getTmpPath. It is rejected with 199 if it resolves outside that folder.
        File desFile = new File(getTmpPath(srcRemoteFileName,desLocalFolder));
        if (!isInsideFolder(desFile, desLocalFolder)) {
            return 199;
        }
        GetMethod mGet = new GetMethod(ownCloudClient.getWebdavUri() + WebdavUtils.encodePath(srcRemoteFileName));
        Log.e(TAG, "webdavDownload: path "+ mGet.getPath());
        // The Range header is sent even from 0, as "bytes=0-", and a 200 or 206 reply counts as
        // success.
        mGet.addRequestHeader("Range", "bytes=" + skippedBytes + "-");
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bis = null;
        try {
            int status = ownCloudClient.executeMethod(mGet);
            if (isDownloadSuccess(status)) {
                // createNewFile does nothing when the file already exists; the stream opened below
                // decides whether it is appended to or truncated.
                desFile.createNewFile();
                bis = new BufferedInputStream(mGet.getResponseBodyAsStream());
                // When resuming and the server answers the range with 206, the file is opened for
                // appending so the bytes already present stay before the new ones.
                if (skippedBytes > 0 && status == 206) { // 从中断处接着下载
                    fileOutputStream = new FileOutputStream(desFile, true);
                } else {
                    fileOutputStream = new FileOutputStream(desFile);
                    // A 200 reply carries the whole body, so the file is truncated and the counted
                    // offset drops to 0.
                    skippedBytes = 0;
                }
                // Progress starts from the bytes already on disk, so a resume at 4096 shows 4096
                // before the first read.
                task.setTotalTransmittedSize(skippedBytes); // 断点续传处理
                long downloadLength = 0;
                long totalLength = 0;

                // On a 206 reply, Content-Length covers only the remaining bytes, which is what
                // this download compares its own count with. Without the header the expected
                // length stays 0, and only an empty body counts as complete.
                Header contentLength = mGet.getResponseHeader("Content-Length");
                if (contentLength != null && contentLength.getValue().length() > 0) {
                    totalLength = Long.parseLong(contentLength.getValue());
                }
                totalLength += downloadLength;  // 断点续传处理
                byte[] buf = new byte[8192];
                int readCount;
                // Copies in 8192-byte chunks and adds each chunk to the task's transmitted size.
                while ((readCount = bis.read(buf)) != -1) {
                    Log.d(TAG, String.valueOf(System.currentTimeMillis()));
                    // On pause, 7 is returned and the partial file stays on disk, so a later
                    // resume can use its length as the offset.
                    if (task.checkPauseFlag()) {
                        result = 7;
                        return result;
                    }
                    fileOutputStream.write(buf, 0, readCount);
                    downloadLength += readCount;
                    task.addTransmittedSizeBy(readCount);
                }
                // 8 when the received byte count matches the expected length, otherwise 102.
                if (downloadLength == totalLength) {
                    result = 8;
                    return result;
                } else {
                    result = 102;
                    return result;
                }
            }
            // 403 and 503 give 106, and the status is stored in errorMsg. Any other non-success
            // status is also stored, but the result stays at its starting value of 103.
            if (status == FORBIDDEN_ERROR || status == SERVICE_UNAVAILABLE_ERROR) {
                task.errorMsg = String.valueOf(status);
                return 106;
            }
            task.errorMsg = String.valueOf(status);
        } catch (IOException e) {
            task.errorMsg = e.toString();
            result = 103;
        } finally {
            // Runs on every exit, including the early returns for pause and completion: both
            // streams are closed and the connection is released back to the client.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mGet.releaseConnection();
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The base gets a trailing separator,
     * so "/data/dl2/x" is not taken as inside "/data/dl". The base itself counts as inside, and an
     * IOException yields false.
     */
    private boolean isInsideFolder(File file, String baseFolder) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the local folder with the last remote path element. For example "/docs/a.txt" and
     * "/sdcard/dl" give "/sdcard/dl/a.txt". A trailing slash is ignored when searching but kept in
     * the result: "/docs/sub/" gives "/sdcard/dl/sub/". A name without any slash is added with no
     * separator.
     */
    private String getTmpPath(String srcRemoteFileName, String desLocalFolder) {
        String trimmedName = srcRemoteFileName;
        if(trimmedName.endsWith("/")){
            trimmedName = trimmedName.substring(0,trimmedName.length() -1);
        }
        int lastIndex = trimmedName.lastIndexOf("/");
        if(lastIndex >= 0){
            return desLocalFolder + srcRemoteFileName.substring(lastIndex);
        }else{
            return desLocalFolder + srcRemoteFileName;
        }


    }

    private int webdavUpload(OwnCloudClient ownCloudClient, AbsTask task) {
        int result;
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String desSubFileName = task.getFileName();
        String srcSubFileName = srcFolder.appendPath(desSubFileName);
        File localFile = new File(srcSubFileName);
        if (!localFile.exists()) {
            return 100;
        }

        String srcSubFilePath = desFolder.appendPath(desSubFileName);
        long lastMod = localFile.lastModified() / 1000;

        PutMethod put = null;
        try {
            HttpClientParams httpClientParams = ownCloudClient.getParams();
            httpClientParams.setParameter("http.method.retry-handler",
                    new DefaultHttpMethodRetryHandler(0, false));
            put = new PutMethod(ownCloudClient.getWebdavUri() + WebdavUtils.encodePath(srcSubFilePath));
            
            TransmitTaskRequestEntity entity = new TransmitTaskRequestEntity(task,"");
            
            long size = task.getFileSize();
            put.addRequestHeader("OC-Total-Length", String.valueOf(size));
            put.addRequestHeader("X-OC-Mtime", String.valueOf(lastMod));
            put.setRequestEntity(entity);

            int status = 0;
            try {
                status = ownCloudClient.executeMethod(put);
            } catch (IOException e) {
                if (!(e instanceof SocketTimeoutException)) {
                    return 103;
                }
                if (task.getProgress() == 100) {
                    return 8;
                }
            }

            if (task.checkPauseFlag()) {
                return 7;
            }
            try {
                ownCloudClient.exhaustResponse(put.getResponseBodyAsStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isUploadSuccess(status)) {
                result = 8;
            } else {
                result = 106;
            }
        } finally {
            if (put != null) {
                put.releaseConnection();
            }
        }
        return result;
    }


    @Override
    public boolean downloadFileToStream(String remoteFilePath, OutputStream outputStream) {
        OwnCloudClient ownCloudClient = createClient();
        GetMethod mGet = new GetMethod(ownCloudClient.getWebdavUri() + WebdavUtils.encodePath(remoteFilePath));
        BufferedInputStream bis = null;
        try {
            int status = ownCloudClient.executeMethod(mGet);
            if (isDownloadSuccess(status)) {
                bis = new BufferedInputStream(mGet.getResponseBodyAsStream());
                byte[] buf = new byte[8192];
                int readCount;
                while ((readCount = bis.read(buf)) != -1) {
                    outputStream.write(buf, 0, readCount);
                }
                return true;
            }
            return false;
        } catch (IOException io) {
            return false;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mGet.releaseConnection();
        }
    }

    @Override
    public Object prepareForTransmitting() {
        return createClient();
    }

    @Override
    public Object prepareForReceiving() {
        return createClient();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath smartPath, long offset, Object client) {
        if (client == null || !(client instanceof OwnCloudClient)) {
            return null;
        }
        OwnCloudClient ownCloudClient = (OwnCloudClient) client;
        WebdavBytesReader webdavBytesReader = new WebdavBytesReader();
        webdavBytesReader.client = ownCloudClient;
        webdavBytesReader.mGet =
                new GetMethod(ownCloudClient.getWebdavUri() + WebdavUtils.encodePath(smartPath.namePath()));
        // Asks for the bytes from offset onward, so a reader can continue a stream partway
        // through.
        webdavBytesReader.mGet.addRequestHeader("Range", "bytes="+ offset + "-"); //断点续传
        BufferedInputStream bufferInputStream = null;
        try {
            int status = ownCloudClient.executeMethod(webdavBytesReader.mGet);
            if (isDownloadSuccess(status)) {
                bufferInputStream = new BufferedInputStream(webdavBytesReader.mGet.getResponseBodyAsStream());
                // A server that ignores the range answers 200 with the whole file, so the bytes
                // before the offset are skipped here.
                long left = status == 200 ? offset : 0;
                // The skip loop stops as soon as skip makes no progress, so the stream may be
                // positioned before offset if the body ends early.
                while (left > 0) {
                    long skipped = bufferInputStream.skip(left);
                    if (skipped <= 0) {
                        break;
                    }
                    left -= skipped;
                }
                webdavBytesReader.inputStream = bufferInputStream;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return webdavBytesReader;
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath smartPath, long _fileLenth, boolean append, Object client)  {

        // A client of the wrong type gets an empty writer back, while a failed probe of the server
        // root gives null, so callers see two different failure results.
        WebdavBytesWriter webdavBytesWriter = new WebdavBytesWriter();
        if (client == null || !(client instanceof OwnCloudClient)) {
            return webdavBytesWriter;
        }
        OwnCloudClient mClient = (OwnCloudClient) client;
        RemoteOperationResult result0 = new ExistenceCheckRemoteOperation("/",false).execute(mClient);
        if (!result0.isSuccess())
            return null;
        final OwnCloudClient ownCloudClient = mClient;
        // Sets the retry count to zero on the client's shared params, so a failed PUT is not sent
        // again. The setting stays on this client for its later requests too.
        HttpClientParams httpClientParams = ownCloudClient.getParams();
        httpClientParams.setParameter("http.method.retry-handler",
                new DefaultHttpMethodRetryHandler(0, false));

        String mnamePath = smartPath.namePath();
        // The TEMP_FILE_EXTENSION suffix and everything after it is cut before the PUT. For example
        // "/d/movie.mp4.ufile" becomes "/d/movie.mp4". The test is "> 0", so a name that starts
        // with ".ufile" is left as is.
        if(smartPath.namePath().indexOf(AbsServer.TEMP_FILE_EXTENSION) > 0){
            mnamePath = smartPath.namePath().substring(0,smartPath.namePath().indexOf(AbsServer.TEMP_FILE_EXTENSION));
        }
        final String putNamePath = mnamePath;
        final PutMethod mPutMethod = new PutMethod(ownCloudClient.getWebdavUri() + WebdavUtils.encodePath(mnamePath));
        // The entity is created with the declared file length, and the bytes written to the
        // returned writer are queued into it for the PUT to read.
        final QueuedRequestEntity entity = new QueuedRequestEntity(_fileLenth);
        mPutMethod.setRequestEntity(entity);

        // The writer keeps the client, method and entity, and its flags start false until the
        // background thread records the outcome.
        webdavBytesWriter.uploadFinished = false;
        webdavBytesWriter.uploadSucceeded = false;
        webdavBytesWriter.client = ownCloudClient;
        webdavBytesWriter.method = mPutMethod;
        webdavBytesWriter.skippedBytes = 0;
        webdavBytesWriter.entity = entity;

        // The PUT runs on its own thread and pulls its body from the entity while the caller feeds
        // bytes in through the returned writer. uploadFinished turns true only after the request
        // finishes, and only then is uploadSucceeded meaningful.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;

                try {

                    // executeMethod blocks until the whole body has been pulled from the entity
                    // and the server answers; 200, 201 or 204 counts as success.
                    int statuse = ownCloudClient.executeMethod(mPutMethod);
                    result = isUploadSuccess(statuse);
                } catch (IOException e) {
                    Log.e(TAG, "block put in end error "+e.getMessage()+
                            ";"+webdavBytesWriter.allBytesWritten()+";"+smartPath.getLastName());

                    //这里有个异常 是read time out;
                    if("Read timed out".equals(e.getMessage())) {
                        // Each upload starts its own retry count from the configured value, so
                        // uploads through the same protocol object do not share it.
                        int retryLeft = Read_timed_out_retry;
                        while (retryLeft > 0) {
                            try {
                                // Waits 30000 ms before each check, so the server has time to
                                // finish storing the body.
                                Thread.sleep(Read_timed_out);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Checks the name without the temporary suffix; its presence alone
                            // marks the upload as succeeded, and its size is not compared.
                            ExistenceCheckRemoteOperation existenceCheckRemoteOperation = new ExistenceCheckRemoteOperation(
                                    putNamePath, false
                            );
                            RemoteOperationResult result2 = existenceCheckRemoteOperation.execute(mClient);
                            if(result2.isSuccess()){
                                result = true;
                                break;
                            }else{
                                retryLeft--;
                            }
                        }
                        // Logs how many checks were left and the final outcome: 0 checks left with
                        // false means all 30 checks failed.
                        Log.e(TAG, "block put in end error Read timed out find " + retryLeft+";"+result+ ";" + smartPath.getLastName());
                    }
                }
                // The outcome is stored before the finished flag is raised.
                webdavBytesWriter.uploadSucceeded = result;
                webdavBytesWriter.uploadFinished = true;
            }
        }).start();

        return webdavBytesWriter;
    }

    @Override
    public int initVideoMessage(Map<String, String> headers, AbsFile smartPath) {
        // Returns 1 without touching headers when the server is not a CommonProtocolServer.
        // Otherwise it adds the encoded WebDAV URI under "uri", adds basic auth for non-anonymous
        // accounts, and returns 0.
        if(!(mServer instanceof CommonProtocolServer)) return 1;
        String uri;
        CommonProtocolServer commonServer = (CommonProtocolServer) this.mServer;
        Log.e(TAG, "initVideoMessage: " +commonServer.getHost());

        OwnCloudClient client = this.createClient();
        uri = client.getWebdavUri() + WebdavUtils.encodePath(smartPath.getFullPath().namePath());
        if(commonServer.getAccountInfo() != null && !commonServer.getAccountInfo().isAnonymous()){
            headers.put("Authorization","Basic "+ basicAuth(commonServer.getAccountInfo().getUser(), commonServer.getAccountInfo().getPassword()));
        }
        headers.put("uri",uri);

        return 0;
    }

    /**
     * Base64 of "user:password", with the bytes taken in the platform's default charset, as used
     * in an HTTP Basic Authorization header.
     */
    private String basicAuth(String user, String password) {
        return Base64.encode((user + ":" + password).getBytes());
    }

    private boolean isDownloadSuccess(int status) {
        // 200 is a full body and 206 is a partial one answering a Range request.
        return status == 200 || status == 206;
    }

    public boolean isUploadSuccess(int status) {
        // 200 and 204 are the usual answers to a PUT that overwrites, and 201 to one that creates
        // a new resource.
        return status == 200 || status == 201 || status == 204;
    }


    @Override
    public int getType() {
        // Numeric type code for this protocol; getTypeString returns its text name.
        return 1400;
    }

    @Override
    public String getTypeString() {
        return "WEBDAV";
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath srcFile, String fileName) throws IOException {
        return 1;
    }

    /**
     * HTTP statuses that webdavDownload reports as 106 rather than leaving at 103.
     */
    private static final int FORBIDDEN_ERROR = 403;
    private static final int SERVICE_UNAVAILABLE_ERROR = 503;
}
