package cn.fentelin.unetworking.transport.util;

/**
 * Name and path rules of the transport layer.
 */
public class FileUtil {

    /**
     * Extension code of the name: 11 image, 12 audio, 13 video, 14 document, 10 other.
     */
    public static int getFileExtension(String fileName) {
        return cn.fentelin.ufile.util.FileUtil.getFileExtension(fileName);
    }

    /**
     * The folder part of a path, e.g. "/a/b/c.jpg" gives "/a/b".
     */
    public static String getFolderPath(String filePath) {
        int index = filePath.lastIndexOf('/');
        return index < 0 ? "" : filePath.substring(0, index);
    }

    /**
     * Equal names or paths when a trailing "/" is ignored, e.g. "/a/DCIM/" and "/a/DCIM".
     */
    public static boolean fileNameEqualsIgnoreEnding(String name1, String name2) {
        return trimEnding(name1).equals(trimEnding(name2));
    }

    private static String trimEnding(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
