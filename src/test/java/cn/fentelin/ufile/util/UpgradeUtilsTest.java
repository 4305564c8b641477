/*
 * Serves a fixed version file from the JDK's HttpServer on loopback, points UpgradeUtils at it
 * through the ufile.versionUrl system property, and checks the parsed VersionMsg. The server
 * starts before each test and stops after it.
 */
package cn.fentelin.ufile.util;

import android.app.Application;

import cn.fentelin.ufile.model.VersionMsg;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** Upgrade check: the version file's UTF-8 text and escaped line breaks (the dialogs are in UpgradeCheckTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeUtilsTest {
    private HttpServer server;

    @Before
    public void serveVersionFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", exchange -> {
            // Real newlines separate the key=value lines, while the escaped backslash-n inside
            // versionMsg must become a line break; the Chinese text checks UTF-8 decoding.
            byte[] body = "versionCode=7\nversionMsg=新版本\\n修复\napkUrl=http://127.0.0.1/u.apk\n".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void readsTheServedVersionFile() {
        System.setProperty("ufile.versionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
        VersionMsg msg = UpgradeUtils.getVersionMsg();
        assertEquals(7, msg.getVersionCode());
        assertEquals("新版本\n修复", msg.getVersionMsg());
        assertEquals("http://127.0.0.1/u.apk", msg.getApkUrl());
    }
}
