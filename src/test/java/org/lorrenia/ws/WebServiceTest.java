/*
 * Runs the whole app under Robolectric with faked Wi-Fi and turns the web server on from the
 * Settings tab with a chosen port. It then talks to the server over real sockets: a folder
 * listing, a file download, a 404, and shutdown when switched off. It also checks that the switch
 * falls back off when the port is busy.
 */
package org.lorrenia.ws;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The built-in web server from the start: Settings tab -> the web server switch, on Wi-Fi at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ViewGroup row;

    @Before
    public void onWifi() throws Exception {
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the program with this web server port saved, opens the Settings tab and taps the switch. */
    private Switch switchOn(int savedPort) {
        // commit() writes synchronously, so the port is stored before the activity below is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serv_port", "" + savedPort).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.rb_setting).performClick();
        row = main.findViewById(R.id.item_httpservice);
        // The switch is taken to be the row's last child.
        Switch toggle = (Switch) row.getChildAt(row.getChildCount() - 1);
        toggle.performClick();
        // Runs the work the click posted to the main thread, so the server state is settled before
        // returning.
        shadowOf(getMainLooper()).idle();
        return toggle;
    }

    @Test
    public void servesStorageUntilSwitchedOff() throws Exception {
        File dir = new File(Constants.Config.SERV_ROOT_DIR, "DCIM"); // the phone's storage
        dir.mkdirs();
        byte[] data = new byte[300000];
        new Random().nextBytes(data);
        // The space in the name checks that the listing link is percent-encoded as %20.
        Files.write(new File(dir, "a b.jpg").toPath(), data);
        int port;
        // Binding port 0 lets the system pick a free port; closing it at once leaves it free for
        // the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Switch toggle = switchOn(port);
        String address = ((TextView) row.findViewById(R.id.vsi_title)).getText().toString();
        assertEquals("http://127.0.0.1:" + port, address);

        String listing = new String(new URL(address + "/DCIM").openStream().readAllBytes(), "UTF-8");
        assertTrue(listing, listing.contains("<a href=\"/DCIM/a%20b.jpg\">a b.jpg</a>"));
        assertArrayEquals(data, new URL(address + "/DCIM/a%20b.jpg").openStream().readAllBytes());
        HttpURLConnection missing = (HttpURLConnection) new URL(address + "/DCIM/none").openConnection();
        assertEquals(404, missing.getResponseCode());
        // A missing path answers 404 with an error body instead of a listing or file.
        assertTrue(new String(missing.getErrorStream().readAllBytes(), "UTF-8").contains("No such file or folder."));

        toggle.performClick();
        shadowOf(getMainLooper()).idle();
        // Once the server is switched off, nothing listens on the port, so connecting must be
        // refused.
        try {
            new Socket("127.0.0.1", port).close();
            fail("the port still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aTakenPortTurnsTheSwitchOff() throws Exception {
        // The socket stays open across switchOn, so the port is in use; the switch must end up
        // unchecked, with the retry message shown as a toast.
        try (ServerSocket taken = new ServerSocket(0)) {
            Switch toggle = switchOn(taken.getLocalPort());
            assertFalse(toggle.isChecked());
            assertEquals(app.getString(R.string.task_retry), ShadowToast.getTextOfLatestToast());
        }
    }
}
