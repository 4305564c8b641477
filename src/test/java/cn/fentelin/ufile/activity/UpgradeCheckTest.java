/*
 * Serves a version file from a local HTTP server and starts ActivityMain against it, checking
 * which answers make the main screen show an upgrade dialog. Each test first sets the version code
 * the handler writes and points the "ufile.versionUrl" system property at this server. It then
 * waits for the request, lets the main looper run, and inspects the latest alert dialog. A served
 * code of 2 gives a dialog whose button opens the apk URL in a chooser. A code of 1, or a path the
 * server answers with 404, gives no dialog.
 */
package cn.fentelin.ufile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityMain fetches the version file at start and offers only a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private HttpServer server;
    /**
     * Counted down after every request, including 404 answers, so the await in
     * startWithVersionFile only waits for the first request.
     */
    private final CountDownLatch served = new CountDownLatch(1);
    /**
     * Read by the handler on the server's thread when the request arrives, so it must be set
     * before the activity is built.
     */
    private int servedCode;

    @Before
    public void serveVersionFile() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The Java "\\n" writes a literal backslash and n into versionMsg, which the first
            // test expects to see as a real line break: "Faster uploads\nFixes".
            byte[] body = ("versionCode=" + servedCode + "\nversionMsg=Faster uploads\\nFixes\napkUrl=http://127.0.0.1/ufile.apk\n").getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/version.txt");
            // A length of -1 sends the 404 with no body, so nothing may be written to the response
            // stream in that case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
            // Counted down only after close, so the response has been sent by the time the
            // awaiting test goes on.
            served.countDown();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ActivityMain startWithVersionFile(String path, int versionCode) throws Exception {
        servedCode = versionCode;
        System.setProperty("ufile.versionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        // The sleep gives the fetch time to finish after the request is served, and idleFor then
        // runs the main-looper work posted within two seconds, such as showing the dialog.
        assertTrue(served.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the permission request made at start
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void aNewerVersionIsOfferedAndUpdateNowOpensItsUrl() throws Exception {
        ActivityMain main = startWithVersionFile("/version.txt", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster uploads\nFixes", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Registers an activity for ACTION_VIEW on the apk URL, so the package manager has a
        // handler to offer for the view intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.packageName = browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/ufile.apk")), browser);
        // "Update now" is clicked through the dialog's negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser, and the view intent it wraps in EXTRA_INTENT must carry
        // the URL from the version file.
        assertEquals("http://127.0.0.1/ufile.apk", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void theSameVersionShowsNothing() throws Exception {
        startWithVersionFile("/version.txt", 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMissingFileShowsNothing() throws Exception {
        startWithVersionFile("/none.txt", 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
