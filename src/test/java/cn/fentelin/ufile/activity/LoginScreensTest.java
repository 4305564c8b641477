package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 (LAN discovery on a /24 stand-in Wi-Fi, 127.0.0.0/24) and J13 (account, switch account) against
 * the Samba of scripts/samba.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    @BeforeClass
    public static void startSamba() throws Exception {
        SAMBAProtocolTest.startSamba();
    }

    @Before
    public void noSavedServers() {
        ServerContainer.getInstance().getServerList().clear();
    }

    /** Runs the main looper until the login or scan threads have made the condition true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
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
    static void answer(Activity caller, Intent request, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void discoveryFindsLocalSambaAndItsLoginIsHandedOn() throws Exception {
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
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        // A login form with no protocol scans for every protocol.
        ActivityLogin outer = Robolectric.setupActivity(ActivityLogin.class);
        outer.findViewById(R.id.btn_discover).performClick();
        Intent toScan = shadowOf(outer).getNextStartedActivity();
        ActivityDiscoverServer2 scan = Robolectric.buildActivity(ActivityDiscoverServer2.class, toScan).setup().get();
        assertEquals("255.255.255.0", text(scan, R.id.tv_subnet_mask));
        scan.findViewById(R.id.btn_start).performClick();
        waitFor(() -> text(scan, R.id.tv_info).equals(scan.getString(R.string.search_server_search_finished)));
        ListView hosts = scan.findViewById(R.id.lv_search_result);
        scan.findViewById(R.id.tv_webdav).performClick();
        assertEquals(0, hosts.getCount());
        scan.findViewById(R.id.tv_samba).performClick();
        assertEquals(1, hosts.getCount());
        assertEquals("127.0.0.1", ((ActivityDiscoverServer2.HostEntity) hosts.getItemAtPosition(0)).hostIP);

        // The picked host opens the SMB form filled with its address; its login goes back through
        // the scan screen to whoever opened the first form.
        hosts.performItemClick(null, 0, 0);
        Intent toLogin = shadowOf(scan).getNextStartedActivity();
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup();
        controller.windowFocusChanged(true);
        ActivityLogin login = controller.get();
        assertEquals("SMB", text(login, R.id.ds_type));
        assertEquals("127.0.0.1", text(login, R.id.edt_server_ip));
        setText(login, R.id.edt_userName, "ufile");
        setText(login, R.id.edt_pwd, "ufile123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        answer(scan, toLogin, login);
        answer(outer, toScan, scan);
        assertTrue(outer.isFinishing());
        assertEquals(ActivityLogin.RESULT_LOGIN, shadowOf(outer).getResultCode());
        AbsRemoteServer server = AbsRemoteServer.loadFromString(app,
                shadowOf(outer).getResultIntent().getStringExtra(ActivityLogin.KEY_SERVER_STR));
        assertEquals("SAMBA:ufile@127.0.0.1:445", server.getServerIdentifier());
    }

    @Test
    public void switchingAccountReplacesTheSavedServer() throws Exception {
        CommonProtocolServer old = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setAlias("home").setType(1300).setPort(445)
                .setUser("former").setPassword("gone").build();
        ServerContainer.getInstance().getServerList().add(old);
        MySubjects.getInstance().getServerSubject().setCurrentServer(old);

        ActivityAccount account = Robolectric.setupActivity(ActivityAccount.class);
        assertEquals("former", text(account, R.id.tv_user));
        account.findViewById(R.id.btn_switch).performClick();
        assertEquals(ActivityAccount.RESULT_SWITCH_ACCOUNT, shadowOf(account).getResultCode());

        // The address and name stay locked; only the account is entered again.
        ActivitySwitchUser switchUser = Robolectric.setupActivity(ActivitySwitchUser.class);
        assertEquals("127.0.0.1", text(switchUser, R.id.edt_server_ip));
        assertFalse(switchUser.findViewById(R.id.edt_server_alias).isEnabled());
        assertEquals("former", text(switchUser, R.id.edt_userName));
        setText(switchUser, R.id.edt_userName, "ufile");
        setText(switchUser, R.id.edt_pwd, "ufile123");
        switchUser.findViewById(R.id.btn_login).performClick();
        waitFor(() -> MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() != old);
        AbsRemoteServer current = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        assertEquals("SAMBA:ufile@127.0.0.1:445", current.getServerIdentifier());
        assertEquals("home", ((CommonProtocolServer) current).getAlias());
        assertTrue(ServerContainer.getInstance().getServerList().contains(current));
        assertFalse(ServerContainer.getInstance().getServerList().contains(old));
    }
}
