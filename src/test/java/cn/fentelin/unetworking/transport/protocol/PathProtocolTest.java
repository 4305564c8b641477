/*
 * Abstract base whose tests run once for each subclass: the subclass supplies server(good) and may
 * override badLogin. loginChecksTheAccount compares the login codes for a good account, a bad one,
 * and a host where nothing listens. browseOperateAndTransfer creates folders, uploads and
 * downloads through TaskUtil, reads from an offset, renames, moves, resumes a part file and
 * finally deletes everything. Each run works in its own t-plus-nanoTime folder, which is removed
 * again at the end.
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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest.read;
import static cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest.write;
import static cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Login, browsing, file operations and transfers on the servers reached by paths (FTP, SFTP, NFS); each subclass starts its server and
 * builds the entity as its login form does.
 */
public abstract class PathProtocolTest {

    /** With the good account, or with a wrong one (NFS: a path that is not exported). */
    abstract CommonProtocolServer server(boolean good);

    /** What login gives for server(false). */
    int badLogin() {
        // The code FTP's wrong password yields; NFS overrides it with 0.
        return 3;
    }

    @Test
    public void loginChecksTheAccount() throws Exception {
        assertEquals(1, server(true).login());
        assertEquals(badLogin(), server(false).login());
        // no server there
        CommonProtocolServer nowhere = server(true);
        // Only the address changes, so NFS's host keeps its export path after it.
        nowhere.setHost(nowhere.getHost().replace("127.0.0.1", "127.0.0.2"));
        assertEquals(0, nowhere.login());
    }

    @Test
    public void browseOperateAndTransfer() throws Exception {
        // As in TaskUtilTest, Wi-Fi-only is off and the database helper exists before tasks run.
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        CommonProtocolServer server = server(true);
        SmartPath root = server.getRootDir();
        String name = "t" + System.nanoTime();
        assertNotNull(server.createFolder(root, name, null));
        SmartPath base = root.appendBy(name, name, false);
        // The folder name contains a space, so the server must handle names with spaces.
        assertNotNull(server.createFolder(base, "a b", null));
        SmartPath ab = base.appendBy("a b", "a b", false);
        File dir = new File(local.getInternalRootDir().namePath(), name);
        File down = new File(dir, "down");
        assertTrue(down.mkdirs());
        byte[] data = new byte[300_000];
        new Random(1).nextBytes(data);
        // The file name also contains a space.
        Files.write(new File(dir, "f 1.bin").toPath(), data);

        run(NormalTask.create(new LocalFileAdapter(local, new File(dir, "f 1.bin")), server, base, MyAbsTask.UPLOAD));
        AbsFile remote = find(server, base, "f 1.bin");
        assertEquals(data.length, remote.getFileSize());
        // a resumed read starts at its offset
        BytesReader reader = server.openFileInputStream(remote.getFullPath(), data.length - 10, null);
        byte[] buffer = new byte[64];
        assertEquals(10, reader.read(buffer));
        assertArrayEquals(Arrays.copyOfRange(data, data.length - 10, data.length), Arrays.copyOf(buffer, 10));
        reader.closeFileConnection();

        assertEquals(1, remote.renameTo("g.bin"));
        assertNull(find(server, base, "f 1.bin"));
        AbsFile g = find(server, base, "g.bin");
        // The protocol supports moving but not copying, so the move path below is the one under
        // test.
        assertFalse(server.getProtocol().isSupportCopy(false));
        assertTrue(server.getProtocol().isSupportMove(true));
        assertEquals(1, g.moveTo(ab));
        // The old handle no longer exists at its former place after the move.
        assertFalse(g.exists());
        AbsFile moved = find(server, ab, "g.bin");
        run(NormalTask.create(moved, local, new SmartPath(down.getPath(), down.getPath(), true), MyAbsTask.DOWNLOAD));
        assertArrayEquals(data, Files.readAllBytes(new File(down, "g.bin").toPath()));

        // a resumed upload appends to its part file, which then replaces the old file
        assertEquals(1, find(server, base, "a b").renameTo("c"));
        // The part file lies in folder c, the renamed "a b", next to the g.bin moved there
        // earlier.
        SmartPath part = base.appendBy("c/g.bin.ufile", "c/g.bin.ufile", true);
        write(server, part, "hello ");
        // Opening at offset 11 in append mode finds the 6 bytes of "hello " already there, which
        // is what skippedBytes reports.
        BytesWriter writer = server.openFileOutputStream(part, 11, true, null);
        assertEquals(6, writer.skippedBytes);
        writer.write("world".getBytes(), 0, 5);
        writer.closeFileConnection();
        // Replacing swaps the part file in for the existing g.bin, giving the 11 bytes of "hello
        // world".
        assertTrue(server.replaceFileWithNewNameAtTaskEnd(part, "g.bin"));
        assertEquals("hello world", new String(read(server, base.appendBy("c/g.bin", "c/g.bin", true))));

        // Deleting the test folder removes everything the run created on the server.
        assertEquals(1, find(server, root, name).delete());
        assertNull(find(server, root, name));
    }

    static void run(MyAbsTask task) throws InterruptedException {
        TaskUtil.getInstance().insertTask(task);
        // Up to 400 polls at 50 ms, about 20 s, then the task must be in status 8.
        for (int i = 0; i < 400 && !task.isSuccess(); i++) {
            Thread.sleep(50);
        }
        assertEquals(8, task.getStatus());
    }
}
