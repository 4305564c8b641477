/*
 * Copies a tree of Android assets onto the file system and deletes directory trees. assetsCopy
 * recurses through listed asset children, building both source and target paths with join. At each
 * leaf it streams the asset into a new file through write. deleteFile removes a tree depth-first,
 * children before their directory.
 */
package org.lorrenia.ws.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyUtil {
    private Context mContext;

    public CopyUtil(Context context) {
        mContext = context;
    }

    /**
     * 从assets目录拷贝文件到其他目录(内存)
     *
     * @param assetsPath asset路径
     * @param targetPath 目标路径
     * @param rewrite    为true时跳过已存在的目标文件
     * @throws IOException 如果捕捉文件操作IO异常
     */
    public void assetsCopy(final String assetsPath, final String targetPath,
            final boolean rewrite) throws IOException {
        AssetManager assetManager = mContext.getAssets();
        String[] files = assetManager.list(assetsPath);

        // AssetManager.list gives an empty array for a plain file, so any path with no listed
        // children is handled as a file to copy.
        boolean isFile = files.length == 0;

        if (isFile) {
            File targetFile = new File(targetPath);
            /** 文件已存在且rewrite为true时跳过 **/
            if (rewrite && targetFile.exists()) {
                return;
            }
            // 创建目标文件的所有父目录
            targetFile.getParentFile().mkdirs();
            // 创建目标文件
            targetFile.createNewFile();

            // write closes both the asset stream and the file stream, even when a read or write
            // fails.
            write(assetManager.open(assetsPath), new FileOutputStream(
                    targetFile));
        } else {
            for (String file : files) {
                assetsCopy(join(assetsPath, file),
                        join(targetPath, file), rewrite);
            }
        }
    }

    /**
     * Inserts exactly one separator unless one side already supplies it, e.g. join("ws",
     * "index.html") gives "ws/index.html" and join("ws/", "a") gives "ws/a".
     */
    private static String join(final String path1, final String path2) {
        StringBuilder sb = new StringBuilder();
        if (path1.length() > 0 &&
                path1.charAt(path1.length() - 1) == File.separatorChar) {    //  path1以分隔符结尾
            sb.append(path1).append(path2);
        } else if (path2.length() > 0 && path2.charAt(0) == File.separatorChar) {    //  path2以分隔符开头
            sb.append(path1).append(path2);
        } else {
            sb.append(path1).append(File.separatorChar).append(path2);
        }

        return sb.toString();
    }

    /**
     * 删除整个文件夹
     *
     * @param f 要删除的文件/文件夹
     */
    public void deleteFile(File f) {
        // Children go first because File.delete cannot remove a non-empty directory; listFiles
        // returns null on an I/O error, and every delete result is ignored.
        if (f.isDirectory()) {
            File[] childs = f.listFiles();
            if (childs != null) {
                for (File file : childs) {
                    deleteFile(file);
                }
            }
            f.delete();
        } else {
            f.delete();
        }
    }

    /**
     * 写入数据
     *
     * @param in  输入流
     * @param out 输出流
     * @throws IOException 文件IO异常
     */
    private void write(InputStream in, OutputStream out) throws IOException {
        // Copies in 4 KB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[4 * 1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}
