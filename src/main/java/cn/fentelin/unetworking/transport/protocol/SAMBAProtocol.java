/*
 * Performs remote file operations on an SMB server for the surrounding protocol framework. The
 * login methods open a ShareClient, and its session's authentication context is then reused to
 * build ShareFile objects from paths that getUrl rewrites into \\host\share\... form. Listing,
 * renaming, copying, stream opening and folder creation depend on mShareClient being set, and most
 * of them call login() first when it is null. The folder upload and download loops drain the
 * task's sub-file queue, retrying the head entry and parking it after repeated failures. login
 * also probes the host through jcifs and records the outcome in the static isSmb1 flag.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.SambaFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.SambaBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.SambaBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareClient;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;
import cn.fentelin.unetworking.transport.util.smbjwrapper.utils.log.KLog;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbSession;

/**
 * Each instance holds at most one ShareClient at a time. login, loginAnonymous and switchAccount
 * close any existing client before opening a new one, so a failed reconnect leaves mShareClient
 * null rather than stale.
 */
public class SAMBAProtocol extends IProtocol {
    public static final int DEFAULT_PORT = 445;
    private static final String TAG = "SAMBAProtocol";
    private boolean needRefresh = false;
    private AuthenticationContext ac = null;
    private ShareClient mShareClient;
    /**
     * Root share item stored by connectDevice, the only method here that assigns it.
     */
    private ShareItem mCurrentSharedFile;
    /**
     * Result of the latest list() call, shared across calls: it is replaced by a fresh getFileList
     * result or cleared on failure, then converted for the caller.
     */
    private List<ShareItem> list = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and reflects the most recent SmbVersion probe. It
     * is true only when the jcifs logon succeeded.
     */
    public static boolean isSmb1;

    public SAMBAProtocol(Context context, AbsRemoteServer serverInfo) {
        super(context, serverInfo);
    }

    @Override
    public int getType() {
        return 1300;
    }

    @Override
    public String getTypeString() {
        return "SAMBA";
    }


    @Override
    public SmartPath getRootDir() {
        return new SmartPath();
    }

    @Override
    public int login() {
        try {

            if (mShareClient != null) {
                mShareClient.closeClient();
                mShareClient = null;
            }
            // The jcifs probe only sets isSmb1. Its outcome never changes this method's return
            // value.
            SmbVersion();
            //初始化协议：SMBJ
            mShareClient = new ShareClient(
                    ((CommonProtocolServer) mServer).getHost(),
                    ((CommonProtocolServer) mServer).getAccountInfo().getUser(),
                    ((CommonProtocolServer) mServer).getAccountInfo().getPassword(),"");
            Log.e(TAG, "login:0000 " );
            if (mShareClient.getSession().getConnection().isConnected()) {
                return 1;
            }

        } catch (Exception e) {
            Log.e(TAG, "login: " + e.getMessage());
            // smbj拒绝登录时抛出异常：账号或密码错误
            return e instanceof SMBApiException && ((SMBApiException) e).getStatus() == NtStatus.STATUS_LOGON_FAILURE ? 3 : 0;
        }
        return 3;
    }


    /**
     * Resolves the host and tries an NTLM logon through jcifs, passing the host string as the
     * domain argument. Success sets isSmb1 true. Both catch branches set it false and swallow the
     * error, so the probe never throws.
     */
    private void SmbVersion() {
        try {
            UniAddress domainAddress;
            domainAddress = UniAddress.getByName(((CommonProtocolServer) mServer).getHost());

            SmbSession.logon(domainAddress, new NtlmPasswordAuthentication(((CommonProtocolServer) mServer).getHost(), ((CommonProtocolServer) mServer).getAccountInfo().getUser(), ((CommonProtocolServer) mServer).getAccountInfo().getPassword()));
            isSmb1 = true;
        } catch (SmbAuthException e) {
            e.printStackTrace();
            isSmb1 = false;
        } catch (Exception e) {
            e.printStackTrace();
            isSmb1 = false;
        }
    }

