/*
 * Maps the app's path and transfer operations onto one OSS bucket. getClient builds a single
 * client on first use from the server's region and keys, and later requests reuse it; paths become
 * keys through toKey and toPrefix, with a trailing slash marking a folder. Listings follow the
 * paging marker until a result is no longer truncated. Transfers move whole objects: uploads put a
 * local file, downloads stream an object into a local file, and folder transfers repeat that for
 * each entry, returning 8 on success and codes from 100 up on failure, as AbsTask reads them.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.OSSFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.StreamReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.OSSBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One bucket through the Aliyun OSS SDK. A path "/a/b.txt" is the object key "a/b.txt"; a folder
 * "/a" is the prefix "a/" (with an empty "a/" object once it is created here). Renames, moves and
 * copies are server-side copies, followed by deletes of the sources for renames and moves.
 */
public class OSSProtocol extends IProtocol {
    private static final String TAG = "OSSProtocol";
    /**
     * Ends every folder key and is the listing delimiter, which makes OSS group deeper keys into
     * common prefixes.
     */
    private static final String DELIMITER = "/";

    /**
     * Type code given by the creator and reported by getType and getTypeString, so the same class
     * can stand for more than one type.
     */
    private int mType;
    private OSSClient mClient;

    public OSSProtocol(Context context, AbsRemoteServer server, int type) {
        super(context, server);
        mType = type;
    }

    private OSSServer getServer() {
        // The server handed to the constructor must be an OSSServer, or this cast throws.
        return (OSSServer) mServer;
    }

    private String getBucket() {
        return getServer().getBucketName();
    }

    /**
     * synchronized so that two threads asking at once still create only one client.
     */
    private synchronized OSSClient getClient() {
        if (mClient == null) {
            // The region is the bucket's extranet endpoint, e.g. oss-cn-hangzhou.aliyuncs.com
            mClient = new OSSClient(appContext, "https://" + getServer().getRegion(),
                    new OSSPlainTextAKSKCredentialProvider(getServer().getAccessKeyId(), getServer().getAccessKeySecret()));
        }
        return mClient;
    }

    /**
     * "/a/b" gives "a/b"; the root gives "".
     */
    private static String toKey(SmartPath path) {
        String namePath = path.namePath();
        return namePath.length() > 0 ? namePath.substring(1) : "";
    }

    private static String toKey(AbsFile file) {
        // A folder "/a" gives "a/", matching its marker object and the prefix of its contents; a
        // file keeps the plain key.
        return toKey(file.getFullPath()) + (file.isDirectory() ? DELIMITER : "");
    }

    private static String toPrefix(SmartPath dir) {
        // The root gives "" so a listing covers the whole bucket; "/a/b" gives "a/b/".
        return dir.getDepth() == 0 ? "" : toKey(dir) + DELIMITER;
    }

    private static IOException toIOException(Exception e) {
        Log.e(TAG, "oss request failed: " + e);
        return new IOException(e);
    }

    /**
     * All pages of a listing; with the delimiter only the direct children.
     */
    private List<ListObjectsResult> listAll(String prefix, boolean delimited) throws IOException {
        List<ListObjectsResult> results = new ArrayList<>();
        // One request object serves all pages; only its marker changes between calls.
        ListObjectsRequest request = new ListObjectsRequest(getBucket(), prefix, null, delimited ? DELIMITER : null, null);
        try {
            ListObjectsResult result;
            do {
                result = getClient().listObjects(request);
                results.add(result);
                // The next page starts after the last key of this one; the loop stops once a
                // result reports no truncation.
                request.setMarker(result.getNextMarker());
            } while (result.isTruncated());
        } catch (Exception e) {
            throw toIOException(e);
        }
        return results;
    }

    private List<String> listKeys(String prefix) throws IOException {
        List<String> keys = new ArrayList<>();
        // Without the delimiter the listing is recursive: the folder's own "a/" object and every
        // key at any depth under it are included.
        for (ListObjectsResult result : listAll(prefix, false)) {
            for (OSSObjectSummary summary : result.getObjectSummaries()) {
                keys.add(summary.getKey());
            }
        }
        return keys;
    }

