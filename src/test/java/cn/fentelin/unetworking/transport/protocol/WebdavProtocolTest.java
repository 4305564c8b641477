/*
 * Tests WebDAV through CommonProtocolServer against a server that scripts/webdav.sh starts and
 * stops around the class. Each test builds a client with server(password), creates a folder named
 * with System.nanoTime() under the root, checks results by listing with find, and deletes the
 * folder at the end. The transfer test queues upload and download tasks through TaskUtil and waits
 * on them with run(), and also fetches the file through the media URI with its headers and through
 * downloadFileToStream, comparing bytes each time. ClingUpnpServiceTest reuses startWebdav,
 * stopWebdav and the same host and credentials.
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
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login, browsing, file operations and transfers on WebDAV (type 1400) against the rclone server of scripts/webdav.sh. */
@RunWith(RobolectricTestRunner.class)
public class WebdavProtocolTest {

    @BeforeClass
    public static void startWebdav() throws Exception {
        // The start script must exit 0, or the class fails before any test.
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopWebdav() throws Exception {
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    /** As FragmentLoginWEBDAV.prepareServer builds it: host "http://" + ip + "/" + path, port apart. */
    public static CommonProtocolServer server(String password) {
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("http://127.0.0.1/dav").setAlias("dav").setType(1400)
                .setPort(18081).setUser("ufile").setPassword(password).setAnonymous(false).build();
    }

    /**
     * Returns the first entry of the listing whose name equals name exactly, or null, which the
     * tests use to assert that an entry is gone.
     */
    static AbsFile find(CommonProtocolServer server, SmartPath folder, String name) {
        for (AbsFile file : server.listFiles(folder, null)) {
            if (file.getFileName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        assertEquals(1, server("ufile-pass").login());
        assertEquals(3, server("wrong").login());
        // no server there: neither a login nor an account error
        CommonProtocolServer nowhere = server("ufile-pass");
        nowhere.setPort(1);
        assertEquals(0, nowhere.login());
    }

    @Test
    public void browseAndOperateOnFolders() throws Exception {
        CommonProtocolServer server = server("ufile-pass");
        SmartPath root = server.getRootDir();
        String name = "t" + System.nanoTime();
        // a new folder with its missing parents
        assertNotNull(server.createFolder(root, name + "/a b/c", null));
        SmartPath base = root.appendBy(name, name, false);
        AbsFile ab = find(server, base, "a b");
        assertTrue(ab.isDirectory());
        // Index 0 of the listing of "a b" is expected to be the folder c created in the same call.
        assertEquals("c", server.listFiles(ab.getFullPath(), null)[0].getFileName());

        assertEquals(1, ab.renameTo("d"));
        assertNull(find(server, base, "a b"));
        assertNotNull(server.createFolder(base, "e", null));
        SmartPath e = base.appendBy("e", "e", false);
        assertEquals(1, find(server, base, "d").copyTo(e));
        // The folder copy brings its child along, so e/d lists c.
        assertNotNull(find(server, e.appendBy("d", "d", false), "c"));
        // an existing destination is not overwritten
        assertEquals(0, find(server, base, "d").copyTo(e));
        // Moving e into d leaves d/e, which still holds the earlier copy d, so c is then found at
        // d/e/d.
        assertEquals(1, find(server, base, "e").moveTo(base.appendBy("d", "d", false)));
        assertNull(find(server, base, "e"));
        assertNotNull(find(server, base.appendBy("d/e/d", "d/e/d", true), "c"));

        assertEquals(1, find(server, root, name).delete());
        assertNull(find(server, root, name));
    }

    @Test
    public void uploadStreamAndDownload() throws Exception {
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        File dir = new File(local.getInternalRootDir().namePath(), "t" + System.nanoTime());
        File down = new File(dir, "down");
        assertTrue(down.mkdirs());
        // 100,000 seeded bytes, written locally as "a b.bin", so every path below carries a name
        // with a space.
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        Files.write(new File(dir, "a b.bin").toPath(), data);
        CommonProtocolServer server = server("ufile-pass");
        String name = "t" + System.nanoTime();
        assertNotNull(server.createFolder(server.getRootDir(), name, null));
        SmartPath base = server.getRootDir().appendBy(name, name, false);

        run(NormalTask.create(new LocalFileAdapter(local, new File(dir, "a b.bin")), server, base, MyAbsTask.UPLOAD));
        AbsFile remote = find(server, base, "a b.bin");
        assertEquals(data.length, remote.getFileSize());

        // players and casting fetch the media URI with the header it comes with
        Map<String, String> headers = new HashMap<>();
        // initVideoMessage must return 0 here and fill the map with the "uri" and "Authorization"
        // entries used next.
        assertEquals(0, server.initVideoMessage(headers, remote));
        // A plain URLConnection sending the given Authorization header must fetch exactly the
        // uploaded bytes, as a media player would.
        URLConnection connection = new URL(headers.get("uri")).openConnection();
        connection.setRequestProperty("Authorization", headers.get("Authorization"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // the remote album reads through downloadFileToStream
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        assertTrue(server.getProtocol().downloadFileToStream(remote.getFullPath().namePath(), album));
        assertArrayEquals(data, album.toByteArray());

        // Downloads into the local down folder, and the result is compared with the source bytes.
        run(NormalTask.create(remote, local, new SmartPath(down.getPath(), down.getPath(), true), MyAbsTask.DOWNLOAD));
        assertArrayEquals(data, Files.readAllBytes(new File(down, "a b.bin").toPath()));
        assertEquals(1, find(server, server.getRootDir(), name).delete());
    }

    /**
     * Queues the task and polls up to 400 times at 50 ms, about 20 seconds, until isSuccess();
     * status 8 is then required, so a timeout fails here with the actual status.
     */
    private static void run(MyAbsTask task) throws InterruptedException {
        TaskUtil.getInstance().insertTask(task);
        for (int i = 0; i < 400 && !task.isSuccess(); i++) {
            Thread.sleep(50);
        }
        assertEquals(8, task.getStatus());
    }
}
