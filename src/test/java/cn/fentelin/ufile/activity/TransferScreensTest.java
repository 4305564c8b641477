package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J8 from the screens: upload to SMB, download back to a new local folder, SMB -> WebDAV; bytes on both sides. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/samba.sh").inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        new ProcessBuilder("scripts/samba.sh", "stop").inheritIO().start().waitFor();
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    @Test
    public void uploadDownloadAndTransmitKeepTheBytes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Configurations.setWifiOnly(false, app);
        TaskDBHelper.getInstance(app);
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        CommonProtocolServer smb = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("smb")
                .setType(1300).setPort(445).setUser("ufile").setPassword("ufile123").setAnonymous(false).build();
        CommonProtocolServer dav = new CommonProtocolServer.Builder(app).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        ServerContainer.getInstance().getServerList().addAll(Arrays.asList(smb, dav));
        MySubjects.getInstance().getServerSubject().setCurrentServer(smb);
        assertEquals(1, smb.login());
        String name = "j8" + System.nanoTime();
        File dir = new File(local.getInternalRootDir().namePath(), name);
        byte[] big = new byte[500_000];
        new Random(2).nextBytes(big);
        new File(dir, "d").mkdirs();
        new File(dir, "back").mkdirs();
        Files.write(new File(dir, "a.bin").toPath(), big);
        Files.write(new File(dir, "d/c.txt").toPath(), "sea".getBytes());
        SmartPath remote = new SmartPath("/share/" + name, "/share/" + name, true);
        assertNotNull(smb.createFolder(new SmartPath("/share", "/share", true), name, null));
        assertNotNull(dav.createFolder(new SmartPath(), name, null));

        // upload: the screen opens on the server's last upload folder
        ServerContainer.getInstance().setServerUploadPath(smb.getServerIdentifier(), remote);
        select(new LocalFileAdapter(local, new File(dir, "a.bin")), new LocalFileAdapter(local, new File(dir, "d")));
        confirm(Robolectric.buildActivity(ActivityUploadServer.class).setup().get(), 0);
        File share = new File("/tmp/ufile-samba/share/" + name);
        assertArrayEquals(big, Files.readAllBytes(new File(share, "a.bin").toPath()));
        assertEquals("sea", new String(Files.readAllBytes(new File(share, "d/c.txt").toPath())));

        // download into <dir>/back, picked from internal storage
        select(smb.listFiles(remote, null));
        Activity download = Robolectric.buildActivity(ActivityDownloadDefault.class).setup().get();
        download.findViewById(R.id.ll_internal_storage).performClick();
        open(download, name);
        open(download, "back");
        confirm(download, 1);
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "back/a.bin").toPath()));
        assertEquals("sea", new String(Files.readAllBytes(new File(dir, "back/d/c.txt").toPath())));

        // transmit to the other saved server, into /<name>
        select(smb.listFiles(remote, null));
        Activity transmit = Robolectric.buildActivity(ActivityTransmitServer.class).setup().get();
        AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(servers).clickOnItem(0);
        open(transmit, name);
        confirm(transmit, 2);
        File onDav = new File("/tmp/ufile-webdav/" + name);
        assertArrayEquals(big, Files.readAllBytes(new File(onDav, "a.bin").toPath()));
        assertEquals("sea", new String(Files.readAllBytes(new File(onDav, "d/c.txt").toPath())));
    }

    private static void select(AbsFile... files) {
        List<AbsFile> selected = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        selected.clear();
        selected.addAll(Arrays.asList(files));
    }

    /** Opens the listed folder name, waiting for a listing made on a worker thread. */
    private static void open(Activity activity, String name) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lv_folders);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                if (((AbsFile) list.getAdapter().getItem(p)).getFileName().equals(name)) {
                    list.performItemClick(list, p, p);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Starts the tasks of the screen and waits until they all left the running list of direction. */
    private static void confirm(Activity activity, int direction) throws InterruptedException {
        activity.findViewById(R.id.btn_confirm).performClick();
        List<?> running = TaskUtil.getInstance().getRunningTaskList(direction);
        assertEquals(2, running.size());
        for (int i = 0; i < 400 && !running.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, running.size());
    }
}
