/*
 * Starts the WebDAV server with scripts/webdav.sh around the class and checks that the main
 * screen's share action hands a file's bytes to the share sheet. The first half shares a new file
 * in internal storage; the second shares a file uploaded by HTTP PUT and reached through the
 * server tab. Both select the file through its select mark and click tv_share. shared then polls
 * for the chooser and reads the content URI back through the content resolver. The helpers for
 * picking a server and finding a file come from ShareLinksTest.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a file from the main screen: a local file and one on the WebDAV server picked in the server tab, each selected in its tab, reach the share sheet as content URIs of their bytes. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The start script must exit 0, or the class fails before any test runs.
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The stop script's exit code is not checked.
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    @Test
    public void localAndRemoteFilesReachTheShareSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Configurations.setWifiOnly(false, app);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.windowFocusChanged(true);
        ActivityMain main = controller.get();

        // the local tab: internal storage, the file's select mark, share
        File local = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "share-" + System.nanoTime() + ".txt");
        Files.write(local.toPath(), "local bytes".getBytes());
        main.findViewById(R.id.ll_internal_storage).performClick();
        ListView localFiles = main.findViewById(R.id.lv_files);
        // The row is made by calling the adapter's getView for the file's position, and its select
        // mark is clicked on that row.
        localFiles.getAdapter().getView(ShareLinksTest.find(localFiles, local.getName()), null, localFiles)
                .findViewById(R.id.iv_select_small).performClick();
        main.findViewById(R.id.tv_share).performClick();
        // The shared URI must give back exactly the bytes written above.
        assertEquals("local bytes", shared(main));

        CommonProtocolServer dav = new CommonProtocolServer.Builder(app).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        // The remote file sits at the server root, under the same /dav address the builder uses.
        String name = "share-" + System.nanoTime() + ".txt";
        // put through the server (rclone caches its listings of the disk)
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:18081/dav/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ufile:ufile-pass".getBytes()));
        put.setDoOutput(true);
        put.getOutputStream().write("remote bytes".getBytes());
        // 201 means the PUT created the file.
        assertEquals(201, put.getResponseCode());
        // the server tab: pick the saved server, the file's select mark, share
        ServerContainer.getInstance().getServerList().clear();
        ServerContainer.getInstance().getServerList().add(dav);
        ListView files = ShareLinksTest.pick(main, 0);
        files.getAdapter().getView(ShareLinksTest.find(files, name), null, files).findViewById(R.id.iv_select_small).performClick();
        main.findViewById(R.id.tv_share).performClick();
        assertEquals("remote bytes", shared(main));
    }

    /** Waits for the chooser and reads the shared content URI through the FileProvider. */
    private static String shared(Activity main) throws Exception {
        Intent chooser = null;
        // Up to 200 rounds: each advances the main looper by 100 ms and sleeps 20 ms of real time
        // so background work can go on, about 4 s of real waiting in all.
        for (int i = 0; i < 200 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            chooser = shadowOf(main).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(chooser);
        // The chooser wraps the SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority must be the app's FileProvider, so the URI can be opened by the resolver
        // below.
        assertEquals("cn.fentelin.ufile.provider", uri.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            // new String uses the default charset, enough for the ASCII test texts.
            return new String(in.readAllBytes());
        }
    }
}
