/*
 * Exercises SMB end to end through CommonProtocolServer, with a class-level setup that runs
 * scripts/samba.sh and requires exit code 0, and a teardown that runs it again with "stop". Each
 * test builds a client with server(password), works in a fresh folder under /share named with
 * System.nanoTime(), and deletes that folder at the end. The helpers find, write and read wrap
 * listing, the BytesWriter upload path and downloadFileToStream, so tests compare whole file
 * contents. The transfer test goes through TaskUtil instead, polling task status while upload and
 * download tasks run in the background.
 */
package cn.fentelin.unetworking.transport.protocol;

import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login, browsing, file operations and transfers on SMB (type 1300) against the real Samba of scripts/samba.sh. */
@RunWith(RobolectricTestRunner.class)
public class SAMBAProtocolTest {

    @BeforeClass
    public static void startSamba() throws Exception {
        // The SMB server must be up before any test, so a non-zero exit from the script fails the
        // whole class here.
        assertEquals(0, new ProcessBuilder("scripts/samba.sh").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // The exit code is not checked on stop, so a failing shutdown does not fail the run.
        new ProcessBuilder("scripts/samba.sh", "stop").inheritIO().start().waitFor();
    }

    public static CommonProtocolServer server(String password) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setAlias("smb").setType(1300)
                .setPort(SAMBAProtocol.DEFAULT_PORT).setUser("ufile").setPassword(password).setAnonymous(false).build();
    }

