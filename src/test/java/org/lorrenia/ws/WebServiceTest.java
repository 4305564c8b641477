package org.lorrenia.ws;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenia.ws.serv.WebServer;
import org.lorrenia.ws.util.HttpServiceControl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J19: HttpServiceControl as FragmentSettings drives it, on Wi-Fi at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric then creates, binds and destroys WebService as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private HttpServiceControl start(int savedPort) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serv_port", "" + savedPort).commit();
        HttpServiceControl control = new HttpServiceControl(app.getPackageName(), app, new WebServer.OnWebServListener() {
            public void onStarted() { events.add("started"); }
            public void onError(int errortype) { events.add("error " + errortype); }
            public void onStopped() { events.add("stopped"); }
        });
        control.start();
        shadowOf(getMainLooper()).idle();
        return control;
    }

    @Test
    public void servesStorageUntilStopped() throws Exception {
        File dir = new File(Constants.Config.SERV_ROOT_DIR, "DCIM"); // the phone's storage
        dir.mkdirs();
        byte[] data = new byte[300000];
        new Random().nextBytes(data);
        Files.write(new File(dir, "a b.jpg").toPath(), data);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServiceControl control = start(port);
        assertEquals("started", events.poll(5, TimeUnit.SECONDS));
        String address = control.getaddress();
        assertEquals("http://127.0.0.1:" + port, address);

        String listing = new String(new URL(address + "/DCIM").openStream().readAllBytes(), "UTF-8");
        assertTrue(listing, listing.contains("<a href=\"/DCIM/a%20b.jpg\">a b.jpg</a>"));
        assertArrayEquals(data, new URL(address + "/DCIM/a%20b.jpg").openStream().readAllBytes());
        HttpURLConnection missing = (HttpURLConnection) new URL(address + "/DCIM/none").openConnection();
        assertEquals(404, missing.getResponseCode());
        assertTrue(new String(missing.getErrorStream().readAllBytes(), "UTF-8").contains("No such file or folder."));

        control.stop();
        shadowOf(getMainLooper()).idle();
        assertEquals("stopped", events.poll(5, TimeUnit.SECONDS));
        try {
            new Socket("127.0.0.1", port).close();
            fail("the port still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void takenPortGivesOnError() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            start(taken.getLocalPort());
            assertEquals("error " + WebServer.ERR_PORT_IN_USE, events.poll(5, TimeUnit.SECONDS));
        }
    }
}
