package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LAN discovery (on a /24 stand-in Wi-Fi, 127.0.0.0/24, with its protocol filter) and the account screens (account,
 * switch account) against the Samba of scripts/samba.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Samba starts once for the class; the discovery and account-switch tests both log in to it.
     */
    @BeforeClass
    public static void startSamba() throws Exception {
        SAMBAProtocolTest.startSamba();
    }

    @Before
    public void noSavedServers() {
        // The container is a process-wide singleton, so servers saved by earlier tests are removed
        // before each test.
        ServerContainer.getInstance().getServerList().clear();
    }

    /** Runs the main looper until the login or scan threads have made the condition true. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs up to 1200 rounds of 50 ms, about 60 seconds, and idles the main looper
        // after each sleep so that posted callbacks run. The final assertTrue fails the test on
        // timeout instead of returning quietly.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Hands the finished activity's result to the one that started it with this intent. */
    public static void answer(Activity caller, Intent request, Activity finished) {
        // The finished activity's result code and intent are delivered to the caller with the
        // original request intent, which is what receiveResult uses to match the pending request.
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** A stand-in Wi-Fi 127.0.0.0/24 where the phone is 127.0.0.5. */
    static void standInWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5, first octet in the lowest byte
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.5"), 24));
        // The link properties are keyed by cm.getActiveNetwork(), which is read only after the
        // Wi-Fi network info has been set.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    /** The discovery screen opened with this intent, once it has scanned the stand-in Wi-Fi. */
    static ActivityDiscoverServer2 scan(Intent toScan) throws Exception {
        standInWifi();
        // The network is set up before the screen is built, so the screen starts with the network
        // already in place.
        ActivityDiscoverServer2 scan = Robolectric.buildActivity(ActivityDiscoverServer2.class, toScan).setup().get();
        scan.findViewById(R.id.btn_start).performClick();
        // The scan counts as done when tv_info shows the finished string. Comparing with the
        // resource string keeps the check independent of the locale.
        waitFor(() -> text(scan, R.id.tv_info).equals(scan.getString(R.string.search_server_search_finished)));
        return scan;
    }

    /** Ticks or unticks one row of the discovery's protocol filter and confirms it. */
    private static void filter(ActivityDiscoverServer2 scan, int row) {
        // The filter dialog opens from the action bar's custom view. row is a position in
        // lv_protocols and each click toggles that protocol, so calling this twice with the same
        // row restores the filter.
        scan.getActionBar().getCustomView().findViewById(R.id.tv_operator).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.lv_protocols)).performItemClick(null, row, row);
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void discoveryFindsLocalSambaAndItsLoginIsHandedOn() throws Exception {
        // A login form with no protocol scans for every protocol.
        ActivityLogin outer = Robolectric.setupActivity(ActivityLogin.class);
        outer.findViewById(R.id.btn_discover).performClick();
        Intent toScan = shadowOf(outer).getNextStartedActivity();
        ActivityDiscoverServer2 scan = scan(toScan);
        // The mask shown follows from the prefix of 24 set in standInWifi.
        assertEquals("255.255.255.0", text(scan, R.id.tv_subnet_mask));
        ListView hosts = scan.findViewById(R.id.lv_search_result);
        assertEquals(1, hosts.getCount());
        assertEquals("127.0.0.1", ((ActivityDiscoverServer2.HostEntity) hosts.getItemAtPosition(0)).hostIP);
        // Filtering SMB out hides its tab and shows FTP's; filtering it in again brings the tab back.
        filter(scan, 0);
        assertEquals(View.GONE, scan.findViewById(R.id.tv_samba).getVisibility());
        assertTrue(scan.findViewById(R.id.tv_ftp).isSelected());
        filter(scan, 0);
        // With the filter restored, the SMB tab is clicked again and must still list the single
        // host.
        scan.findViewById(R.id.tv_samba).performClick();
        assertEquals(1, hosts.getCount());

        // The picked host opens the SMB form filled with its address; its login goes back through
        // the scan screen to whoever opened the first form.
        hosts.performItemClick(null, 0, 0);
        // The SMB form is started by the scan screen, so its intent is read from the scan's shadow
        // and not from outer's.
        Intent toLogin = shadowOf(scan).getNextStartedActivity();
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup();
        controller.windowFocusChanged(true);
        ActivityLogin login = controller.get();
        // ds_type shows the protocol the form was opened for.
        assertEquals("SMB", text(login, R.id.ds_type));
        assertEquals("127.0.0.1", text(login, R.id.edt_server_ip));
        setText(login, R.id.edt_userName, "ufile");
        setText(login, R.id.edt_pwd, "ufile123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // Results are passed back in the reverse order of opening, from login to scan and then
        // from scan to outer. outer then finishes with RESULT_LOGIN and the server string.
        answer(scan, toLogin, login);
        answer(outer, toScan, scan);
        assertTrue(outer.isFinishing());
        assertEquals(ActivityLogin.RESULT_LOGIN, shadowOf(outer).getResultCode());
        // The server string in KEY_SERVER_STR is parsed back into a server to check its
        // identifier.
        AbsRemoteServer server = AbsRemoteServer.loadFromString(RuntimeEnvironment.getApplication(),
                shadowOf(outer).getResultIntent().getStringExtra(ActivityLogin.KEY_SERVER_STR));
        assertEquals("SAMBA:ufile@127.0.0.1:445", server.getServerIdentifier());
    }

    /**
     * With this server saved and current: the switch screen, opened from the server tab's account
     * screen, which shows the user.
     */
    static ActivitySwitchUser switchScreen(CommonProtocolServer current, String user) {
        // The server is saved and made current before main starts, so the server tab opens on it.
        ServerContainer.getInstance().getServerList().add(current);
        MySubjects.getInstance().getServerSubject().setCurrentServer(current);
        ActivityMain main = AddServerTest.start();
        main.findViewById(R.id.rb_server).performClick();
        // iv_account sits in the action bar's custom view, which is clicked after the server tab
        // has been selected.
        main.getActionBar().getCustomView().findViewById(R.id.iv_account).performClick();
        Intent toAccount = shadowOf(main).getNextStartedActivity();
        ActivityAccount account = Robolectric.buildActivity(ActivityAccount.class, toAccount).setup().get();
        assertEquals(user, text(account, R.id.tv_user));
        // The switch button finishes the account screen. Answering main with its result makes main
        // start the switch screen, whose intent is read last.
        account.findViewById(R.id.btn_switch).performClick();
        answer(main, toAccount, account);
        return Robolectric.buildActivity(ActivitySwitchUser.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void switchingAccountReplacesTheSavedServer() throws Exception {
        // The saved server has the account former/gone and the alias home. Only the user name and
        // password are changed below, and the alias must survive.
        CommonProtocolServer old = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setAlias("home").setType(1300).setPort(445)
                .setUser("former").setPassword("gone").build();
        ActivitySwitchUser switchUser = switchScreen(old, "former");

        // The address and name stay locked; only the account is entered again.
        assertEquals("127.0.0.1", text(switchUser, R.id.edt_server_ip));
        assertFalse(switchUser.findViewById(R.id.edt_server_alias).isEnabled());
        assertEquals("former", text(switchUser, R.id.edt_userName));
        setText(switchUser, R.id.edt_userName, "ufile");
        setText(switchUser, R.id.edt_pwd, "ufile123");
        switchUser.findViewById(R.id.btn_login).performClick();
        // The login runs off the main thread. The wait compares object identity and ends once the
        // current server is no longer old.
        waitFor(() -> MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() != old);
        AbsRemoteServer current = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        assertEquals("SAMBA:ufile@127.0.0.1:445", current.getServerIdentifier());
        assertEquals("home", ((CommonProtocolServer) current).getAlias());
        // The new server takes the place of old in the saved list instead of being added beside
        // it.
        assertTrue(ServerContainer.getInstance().getServerList().contains(current));
        assertFalse(ServerContainer.getInstance().getServerList().contains(old));
    }

    @Test
    public void nfsSwitchScreenShowsItsLockedExport() {
        // The server is anonymous, with an empty user and password, so the account screen shows
        // Anonymous. Its host string carries the export path after the address.
        CommonProtocolServer nfs = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1/tmp/ufile-nfs").setAlias("nfs").setType(1500).setPort(2049)
                .setUser("").setPassword("").setAnonymous(true).build();
        ActivitySwitchUser switchUser = switchScreen(nfs, "Anonymous");
        // The path field shows the export without its leading slash, and the field is disabled.
        assertEquals("tmp/ufile-nfs", text(switchUser, R.id.edt_server_path));
        assertFalse(switchUser.findViewById(R.id.edt_server_path).isEnabled());
        // NFS has no account to change: the same export is refused as already added.
        switchUser.findViewById(R.id.btn_login).performClick();
        // The toast is checked right after the click, with no waitFor.
        assertEquals(switchUser.getString(R.string.add_server_server_exists), ShadowToast.getTextOfLatestToast());
    }
}
