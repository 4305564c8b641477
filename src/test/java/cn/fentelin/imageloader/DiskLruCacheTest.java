/*
 * Checks that DiskLruCache evicts by file modification time once its total size passes the limit,
 * and that deleteContents empties it; put fixes each entry's time so the order does not depend on
 * the clock.
 */
package cn.fentelin.imageloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropsTheLeastRecentlyUsedPastMaxSize() throws Exception {
        // A limit of 25 with 10-byte entries lets two entries stay, so the third commit must drop
        // one.
        DiskLruCache cache = new DiskLruCache(tmp.newFolder("cache"), 25);
        put(cache, "a", 1000);
        put(cache, "b", 2000);
        cache.getFile("a").setLastModified(3000); // "a" read after "b" was written
        put(cache, "c", 4000);
        try (InputStream in = cache.getDiskCacheInputStream("a")) {
            assertNotNull(in);
        }
        // Of a at 3000, b at 2000 and c, b's time is the oldest, so b is dropped, leaving 20
        // bytes.
        assertNull(cache.getDiskCacheInputStream("b"));
        assertEquals(20, cache.size());
        DiskLruCache.deleteContents(cache.getFile("a").getParentFile());
        assertEquals(0, cache.size());
    }

    private void put(DiskLruCache cache, String key, long time) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[10]);
        cache.commit(f, key);
        cache.getFile(key).setLastModified(time);
    }
}
