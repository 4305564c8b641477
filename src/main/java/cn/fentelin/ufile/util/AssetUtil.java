/*
 * Reads a packaged asset fully into memory in 4 KB chunks.
 */
package cn.fentelin.ufile.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtil {
    /** The whole asset as UTF-8 text, or null when it can't be read. */
    public static String readAsset(Context context, String fileName) {
        // The stream closes on every path. A missing or unreadable asset throws IOException, which
        // yields null.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 only at the end of the stream.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }
}
