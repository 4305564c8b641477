package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfers from the program's start: Local tab -> upload two files and a folder to a new folder on SMB, Server tab -> download them back to a local folder, "more" -> transmit SMB -> WebDAV; bytes on both sides. */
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
        CommonProtocolServer dav = saveServers(18081).get(1);
        String name = "transfer" + System.nanoTime();
        File dir = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), name);
        byte[] big = new byte[500_000];
        new Random(2).nextBytes(big);
        new File(dir, "d").mkdirs();
        new File(dir, "back").mkdirs();
        Files.write(new File(dir, "a.bin").toPath(), big);
        Files.write(new File(dir, "b.txt").toPath(), "bee".getBytes());
        Files.write(new File(dir, "d/c.txt").toPath(), "sea".getBytes());
        assertNotNull(dav.createFolder(new SmartPath(), name, null));

        // the program's start; the Server tab: SMB picked from the saved servers
        ActivityMain main = AddServerTest.start();
        ListView remote = ShareLinksTest.pick(main, 0);
        ShareLinksTest.find(remote, "share");
        // the Local tab: internal storage -> <name>, two files and a folder selected, upload
        main.findViewById(R.id.rb_mobile).performClick();
        main.findViewById(R.id.ll_internal_storage).performClick();
        ListView local = main.findViewById(R.id.lv_files);
        tap(local, name);
        tap(local, "a.bin", "b.txt", "d");
        ActivityUploadServer upload = started(main, main.findViewById(R.id.tv_upload), ActivityUploadServer.class);
        // a new folder /share/<name> on the SMB server
        open(upload, "share");
        upload.findViewById(R.id.btn_create_dir).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText(name);
        dialog.findViewById(R.id.btn_confirm).performClick();
        open(upload, name);
        confirm(upload, 0);
        File share = new File("/tmp/ufile-samba/share/" + name);
        assertArrayEquals(big, Files.readAllBytes(new File(share, "a.bin").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(share, "b.txt").toPath())));
        assertEquals("sea", new String(Files.readAllBytes(new File(share, "d/c.txt").toPath())));

        // the Server tab (its server list dismissed): /share/<name>, the three selected, download into <dir>/back
        main.findViewById(R.id.rb_server).performClick();
        shadowOf(app).getLatestPopupWindow().dismiss();
        tap(remote, "share");
        tap(remote, name);
        tap(remote, "a.bin", "b.txt", "d");
        ActivityDownloadDefault download = started(main, main.findViewById(R.id.tv_download), ActivityDownloadDefault.class);
        download.findViewById(R.id.ll_internal_storage).performClick();
        open(download, name);
        open(download, "back");
        confirm(download, 1);
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "back/a.bin").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(dir, "back/b.txt").toPath())));
        assertEquals("sea", new String(Files.readAllBytes(new File(dir, "back/d/c.txt").toPath())));

        // selected again, "more" -> transmit -> the other saved server (WebDAV) -> /<name>
        tap(remote, "a.bin", "b.txt", "d");
        main.findViewById(R.id.iv_more).performClick();
        ActivityTransmitServer transmit = started(main, shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_transmit),
                ActivityTransmitServer.class);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        open(transmit, name);
        confirm(transmit, 2);
        File onDav = new File("/tmp/ufile-webdav/" + name);
        assertArrayEquals(big, Files.readAllBytes(new File(onDav, "a.bin").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(onDav, "b.txt").toPath())));
        assertEquals("sea", new String(Files.readAllBytes(new File(onDav, "d/c.txt").toPath())));
    }

    /** Transmitting to a saved server that can't be reached says so and closes the picker. */
    @Test
    public void transmitToAnUnreachableServerSaysSoAndCloses() throws Exception {
        MySubjects.getInstance().getServerSubject().setCurrentServer(saveServers(1).get(0));

        ActivityTransmitServer transmit = Robolectric.buildActivity(ActivityTransmitServer.class).setup().get();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        for (int i = 0; i < 200 && !transmit.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(transmit.isFinishing());
        assertEquals(transmit.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The saved servers: SMB, then WebDAV on davPort (nothing listens on port 1). */
    private static List<CommonProtocolServer> saveServers(int davPort) {
        Application app = RuntimeEnvironment.getApplication();
        List<CommonProtocolServer> servers = Arrays.asList(
                new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("smb")
                        .setType(1300).setPort(445).setUser("ufile").setPassword("ufile123").setAnonymous(false).build(),
                new CommonProtocolServer.Builder(app).setHost("http://127.0.0.1/dav").setAlias("dav")
                        .setType(1400).setPort(davPort).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build());
        ServerContainer.getInstance().getServerList().clear();
        ServerContainer.getInstance().getServerList().addAll(servers);
        return servers;
    }

    /** Taps the rows named so (a folder opens); with more than one, the first by its select mark, which starts selecting. */
    private static void tap(ListView files, String... names) throws InterruptedException {
        int first = ShareLinksTest.find(files, names[0]);
        if (names.length == 1) {
            files.performItemClick(files, first, first);
        } else {
            files.getAdapter().getView(first, null, files).findViewById(R.id.iv_select_small).performClick();
        }
        for (int i = 1; i < names.length; i++) {
            int p = ShareLinksTest.find(files, names[i]);
            files.performItemClick(files, p, p);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view of the main screen (or of its popup) and builds the screen started, with the intent it was started with. */
    private static <T extends Activity> T started(ActivityMain main, View tap, Class<T> screen) {
        tap.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the folder name listed by the picker screen. */
    private static void open(Activity picker, String name) throws InterruptedException {
        tap(picker.findViewById(R.id.lv_folders), name);
    }

    /** Starts the tasks of the screen and waits until they all left the running list of direction. */
    private static void confirm(Activity activity, int direction) throws InterruptedException {
        activity.findViewById(R.id.btn_confirm).performClick();
        List<?> running = TaskUtil.getInstance().getRunningTaskList(direction);
        assertEquals(3, running.size());
        for (int i = 0; i < 400 && !running.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, running.size());
    }
}