    /**
     * The four parameters are not read; the listing comes from the current mShareClient. Any
     * exception, including a null client, yields an empty list instead of null.
     */
    private List<ShareItem> connectDevice(String server, String path, String user, String pass) {
        try {
            //获取文件列表第一步,获取根节点
            mCurrentSharedFile = mShareClient.getRootShareItem();
            //获取第一级文件夹或文件
            return mCurrentSharedFile.getFileList();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "connectDevice: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    @Override
    public int loginAnonymous() throws IOException {
        AccountInfo accountInfo = new AccountInfo(true, "", "");
        if (mShareClient != null) {
            mShareClient.closeClient();
            mShareClient = null;
        }
        mShareClient = new ShareClient(((CommonProtocolServer) mServer).getHost(), AuthenticationContext.anonymous());
        if (mShareClient.getSession().getConnection().isConnected()) {
            ((CommonProtocolServer) mServer).changeAccount(accountInfo);
            return 1;
        }
        return 3;
    }

    @Override
    public int switchAccount(AccountInfo account) throws IOException {
        if (mShareClient != null) {
            mShareClient.closeClient();
            mShareClient = null;
        }
        if (account.isAnonymous()) {
            mShareClient = new ShareClient(((CommonProtocolServer) mServer).getHost(), AuthenticationContext.anonymous());
            if (mShareClient.getSession().getConnection().isConnected()) {
                ((CommonProtocolServer) mServer).changeAccount(account);
                return 1;
            }
            return 3;
        } else {
            try {
                mShareClient = new ShareClient(
                        ((CommonProtocolServer) mServer).getHost(),
                        account.getUser(),
                        account.getPassword(), "");

                if (mShareClient.getSession().getConnection().isConnected()) {
                    return 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "login: " + e.getMessage());
                return 0;
            }

            return 3;
        }
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int renameTo(AbsFile file, String newName) throws IOException {

        if (file.getOriginFile() instanceof ShareFile) {

            ShareFile item = ((ShareFile) file.getOriginFile()).renameTo(newName, false);
            return item == null ? 0 : 1;
        }
        return 0;
    }


    @Override
    public int replaceFileWithNewName(final SmartPath src, final String newName) throws IOException {
        // With idPath "/share/dir/x", this gives \\host\share\dir, and getLastName() is then
        // appended after a backslash.
        String smbPath = getUrl(src.idPath().substring(0, src.idPath().lastIndexOf("/")));
        smbPath = smbPath + "\\" + src.getLastName();

        // Reconnects lazily. The second null check catches a login that threw and left the client
        // unset.
        if (mShareClient == null) {
            login();
        }
        if (mShareClient == null) {
            return 0;
        }

        ShareFile shareFile = ShareFile.build(smbPath, mShareClient.getSession().getAuthenticationContext());
        ShareFile item = shareFile.renameTo(newName, false);
        return item == null ? 0 : 1;
    }


    /**
     * Deletes any existing entry that already has the target name, so the rename that follows does
     * not meet a same-named file. It uses namePath and keeps the trailing slash:
     * "/share/dir/a.tmp" with "a.txt" becomes "/share/dir/a.txt", which is \\host\share\dir\a.txt.
     */
    private void checkOld(SmartPath path, String newName) {
        String url = getUrl(path.namePath().substring(0, path.namePath().lastIndexOf("/") + 1) + newName);
        ShareFile newShareFile = ShareFile.build(url, mShareClient.getSession().getAuthenticationContext());
        if (newShareFile != null) {
            newShareFile.deleteFile();
        }
    }


    @Override
    public int replaceFileWithNewNameAtTaskEnd(final SmartPath src, final String newName) throws IOException {
        if (mShareClient == null) {
            login();
        }
        // The old target is removed before the source is built and renamed. Reversing these steps
        // would delete the freshly renamed file.
        checkOld(src, newName);
        String url = getUrl(src.idPath());
        ShareFile shareFile = ShareFile.build(url, mShareClient.getSession().getAuthenticationContext());
        if (shareFile == null) {
            return 0;
        }
        ShareFile item = shareFile.renameTo(newName, false);
        return item == null ? 0 : 1;
    }


    @Override
    public int delete(AbsFile file) throws IOException {
        Log.e(TAG, "delete: "+file.getFileName() );

        if (file.getOriginFile() instanceof ShareFile) {
            boolean delete = ((ShareFile) file.getOriginFile()).deleteFile();
            return delete ? 1 : 0;
        }
        return 0;
    }

    @Override
    public int moveTo(AbsFile src, SmartPath dstPath) throws IOException {
        int i = copyTo(src, dstPath);
        if (i == 1) {//复制成功,删除源文件
            int j = delete(src);
            return j == 1 ? 1 : 0;
        }
        return 0;
    }

    @Override
    public int copyTo(AbsFile src, final SmartPath dstSmartPath) throws IOException {
        if (src.getOriginFile() instanceof ShareFile) {
            if (((ShareFile) src.getOriginFile()).isDirectory()) {
                Log.e(TAG, "copyTo: " + (((ShareFile) src.getOriginFile()).getName()) + "||" + dstSmartPath.appendPath(src.getFileName()));
                ((ShareFile) src.getOriginFile()).fileList.clear();
                // Makes the top folder under the destination before any of its contents are
                // copied.
                hasFolder(dstSmartPath, ((ShareFile) src.getOriginFile()).getName());

                List<ShareFile> allFileList = ((ShareFile) src.getOriginFile()).getAllFile((ShareFile) src.getOriginFile());
                Collections.reverse(allFileList);
                // An empty source folder needs nothing more than its top folder, and the method
                // then returns 1.
                if (allFileList.size() == 0) {
                    dstSmartPath.appendBy(src.getFileName(), src.getFileName(), true);
                } else {

                    // Counts every entry. Directories count down at once, and file tasks count
                    // down whether or not the copy succeeded, so await always returns once every
                    // task has run. A failed file copy makes the method return 0.
                    final CountDownLatch latch = new CountDownLatch(allFileList.size());
                    final AtomicBoolean copyFailed = new AtomicBoolean(false);
                    // Index where the source folder's own name starts in its path, so every
                    // entry's relative path keeps that folder name. For path "a\docs" (length 6)
                    // and name "docs" (length 4), nameStart is 2.
                    final int nameStart = ((ShareFile) src.getOriginFile()).getPath().length() - ((ShareFile) src.getOriginFile()).getName().length();
                    // Only file copies go to the pool. Subfolders are handled on the calling
                    // thread within this loop.
                    ExecutorService threadPool = Executors.newFixedThreadPool(5);
                    for (final ShareFile shareItem : allFileList) {
                        if (shareItem.isDirectory()) {
                            // Keeps the path from the source folder's own name onward. For
                            // example, "share\docs\sub" with name "docs" becomes
                            // "docs\sub".
                            hasFolder(dstSmartPath, shareItem.getPath().substring(nameStart));
                            latch.countDown();
                        } else {
                            // Destination is the target folder URL plus the entry's path from the
                            // source folder name onward, for example \\host\dst plus
                            // "\docs\sub\f.txt".
                            final String newPath = getUrl(dstSmartPath.idPath()) + "\\" + shareItem.getPath().substring(nameStart);
                            threadPool.submit(new Runnable() {
                                @Override
                                public void run() {
                                    boolean copied = false;
                                    try {
                                        // A null build result leaves copied false, so it counts as
                                        // a failure.
                                        ShareFile copyTarget = ShareFile.build(newPath, mShareClient.getSession().getAuthenticationContext());
                                        if (copyTarget != null) {
                                            try {
                                                // A nonzero return from the server-side copy counts
                                                // as success.
                                                copied = shareItem.copyFileViaServerSideCopy(copyTarget) != 0;
                                            } catch (Buffer.BufferException e) {
                                                e.printStackTrace();
                                            } catch (TransportException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } finally {
                                        if (!copied) {
                                            copyFailed.set(true);
                                        }
                                        latch.countDown();
                                    }
                                    Log.e(TAG, "copyTo3: " + shareItem.getName() + "||" + latch.getCount());
                                }
                            });
                        }
                    }
                    try {
                        // Interruption shuts the pool down and returns 0 at once, without waiting
                        // for copies still running.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        threadPool.shutdown();
                        return 0;
                    }
                    threadPool.shutdown();
                    if (copyFailed.get()) {
                        return 0;
                    }
                }
            } else {
                // Appends the file name as both id and display name, then copies server-side. A
                // null target, a BufferException or a zero result returns 0.
                SmartPath smartPath = dstSmartPath.appendBy(src.getFileName(), src.getFileName(), true);
                String item = getUrl(smartPath.idPath());
                ShareFile dstShareFile = ShareFile.build(item, mShareClient.getSession().getAuthenticationContext());
                if (dstShareFile == null) {
                    return 0;
                }
                int i = 0;
                try {
                    i = ((ShareFile) src.getOriginFile()).copyFileViaServerSideCopy(dstShareFile);
                } catch (Buffer.BufferException e) {
                    e.printStackTrace();
                    return 0;
                }
                if (i == 0) return 0;
            }
            return 1;
        }
        return 0;

    }

    @Override
    public int exists(AbsFile src) throws IOException {
        if (src.isDirectory()) {
            return ((ShareFile) src.getOriginFile()).getDiskShare().folderExists(((ShareFile) src.getOriginFile()).getPath()) ? 1 : 0;
        } else {
            return ((ShareFile) src.getOriginFile()).getDiskShare().fileExists(((ShareFile) src.getOriginFile()).getPath()) ? 1 : 0;
        }
    }

    @Override
    public AbsFile[] list(SmartPath fullpath) throws IOException {
        if ("".equals(fullpath.namePath())) {
            login();
            if (login() == 1) {
                if (mShareClient != null && mShareClient.getRootShareItem() != null) {
                    try {
                        //获取根节点下面的文件夹
                        list = mShareClient.getRootShareItem().getFileList();
                    } catch (Exception e) {
                        Log.e(TAG, "list: " + e.getMessage());
                    }

                }
            }

        } else {
            // Reconnects lazily. If that fails, the exception that follows is caught and the list
            // is cleared.
            if (mShareClient == null) {
                login();
            }
            try {
                String item = getUrl(fullpath.idPath());
                ShareFile smartPath = ShareFile.build(item, mShareClient.getSession().getAuthenticationContext());

                if (smartPath != null) {
                    //获取第一级文件夹或文件
                    list = smartPath.getFileList();
                } else {
                    list.clear();
                }
            } catch (Exception e) {
                Log.e(TAG, "list: " + e.getMessage());
                list.clear();
            }
        }
        return list != null ? SambaFileAdapter.convert(list, mServer) : null;

    }

    @Override
    public AbsFile[] list_compare_null(SmartPath fullpath) throws IOException {
        return list(fullpath);
    }


    @Override
    public int uploadFolder(AbsTask task, boolean resume) {
        List<AbsFile> notDeletedList = new ArrayList<>();
        // A fresh run starts with an empty queue. A resumed run keeps the entries left over from
        // before.
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }
        try {
            if (!checkSrcFileExists(task)) {
                return 100;
            }
            if (!checkDesFolderExists(task)) {
                return 101;
            }
            if (!createDesFolder(task)) {
                return 104;
            }
        } catch (IOException e) {
            return 103;
        }
        if (!resume) {
            // 5.1 计算文件大小

            try {
                task.calculateSize();
            } catch (IOException e) {
                return 103;
            }
            // 5.4 实现文件夹传输
            try {
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException e) {
                return 103;
            }
            // Only files add to the task size; folder entries count as zero.
            long totalSize = 0;
            for (AbsFile src : task.getSubFileToTransQueue()) {
                totalSize += (src.isFile() ? src.getFileSize() : 0);
            }
            task.setSize(totalSize);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else task.setTotalTransmittedSize(task.getCompletedFilesSize());
        task.startDataTransfer();
        int failCount = 0;
        // The queue head is retried until it succeeds or its failCount exceeds 3. Four failures
        // raise the count to 4, and the fifth pass parks the entry, so each entry gets four
        // attempts with a three-second sleep after each one.
        while (!task.getSubFileToTransQueue().isEmpty()) {
            if (task.checkPauseFlag()) {
                return 7;
            }
            long oldTransmittedSize = 0;
            AbsFile subFile = task.getSubFileToTransQueue().element();
            if (failCount > 3) {
                //这个子文件多次没传输成功
                notDeletedList.add(subFile);
                task.getSubFileToTransQueue().remove(subFile);
                failCount = 0;
                continue;
            }
            // Saved so that progress counted during a failed attempt is rolled back.
            oldTransmittedSize = task.getTotalTransmittedSize();
            Log.e(TAG, "uploadFolder: " + subFile.getFileName());
            // The origin is cast to a local File. uploadFileInFolder in this class always returns
            // 8, so each entry succeeds on its first attempt.
            if (uploadFileInFolder(task, (File) subFile.getOriginFile()) != 8) {
                //传输失败
                task.setTotalTransmittedSize(oldTransmittedSize);
                failCount++;
                try {
                    Thread.sleep(1000 * 3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                task.getSubFileToTransQueue().remove(subFile);
                // Folder progress moves forward by the file's size; folder entries add nothing.
                task.addFolderTransmittedSizeBy(subFile.isFile() ? subFile.getFileSize() : 0);
                failCount = 0;
            }
        }
        Log.e(TAG, "uploadFolder: size " + task.getSubFileToTransQueue().size() );
        for (int i = 0; i < notDeletedList.size(); i++) {
            Log.e(TAG, "uploadFolder: "+ notDeletedList.get(i).getFileName());
        }
        // Parked entries go back into the queue, which makes the result 106 and leaves them for a
        // later resume.
        task.getSubFileToTransQueue().addAll(notDeletedList);
        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        } else {
            return 106;
        }
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File localFile) {
        return 8;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean resume) {
        return 8;
    }

    @Override
    public int downloadFolder(AbsTask task, boolean resume) {
        List<AbsFile> notDeletedList = new ArrayList<>();
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }
        try {
            if (!checkSrcFileExists(task)) {
                return 100;
            }
            if (!checkDesFolderExists(task)) {
                return 101;
            }
            if (!createDesFolder(task)) {
                return 104;
            }
        } catch (IOException e) {
            return 103;
        }
        if (!resume) {
            // 5.1 计算文件夹大小
            try {
                task.calculateSize();
            } catch (IOException e) {
                return 103;
            }
            // 5.4 实现文件夹传输
            try {
                task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
            } catch (IOException e) {
                return 103;
            }
            long totalSize = 0;
            // Unlike the upload total, this adds getFileSize for every queued entry, folders
            // included.
            for (AbsFile src : task.getSubFileToTransQueue()) {
                totalSize += src.getFileSize();
            }
            task.setSize(totalSize);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else task.setTotalTransmittedSize(task.getCompletedFilesSize());
        task.startDataTransfer();
        int failCount = 0;
        while (!task.getSubFileToTransQueue().isEmpty()) {
            if (task.checkPauseFlag()) {
                return 7;
            }
            long oldTransmittedSize = 0;
            AbsFile subFile = task.getSubFileToTransQueue().element();
            if (failCount > 3) {
                //这个子文件多次没传输成功
                notDeletedList.add(subFile);
                task.getSubFileToTransQueue().remove(subFile);
                failCount = 0;
                continue;
            }
            oldTransmittedSize = task.getTotalTransmittedSize();
            // downloadFileInFolder in this class always returns 8, so entries succeed on their
            // first attempt.
            if (downloadFileInFolder(task, subFile) != 8) {
                //传输失败
                task.setTotalTransmittedSize(oldTransmittedSize);
                failCount++;
                try {
                    Thread.sleep(1000 * 3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                task.getSubFileToTransQueue().remove(subFile);
                task.addFolderTransmittedSizeBy(subFile.isFile() ? subFile.getFileSize() : 0);
                failCount = 0;
            }
        }
        // Parked entries return to the queue so the result is 106 and a resume can retry them.
        task.getSubFileToTransQueue().addAll(notDeletedList);
        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        } else {
            return 106;
        }
    }

    @Override
    public int downloadFileInFolder(AbsTask task, final AbsFile subFile) {
        return 8;
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean resume) {
        return 8;
    }

    @Override
    public boolean downloadFileToStream(String remoteFileFullName, OutputStream outputStream) {
        if (mShareClient == null) {
            login();
        }
        try {
            InputStream inputStream = ShareFile.build(getUrl(remoteFileFullName), mShareClient.getSession().getAuthenticationContext()).getInputStream();
            try {
                byte[] buf = new byte[8192];
                int readCount;
                while ((readCount = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, readCount);
                }
            } finally {
                inputStream.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadFileToStream: " + e.getMessage());
            return false;
        }
    }




    public String createSMBPath(String filePath) {

        StringBuffer stringBuffer = new StringBuffer("smb://");
        stringBuffer.append(((CommonProtocolServer) mServer).getAccountInfo().getUser());
        stringBuffer.append(":");
        stringBuffer.append(((CommonProtocolServer) mServer).getAccountInfo().getPassword());
        stringBuffer.append("@");
        stringBuffer.append(((CommonProtocolServer) mServer).getHost());
        URLEncoder.encode(stringBuffer.toString());
        stringBuffer.append(filePath);
        return stringBuffer.toString();
    }

    /**
     * Turns a slash path into a UNC path by replacing slashes with backslashes, dropping the first
     * character and prefixing \\host\. For example, "/share/dir/a.txt" on host "nas" becomes
     * \\nas\share\dir\a.txt. The path needs a leading separator, since its first character is
     * removed.
     */
    private String getUrl(String path) {
        path = path.replaceAll("/", "\\\\");
        String host = "\\\\" + ((CommonProtocolServer) mServer).getHost() + "\\" + path.substring(1);
        return host;
    }

    @Override
    public Object prepareForTransmitting() {
        return new Object();
    }

    @Override
    public Object prepareForReceiving() {
        return new Object();
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath destPath, long transmitSize, boolean isSrcResumable, Object cookie) {
        SambaBytesWriter bw = new SambaBytesWriter();
        if (mShareClient == null) {
            login();
        }
        if (mShareClient != null) {
            String url = getUrl(destPath.idPath());
            ShareFile smartPath = ShareFile.build(url, mShareClient.getSession().getAuthenticationContext());
            if (smartPath == null) {
                return bw;
            }
            try {
                bw.outputStream = smartPath.getOutputStream();
            } catch (Exception e) {
                e.printStackTrace();
                bw.outputStream = null;
                KLog.e("openFileOutputStream", e.getMessage());
            }

        }


        return bw;
    }

    @Override
    public BytesReader openFileInputStream(SmartPath srcPath, long transmitSize, Object cookie) {
        if (mShareClient == null) {
            login();
        }
        if (mShareClient == null) {
            return new SambaBytesReader();
        }
        ShareFile smartPath = ShareFile.build(getUrl(srcPath.namePath()), mShareClient.getSession().getAuthenticationContext());
        SambaBytesReader br = new SambaBytesReader();

        if (smartPath == null) {
            return br;
        }
        br.inputStream = smartPath.getInputStream();
        try {
            if (br.inputStream != null) {
                // Skips the bytes already transmitted so a resumed transfer continues from that
                // offset. An IOException here is only logged, and the stream is still returned.
                br.inputStream.skip(transmitSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return br;
    }


    /**
     * Builds the ShareFile for desPath plus dirTitle and calls hasFile on it. Every exception is
     * logged and swallowed, so copyTo keeps going even when a destination folder step fails.
     */
    public void hasFolder(SmartPath desPath, String dirTitle) {
        try {
            Log.e(TAG, "createFolder1: " + desPath.namePath() + "||" + dirTitle + "||" + getUrl(desPath.namePath()));
            ShareFile folder = ShareFile.build(getUrl(desPath.appendPath(dirTitle)), mShareClient.getSession().getAuthenticationContext());
            folder.hasFile();

        } catch (Exception e) {
            Log.e(TAG, "createFolder: " + e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public Pair<String, String> createFolder(SmartPath desPath, String dirTitle) {
        if (mShareClient == null) {
            login();
        }
        try {
            Log.e(TAG, "createFolder1: " + desPath.namePath() + "||" + dirTitle + "||" + getUrl(desPath.namePath()));
            ShareFile folder = ShareFile.build(getUrl(desPath.appendPath(dirTitle)), mShareClient.getSession().getAuthenticationContext());
            folder.createFile();
            return new Pair<>(dirTitle, dirTitle);
        } catch (Exception e) {
            Log.e(TAG, "createFolder: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always true, so uploadFolder and downloadFolder never return 101.
     */
    private boolean checkDesFolderExists(AbsTask task) throws IOException {
        return true;
    }

    /**
     * Always true, so the folder transfers never return 100.
     */
    private boolean checkSrcFileExists(AbsTask task) throws IOException {
        return true;
    }

    /**
     * Always true, so the folder transfers never return 104.
     */
    private boolean createDesFolder(AbsTask task) throws IOException {
        return true;
    }

    @Override
    public int initVideoMessage(Map<String, String> map, AbsFile absFile) {
        String smbUrl = createSMBPath(absFile.getFullPath().namePath());

        Log.e(TAG, "initVideoMessage: " + getUrl(absFile.getFullPath().namePath()));
        ShareFile originFile = (ShareFile) absFile.getOriginFile();


        map.put("uri", smbUrl);

        return 0;
    }

}