    private void copyObject(String srcKey, String desKey) throws IOException {
        try {
            getClient().copyObject(new CopyObjectRequest(getBucket(), srcKey, getBucket(), desKey));
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    private void deleteObject(String key) throws IOException {
        try {
            getClient().deleteObject(new DeleteObjectRequest(getBucket(), key));
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    private void putObject(PutObjectRequest request) throws IOException {
        try {
            getClient().putObject(request);
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * Copies an object, or every object under a folder prefix, to desKey; the sources are deleted
     * when move is set.
     */
    private int copyKeys(String srcKey, String desKey, boolean move) throws IOException {
        List<String> keys = new ArrayList<>();
        // A trailing slash means a folder, whose keys are all copied with the source prefix
        // swapped: "a/" to "b/" turns "a/" and "a/sub/x.txt" into "b/" and "b/sub/x.txt".
        if (srcKey.endsWith(DELIMITER)) {
            keys.addAll(listKeys(srcKey));
        } else {
            keys.add(srcKey);
        }
        for (String key : keys) {
            copyObject(key, desKey + key.substring(srcKey.length()));
        }
        // Deletes begin only after every copy succeeded, so a failed copy throws with all sources
        // still in place.
        if (move) {
            for (String key : keys) {
                deleteObject(key);
            }
        }
        return 1;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getTypeString() {
        return IProtocol.getTypeStringByType(mType);
    }

    @Override
    public SmartPath getRootDir() {
        return new SmartPath();
    }

    /**
     * 1 when the bucket can be listed with the keys, 0 otherwise.
     */
    @Override
    public int login() throws IOException {
        try {
            // A one-key listing checks both the keys and the bucket name; errors are logged and
            // reported as 0 instead of thrown.
            getClient().listObjects(new ListObjectsRequest(getBucket(), null, null, DELIMITER, 1));
            return 1;
        } catch (Exception e) {
            Log.e(TAG, "login: " + e);
            return 0;
        }
    }

    @Override
    public int loginAnonymous() throws IOException {
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo accountInfo) throws IOException {
        return 0;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int renameTo(AbsFile file, String newName) throws IOException {
        // The new key sits in the same parent prefix; a folder keeps its trailing slash so
        // copyKeys carries its contents along.
        String desKey = toPrefix(file.getFolder()) + newName + (file.isDirectory() ? DELIMITER : "");
        return copyKeys(toKey(file), desKey, true);
    }

    @Override
    public int replaceFileWithNewName(SmartPath file, String newName) throws IOException {
        // Working on a copy leaves the caller's path untouched while removeLast turns it into the
        // parent folder.
        SmartPath folder = file.copy();
        folder.removeLast();
        // toKey of a SmartPath adds no slash, so this renames a single object.
        return copyKeys(toKey(file), toPrefix(folder) + newName, true);
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath file, String newName) throws IOException {
        // Objects are renamed at once; nothing is deferred to the end of the task.
        return replaceFileWithNewName(file, newName);
    }

    @Override
    public int delete(AbsFile file) throws IOException {
        if (file.isDirectory()) {
            // Removes every key under the folder prefix, including its marker object; an empty
            // listing sends no delete request.
            for (String key : listKeys(toKey(file))) {
                deleteObject(key);
            }
        } else {
            deleteObject(toKey(file));
        }
        return 1;
    }

    @Override
    public int moveTo(AbsFile file, SmartPath desFolder) throws IOException {
        // The destination key is the target folder's prefix plus the name, with the slash kept for
        // folders.
        return copyKeys(toKey(file), toPrefix(desFolder) + file.getFileName() + (file.isDirectory() ? DELIMITER : ""), true);
    }

    @Override
    public int copyTo(AbsFile file, SmartPath desFolder) throws IOException {
        // Same destination key as moveTo, but the sources stay.
        return copyKeys(toKey(file), toPrefix(desFolder) + file.getFileName() + (file.isDirectory() ? DELIMITER : ""), false);
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        try {
            if (file.isDirectory()) {
                // A folder counts as existing when any key starts with its prefix, even if it has
                // no marker object.
                return getClient().listObjects(new ListObjectsRequest(getBucket(), toKey(file), null, null, 1))
                        .getObjectSummaries().isEmpty() ? 0 : 1;
            }
            return getClient().doesObjectExist(getBucket(), toKey(file)) ? 1 : 0;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public AbsFile[] list(SmartPath dir) throws IOException {
        String prefix = toPrefix(dir);
        List<AbsFile> files = new ArrayList<>();
        for (ListObjectsResult result : listAll(prefix, true)) {
            for (String commonPrefix : result.getCommonPrefixes()) {
                // Each common prefix, such as "a/sub/", stands for a subfolder; it carries no size
                // or time, so both are 0.
                files.add(new OSSFileAdapter(mServer, commonPrefix, 0, 0));
            }
            for (OSSObjectSummary summary : result.getObjectSummaries()) {
                // the folder's own "folder/" object is not one of its children
                if (!summary.getKey().equals(prefix)) {
                    files.add(new OSSFileAdapter(mServer, summary.getKey(), summary.getSize(),
                            summary.getLastModified() == null ? 0 : summary.getLastModified().getTime()));
                }
            }
        }
        return files.toArray(new AbsFile[0]);
    }

    @Override
    public AbsFile[] list_compare_null(SmartPath dir) throws IOException {
        try {
            // Failures come back as null, so callers can tell them from an empty folder, which
            // gives an empty array.
            return list(dir);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Pair<String, String> createFolder(SmartPath parent, String folderName) throws IOException {
        String key = toPrefix(parent) + folderName + DELIMITER;
        // A folder is an empty object whose key ends in a slash; a delimited listing of the parent
        // then shows it as a common prefix.
        putObject(new PutObjectRequest(getBucket(), key, new byte[0]));
        return new Pair<>(folderName, folderName);
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean resume) {
        // resume is not consulted, so the whole local file is put again; the start time and status
        // 3 are set before the request.
        task.startDataTransfer();
        return uploadFile(new File(task.getSrcFolder().appendPath(task.getFileName())),
                toPrefix(task.getDesFolder()) + task.getFileName(), task);
    }

    private int uploadFile(File localFile, String key, AbsTask task) {
        try {
            if (localFile.isDirectory()) {
                // A local folder becomes an empty marker object at its key plus a slash.
                putObject(new PutObjectRequest(getBucket(), key + DELIMITER, new byte[0]));
            } else {
                putObject(new PutObjectRequest(getBucket(), key, localFile.getAbsolutePath()));
                // The file's full length is counted in one step after the put returns, so progress
                // jumps from before to after with nothing between.
                task.addTransmittedSizeBy(localFile.length());
            }
            return 8;
        } catch (IOException e) {
            // putObject wraps every SDK failure in an IOException, so this catch covers them all.
            return 103;
        }
    }

    @Override
    public int uploadFolder(AbsTask task, boolean resume) {
        task.startDataTransfer();
        try {
            int result = 8;
            for (AbsFile file : traverseLocalFolder(task)) {
                // One failed entry does not stop the rest; the result becomes 106 and the loop
                // goes on.
                if (uploadFileInFolder(task, (File) file.getOriginFile()) != 8) {
                    result = 106;
                }
            }
            return result;
        } catch (IOException e) {
            return 103;
        }
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File localFile) {
        // the part of the local path below the task's source folder keeps its layout in the bucket
        String relativePath = localFile.getAbsolutePath().substring(task.getSrcFolder().namePath().length() + 1);
        return uploadFile(localFile, toPrefix(task.getDesFolder()) + relativePath, task);
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean resume) {
        task.startDataTransfer();
        return downloadFile(toPrefix(task.getSrcFolder()) + task.getFileName(),
                new File(task.getDesFolder().appendPath(task.getFileName())), task);
    }

    private int downloadFile(String key, File localFile, AbsTask task) {
        if (key.endsWith(DELIMITER)) {
            // A folder key only needs the local folder, already there or created now; 104 when
            // mkdirs fails.
            return localFile.isDirectory() || localFile.mkdirs() ? 8 : 104;
        }
        // FileOutputStream creates or truncates the local file; a missing parent folder throws
        // here and gives 103.
        try (OutputStream outputStream = new FileOutputStream(localFile)) {
            if (!downloadKeyToStream(key, outputStream)) {
                return 103;
            }
        } catch (IOException e) {
            return 103;
        }
        // Counted after the stream is closed, from the size the file now has on disk.
        task.addTransmittedSizeBy(localFile.length());
        return 8;
    }

    @Override
    public int downloadFolder(AbsTask task, boolean resume) {
        task.startDataTransfer();
        try {
            int result = 8;
            for (AbsFile file : traverseRemoteFolder(task)) {
                if (downloadFileInFolder(task, file) != 8) {
                    result = 106;
                }
            }
            return result;
        } catch (IOException e) {
            return 103;
        }
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile remoteFile) {
        // The source prefix is cut off the key: "a/b/c.txt" under "a/" goes to "b/c.txt" in the
        // destination folder, and folder keys keep their slash so they take the mkdirs branch.
        String relativePath = toKey(remoteFile).substring(toPrefix(task.getSrcFolder()).length());
        return downloadFile(toKey(remoteFile), new File(task.getDesFolder().appendPath(relativePath)), task);
    }

    @Override
    public boolean downloadFileToStream(String remoteFilePath, OutputStream outputStream) {
        return downloadKeyToStream(toKey(new SmartPath(remoteFilePath, remoteFilePath, true)), outputStream);
    }

    private boolean downloadKeyToStream(String key, OutputStream outputStream) {
        // Only the object's stream is closed here; the output stream belongs to the caller and
        // stays open.
        try (InputStream inputStream = getClient().getObject(new GetObjectRequest(getBucket(), key)).getObjectContent()) {
            byte[] buffer = new byte[8192];
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadFileToStream: " + e);
            // Every failure, SDK or I/O, is logged and reported as false.
            return false;
        }
    }

    @Override
    public Object prepareForTransmitting() {
        // Each call gives a fresh placeholder; the open methods here take a connection argument
        // but do not use it.
        return new Object();
    }

    @Override
    public Object prepareForReceiving() {
        return new Object();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath path, long offset, Object connection) {
        StreamReader reader = new StreamReader();
        GetObjectRequest request = new GetObjectRequest(getBucket(), toKey(path));
        if (offset > 0) {
            // Reads from offset to the end of the object; at offset 0 no range is set and the
            // whole object is read.
            request.setRange(new Range(offset, Range.INFINITE));
        }
        try {
            reader.inputStream = getClient().getObject(request).getObjectContent();
        } catch (Exception e) {
            // On failure the reader is returned with no stream set.
            Log.e(TAG, "openFileInputStream: " + e);
        }
        return reader;
    }

    /**
     * The bytes go to a cache file, which becomes the object when the writer is closed.
     */
    @Override
    public BytesWriter openFileOutputStream(final SmartPath path, long size, boolean append, Object connection) {
        try {
            // size, append and connection are not used; the data reaches the bucket only through
            // upload, which puts the whole cache file under the path's key.
            final File cacheFile = File.createTempFile("oss", null, appContext.getCacheDir());
            return new OSSBytesWriter(cacheFile) {
                @Override
                protected void upload() throws IOException {
                    putObject(new PutObjectRequest(getBucket(), toKey(path), cacheFile.getAbsolutePath()));
                }
            };
        } catch (IOException e) {
            // If no cache file can be made, null is returned instead of a writer.
            return null;
        }
    }

    /**
     * "uri" is a signed URL of the object, valid for an hour.
     */
    @Override
    public int initVideoMessage(Map<String, String> map, AbsFile file) {
        try {
            // The key comes from the file's path, with a slash for a folder; 0 means the URL was
            // added, 1 that signing failed.
            map.put("uri", getClient().presignConstrainedObjectURL(getBucket(), toKey(file), 3600));
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