    /**
     * Linear scan of one listing by exact, case-sensitive name; returns null when nothing matches,
     * which the tests use to assert that a file is gone.
     */
    static AbsFile find(CommonProtocolServer server, SmartPath folder, String name) {
        for (AbsFile file : server.listFiles(folder, null)) {
            if (file.getFileName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    public static void write(CommonProtocolServer server, SmartPath file, String text) throws Exception {
        // The declared length is text.length(), which matches the byte count only for single-byte
        // text such as the ASCII written by these tests; the receiving handle comes from
        // prepareForReceiving() on the same server.
        BytesWriter writer = server.openFileOutputStream(file, text.length(), false, server.prepareForReceiving());
        writer.write(text.getBytes(), 0, text.length());
        // The writer is closed before returning, so callers can list or read the file straight
        // after.
        writer.closeFileConnection();
    }

    /**
     * Reads the whole file into memory through the protocol object rather than a BytesReader,
     * asserting the call reports success, with namePath() as the path.
     */
    static byte[] read(CommonProtocolServer server, SmartPath file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(server.getProtocol().downloadFileToStream(file.namePath(), out));
        return out.toByteArray();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        // A correct password gives 1 and a wrong one 3; the static SAMBAProtocol.isSmb1 flag is
        // asserted true after the successful login.
        assertEquals(1, server("ufile123").login());
        assertTrue(SAMBAProtocol.isSmb1);
        assertEquals(3, server("wrong").login());
    }

    /** A folder picker or a backup worker logs in again: files listed before still copy and move, and a running read goes on. */
    @Test
    public void copyAndMoveAfterASecondLogin() throws Exception {
        CommonProtocolServer server = server("ufile123");
        SmartPath share = new SmartPath("/share", "/share", true);
        // The nanoTime suffix gives each run its own folder, so leftovers from an earlier run
        // cannot clash.
        String name = "r" + System.nanoTime();
        assertNotNull(server.createFolder(share, name, null)); // before any login
        SmartPath base = share.appendBy(name, name, false), to = base.appendBy("to", "to", false);
        server.createFolder(base, "to", null);
        write(server, base.appendBy("a.txt", "a.txt", false), "again");
        // This AbsFile comes from a listing made before the next login, so the later copy and move
        // act on an object obtained under the earlier session.
        AbsFile a = find(server, base, "a.txt");
        assertEquals(1, server.login());
        assertEquals(1, a.copyTo(to));
        // Opened at offset 0 before another login; the read after that login must still return the
        // whole file.
        BytesReader reader = server.openFileInputStream(to.appendBy("a.txt", "a.txt", false), 0, null);
        assertEquals(1, server.login());
        byte[] buffer = new byte[16];
        // The 16-byte buffer is larger than the file, so one read returns all 5 bytes of "again".
        assertEquals("again", new String(buffer, 0, reader.read(buffer)));
        reader.closeFileConnection();
        // The move goes into the folder that already holds the copy made above, and must still
        // return 1.
        assertEquals(1, a.moveTo(to));
        assertFalse(a.exists());
        assertEquals("again", new String(read(server, to.appendBy("a.txt", "a.txt", false))));
        // The test folder is found again by name in /share and deleted with everything created
        // under it.
        assertEquals(1, find(server, share, name).delete());
    }

    @Test
    public void browseAndOperateOnTheShare() throws Exception {
        CommonProtocolServer server = server("ufile123");
        assertEquals(1, server.login());
        // The share is reached by listing the root after login, so this also checks that the root
        // listing shows the share as a folder.
        AbsFile share = find(server, server.getRootDir(), "share");
        assertTrue(share.isDirectory());
        String name = "t" + System.nanoTime();
        assertNotNull(server.createFolder(share.getFullPath(), name, null));
        SmartPath base = share.getFullPath().appendBy(name, name, false);
        SmartPath src = base.appendBy("src", "src", false);
        SmartPath dst = base.appendBy("dst", "dst", false);
        server.createFolder(base, "src", null);
        server.createFolder(base, "dst", null);
        server.createFolder(src, "sub", null);
        write(server, src.appendBy("a.txt", "a.txt", false), "hello world");
        // Multi-segment names such as sub/c.txt are appended with true in the last argument,
        // single names with false, throughout these tests.
        write(server, src.appendBy("sub/c.txt", "sub/c.txt", true), "deep");

        // rename, then a resumed read starts at its offset
        assertEquals(1, find(server, src, "a.txt").renameTo("b.txt"));
        assertNull(find(server, src, "a.txt"));
        // Offset 6 skips "hello " in "hello world", so the first read yields the 5 bytes "world".
        BytesReader reader = server.openFileInputStream(src.appendBy("b.txt", "b.txt", false), 6, null);
        byte[] buffer = new byte[64];
        assertEquals("world", new String(buffer, 0, reader.read(buffer)));
        reader.closeFileConnection();

        // folder size for the details dialog
        ShareItem srcItem = (ShareItem) find(server, base, "src").getOriginFile();
        long size = 0;
        for (ShareFile file : srcItem.getAllFile(srcItem)) {
            size += file.getFileSize();
        }
        // 15 is "hello world" (11 bytes, now in b.txt) plus "deep" (4 bytes) in sub, so files in
        // nested folders must be counted.
        assertEquals(15, size);

        // copy a file and a folder inside the server, then move
        assertEquals(1, find(server, src, "b.txt").copyTo(dst));
        assertEquals("hello world", new String(read(server, dst.appendBy("b.txt", "b.txt", false))));
        // Copying the folder src puts it under dst as dst/src, with its nested sub folder and
        // file, as the next read shows.
        assertEquals(1, find(server, base, "src").copyTo(dst));
        assertEquals("deep", new String(read(server, dst.appendBy("src/sub/c.txt", "src/sub/c.txt", true))));
        AbsFile moved = find(server, src, "b.txt");
        // moved keeps the handle of src/b.txt; after moveTo(base) it reports exists() false while
        // a fresh listing of base finds b.txt.
        assertEquals(1, moved.moveTo(base));
        assertFalse(moved.exists());
        assertTrue(find(server, base, "b.txt").exists());

        // delete a folder with its contents
        assertEquals(1, find(server, base, "dst").delete());
        assertNull(find(server, base, "dst"));
        // Cleanup deletes the whole test folder, which still holds src and the moved b.txt.
        assertEquals(1, find(server, share.getFullPath(), name).delete());
    }

    /** Copying folder "sub" out of "subs" puts its files under dst/sub. */
    @Test
    public void copyAFolderWhoseNameStartsItsParentsName() throws Exception {
        CommonProtocolServer server = server("ufile123");
        assertEquals(1, server.login());
        SmartPath share = new SmartPath("/share", "/share", true);
        String name = "t" + System.nanoTime();
        server.createFolder(share, name, null);
        SmartPath base = share.appendBy(name, name, false);
        SmartPath subs = base.appendBy("subs", "subs", false), dst = base.appendBy("dst", "dst", false);
        server.createFolder(base, "subs", null);
        server.createFolder(base, "dst", null);
        server.createFolder(subs, "sub", null);
        write(server, subs.appendBy("sub/f.txt", "sub/f.txt", true), "inner");

        // The source folder "sub" is a prefix of its parent's name "subs"; the copy must still
        // land at dst/sub/f.txt, as the next read checks.
        assertEquals(1, find(server, subs, "sub").copyTo(dst));
        assertEquals("inner", new String(read(server, dst.appendBy("sub/f.txt", "sub/f.txt", true))));
        assertEquals(1, find(server, share, name).delete());
    }

    @Test
    public void uploadAndPausedThenResumedDownloadKeepTheBytes() throws Exception {
        // Wi-Fi-only is set false and the task database is set up with the application context
        // before any task is inserted.
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        CommonProtocolServer server = server("ufile123");
        assertEquals(1, server.login());
        String name = "t" + System.nanoTime();
        File dir = new File(local.getInternalRootDir().namePath(), name);
        assertTrue(new File(dir, "down").mkdirs());
        // 3,000,000 bytes from a fixed seed, so the same data is produced each run and the
        // download is long enough to report progress before it ends.
        byte[] big = new byte[3_000_000];
        new Random(1).nextBytes(big);
        Files.write(new File(dir, "f.bin").toPath(), big);
        SmartPath share = new SmartPath("/share", "/share", true);
        server.createFolder(share, name, null);
        SmartPath remote = share.appendBy(name, name, false);

        MyAbsTask upload = NormalTask.create(new LocalFileAdapter(local, new File(dir, "f.bin")), server, remote, MyAbsTask.UPLOAD);
        TaskUtil.getInstance().insertTask(upload);
        // Polls up to 200 times at 50 ms, about 10 seconds, stopping early once the status is 8,
        // which the next line requires.
        for (int i = 0; i < 200 && upload.getStatus() != 8; i++) {
            Thread.sleep(50);
        }
        assertEquals(8, upload.getStatus());
        assertArrayEquals(big, read(server, remote.appendBy("f.bin", "f.bin", false)));

        final MyAbsTask download = NormalTask.create(find(server, remote, "f.bin"), local,
                new SmartPath(dir.getPath() + "/down", dir.getPath() + "/down", true), MyAbsTask.DOWNLOAD);
        // Each progress update calls pause(), so the download stops partway and leaves a partial
        // file.
        download.setProgressListener(new AbsTask.ProgressListener() {
            public void progressUpdate(int progress) {
                download.pause();
            }

            public void onFinished(int status) {
            }
        });
        TaskUtil.getInstance().insertTask(download);
        // Waits up to about 10 seconds for status 7, which the task is expected to reach after
        // pause().
        for (int i = 0; i < 200 && download.getStatus() != 7; i++) {
            Thread.sleep(50);
        }
        File part = new File(dir, "down/f.bin.ufile");
        // The partial data sits in f.bin.ufile, and its length must be strictly between 0 and
        // 3,000,000, showing the pause came mid-transfer.
        assertTrue(part.length() > 0 && part.length() < big.length);
        // The same task object is resumed; the finished f.bin must then equal the source byte for
        // byte.
        TaskUtil.getInstance().resumeTask(download);
        File done = new File(dir, "down/f.bin");
        // Completion is judged by the final file appearing rather than by the task status.
        for (int i = 0; i < 200 && !done.exists(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(big, Files.readAllBytes(done.toPath()));
        assertEquals(1, find(server, share, name).delete());
    }
}
