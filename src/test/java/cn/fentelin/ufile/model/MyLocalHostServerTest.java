/*
 * Runs the local server singleton against real files in a fresh time-stamped folder under its
 * internal storage root, made before each test. Files are listed, created, renamed, copied, moved
 * and deleted through the server's API and the returned AbsFile objects, then the results are
 * checked on disk with java.nio. The search test shows that a search from the storage root reaches
 * into subfolders, while a search from a folder below it returns only that folder's direct
 * entries.
 */
package cn.fentelin.ufile.model;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Local browsing and file operations, back end: the local server as the program gets it, on real files under the storage root. */
@RunWith(RobolectricTestRunner.class)
public class MyLocalHostServerTest {
    private MyLocalHostServer server;
    private SmartPath root;
    private SmartPath dir;

    @Before
    public void setUp() {
        server = MyLocalHostServer.getInstance();
        root = server.getInternalRootDir();
        // The storage root is created first so the folder can be made inside it.
        new File(root.namePath()).mkdirs();
        String name = "t" + System.nanoTime();
        assertNotNull(server.createFolder(root, name, null));
        // Each test works in its own folder, so leftovers from earlier runs do not change the
        // listings.
        dir = root.appendBy(name, name, false);
    }

    @Test
    public void listCreateRenameCopyMoveDelete() throws Exception {
        server.createFolder(dir, "a", null);
        server.createFolder(dir, "b", null);
        SmartPath a = dir.appendBy("a", "a", false);
        SmartPath b = dir.appendBy("b", "b", false);
        // The file is written straight to disk with 5 bytes, which the listed size must then
        // match.
        Files.write(new File(a.appendPath("x.txt")).toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        final List<String> events = new ArrayList<>();
        // Creating a folder that already exists reports onFolderExists with that folder's path,
        // and neither success nor failure, so exactly one event is recorded.
        server.createFolder(dir, "a", new CreateFolderCallback() {
            public void onSuccess(SmartPath path) { events.add("created"); }
            public void onFolderExists(SmartPath path) { events.add("exists " + path.getLastName()); }
            public void onFailed(SmartPath path) { events.add("failed"); }
        });
        assertEquals("[exists a]", events.toString());

        AbsFile x = find(a, "x.txt");
        assertEquals(5, x.getFileSize());
        // Operations return 1 on success; afterwards x.txt is no longer listed.
        assertEquals(1, x.renameTo("y.txt"));
        assertNull(find(a, "x.txt"));
        // A copy into b returns 1; a second copy to the same place returns 0 and keeps the
        // existing file.
        assertEquals(1, find(a, "y.txt").copyTo(b));
        assertEquals("hello", read(b.appendPath("y.txt")));
        assertEquals(0, find(a, "y.txt").copyTo(b)); // an existing target is kept

        // Moving folder a into b takes its y.txt along, and a no longer exists.
        assertEquals(1, find(dir, "a").moveTo(b));
        assertFalse(server.fileExists(a));
        assertEquals("hello", read(b.appendPath("a") + "/y.txt"));

        // Deleting b returns 1 even though it holds files and a folder, and the test folder is
        // then empty.
        assertEquals(1, find(dir, "b").delete()); // with what is inside
        assertEquals(0, server.listFiles(dir, null).length);
    }

    @Test
    public void searchWalksSubfoldersOnlyFromTheStorageRoot() throws Exception {
        server.createFolder(dir, "sub", null);
        Files.write(new File(dir.appendPath("sub") + "/deep.txt").toPath(), new byte[3]);
        // Empty query and an accept-all filter: from the storage root the search also finds
        // deep.txt inside sub.
        assertTrue(names(server.searchFilesAt(root, "", f -> true, null, null)).contains("deep.txt"));
        List<String> direct = names(server.searchFilesAt(dir, "", f -> true, null, null));
        // From the test folder only the direct entry sub comes back, not deep.txt.
        assertEquals("[sub]", direct.toString());
    }

    /**
     * Returns null when the name is not listed, which the rename check relies on.
     */
    private AbsFile find(SmartPath folder, String name) {
        for (AbsFile file : server.listFiles(folder, null)) {
            if (file.getFileName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> names(AbsFile[] files) {
        List<String> names = new ArrayList<>();
        for (AbsFile file : files) {
            names.add(file.getFileName());
        }
        return names;
    }
}
