package cn.fentelin.imageutils;

import java.io.OutputStream;

/** Fetches the bytes of an image named by a key. */
public interface StreamDownloader {
    String getURLString(String data);

    boolean downloadToStream(String keyData, OutputStream outputStream);
}
