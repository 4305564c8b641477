package cn.fentelin.imageloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files in one folder, one a key (named by the key's MD5). A read marks the file as used; when the
 * folder grows past maxSize the least recently used files go first.
 */
public class DiskLruCache {
    private final File directory;
    private final long maxSize;

    public DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
        directory.mkdirs();
    }

    /** Where the entry for this key lives (it may not exist yet). */
    public File getFile(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(directory, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entry's bytes, or null when there is none. */
    public InputStream getDiskCacheInputStream(String key) throws IOException {
        File file = getFile(key);
        if (!file.exists()) return null;
        file.setLastModified(System.currentTimeMillis());
        return new FileInputStream(file);
    }

    /** Makes tmp the entry for key, then drops least recently used entries past maxSize. */
    public synchronized void commit(File tmp, String key) {
        tmp.renameTo(getFile(key));
        File[] files = directory.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long size = 0;
        for (File f : files) {
            size += f.length();
            if (size > maxSize) f.delete();
        }
    }

    public long size() {
        long size = 0;
        for (File f : directory.listFiles()) size += f.length();
        return size;
    }

    /** Deletes everything inside dir, recursively. */
    public static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("not a readable directory: " + dir);
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            if (!file.delete()) throw new IOException("failed to delete file: " + file);
        }
    }
}
