/*
 * End-to-end Robolectric tests that add servers of several protocols from the main screen's server
 * popup against servers started locally for the class. After each add they check that the new
 * server is current and that its root lists a known folder. add opens the popup and the add
 * screen; signIn picks the protocol and fills the login form, is refused with a wrong value and
 * then succeeds with the right one. answer passes each finished screen's result back up the chain,
 * from the login form to the add screen and from the add screen to main. The saved server list is
 * a process-wide singleton: each test clears it first, and the second test nulls it by reflection
 * to show that the saved servers come back.
 */
package cn.fentelin.ufile.activity;

import android.content.Intent;
import android.widget.ListView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.FTPProtocolTest;
import cn.fentelin.unetworking.transport.protocol.NFSProtocolTest;
import cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest;
import cn.fentelin.unetworking.transport.protocol.SFTPProtocolTest;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static cn.fentelin.ufile.activity.LoginScreensTest.answer;
import static cn.fentelin.ufile.activity.LoginScreensTest.setText;
import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a server: server popup -> add -> the SMB, WebDAV, FTP, FTPS, SFTP and NFS forms, a bad then the good
 * account -> the server is saved and current and its root listed (Samba of scripts/samba.sh, WebDAV of
 * scripts/webdav.sh, NFS of scripts/nfs.sh, FTP and SFTP of their protocol tests).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddServerTest {

    /**
     * The servers start once for all tests of the class; both tests log in to them.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SAMBAProtocolTest.startSamba();
        WebdavProtocolTest.startWebdav();
        FTPProtocolTest.startFtp();
        SFTPProtocolTest.startSftp();
        NFSProtocolTest.startNfs();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        WebdavProtocolTest.stopWebdav();
        FTPProtocolTest.stopFtp();
        SFTPProtocolTest.stopSftp();
        NFSProtocolTest.stopNfs();
    }

    @Test
    public void addFromServerPopup() throws Exception {
        ServerContainer.getInstance().getServerList().clear();
        // (made through WebDAV, as rclone caches its folder listings)
        CommonProtocolServer dav = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost("http://127.0.0.1/dav")
                .setAlias("dav").setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        // The folder is created on the server before the app lists its root, so listsRoot has a
        // name to wait for.
        dav.createFolder(dav.getRootDir(), "AddServerTest", null);
        ActivityMain main = start();
        add(main, R.id.tv_samba, "ufile123");
        listsRoot(main, "SAMBA:ufile@127.0.0.1:445", "share");
        // The trailing arguments are (view id, text) pairs written into the login form; here they
        // set the WebDAV path and port.
        add(main, R.id.tv_webdav, "ufile-pass", R.id.edt_server_path, "dav", R.id.edt_server_port, "18081");
        listsRoot(main, "WEBDAV:ufile@http://127.0.0.1/dav:18081", "AddServerTest");
        // Both adds were kept, one entry per server in the singleton list that was cleared at the
        // start.
        assertEquals(2, ServerContainer.getInstance().getServerList().size());
    }

    @Test
    public void pathServersAreListedAndKeptAcrossARestart() throws Exception {
        ServerContainer.getInstance().getServerList().clear();
        // The same folder name is created directly in each server's local root, so every listing
        // can be checked for AddServerTest.
        for (File root : new File[]{FTPProtocolTest.root, SFTPProtocolTest.root.toFile(), new File("/tmp/ufile-nfs")}) {
            new File(root, "AddServerTest").mkdir();
        }
        ActivityMain main = start();
        add(main, R.id.tv_ftp, "ufile-pass", R.id.edt_server_port, "18021");
        listsRoot(main, "FTP:ufile@127.0.0.1:18021", "AddServerTest");
        // A null text clicks the view: toggling tg_ftps on the FTP form, with port 18990, gives
        // the FTPIS identifier.
        add(main, R.id.tv_ftp, "ufile-pass", R.id.tg_ftps, null, R.id.edt_server_port, "18990");
        listsRoot(main, "FTPIS:ufile@127.0.0.1:18990", "AddServerTest");
        // The alias contains a space, which the saved settings must keep across the restart below.
        add(main, R.id.tv_sftp, "ufile-pass", R.id.edt_server_port, "18022", R.id.edt_server_alias, "my sftp");
        listsRoot(main, "SFTP:ufile@127.0.0.1:18022", "AddServerTest");
        // NFS, its host found by discovery; it has no account: a path that is not exported is refused first.
        add(main, R.id.tv_nfs, null, R.id.btn_discover, null, R.id.edt_server_path, "tmp/ufile-nfs");
        listsRoot(main, "NFS:[Anonymous]@127.0.0.1/tmp/ufile-nfs:2049", "AddServerTest");

        // A restart makes the container anew from the saved settings (a name with a space too); the
        // popup offers the saved servers and a picked one becomes current.
        Field instance = ServerContainer.class.getDeclaredField("instance");
        // The private static instance field is nulled by reflection, so the count of 4 below can
        // hold only if the servers are read back from what was saved.
        instance.setAccessible(true);
        instance.set(null, null);
        main = start();
        main.findViewById(R.id.rb_server).performClick();
        ListView saved = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_servers);
        // Four servers are saved: FTP, FTPS, SFTP and NFS. The list was cleared at the start of
        // this test, so none come from the first test.
        assertEquals(4, saved.getCount());
        // The SFTP row is found by its identifier prefix, because the order of the popup is not
        // asserted.
        for (int p = 0; p < saved.getCount(); p++) {
            if (((AbsRemoteServer) saved.getItemAtPosition(p)).getServerIdentifier().startsWith("SFTP")) {
                saved.performItemClick(null, p, p);
            }
        }
        listsRoot(main, "SFTP:ufile@127.0.0.1:18022", "AddServerTest");
    }

    /**
     * The controller is dropped once focus is given, so the activity is never paused or destroyed
     * during a test.
     */
    static ActivityMain start() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** The server is current and the server tab lists this name of its root. */
    private static void listsRoot(ActivityMain main, String server, String name) throws Exception {
        // If more than one FragmentServer is attached, the last one found supplies the list. If
        // none is attached, files stays null and the wait throws.
        assertEquals(server, currentServer());
        ListView files = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) {
                files = f.getView().findViewById(R.id.lv_files);
            }
        }
        // The list is copied into an effectively final local so that the lambda can capture it.
        ListView list = files;
        // Items that are not AbsFile are skipped. The wait ends as soon as a file with exactly
        // this name is in the adapter.
        waitFor(() -> {
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) {
                    return true;
                }
            }
            return false;
        });
    }

    static String currentServer() {
        return MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getServerIdentifier();
    }

    /**
     * Each add starts from the server radio button's popup. The add screen's intent is taken from
     * main's shadow, and once signIn returns, the add screen's result is fed back to main.
     */
    private static void add(ActivityMain main, int kind, String password, Object... form) throws Exception {
        main.findViewById(R.id.rb_server).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_add_server).performClick();
        Intent toAdd = shadowOf(main).getNextStartedActivity();
        ActivityThirdPartyOAuth addScreen = signIn(toAdd, kind, password, form);
        answer(main, toAdd, addScreen);
    }

    /**
     * The add screen opened with this intent: picks the kind, fills its form (view id, text pairs; a
     * null text clicks the view) and signs in, first with a wrong password (without account: path).
     * Unless discovery gave it, the address is 127.0.0.1.
     */
    public static ActivityThirdPartyOAuth signIn(Intent toAdd, int kind, String password, Object... form) throws Exception {
        ActivityThirdPartyOAuth addScreen = Robolectric.buildActivity(ActivityThirdPartyOAuth.class, toAdd).setup().get();
        addScreen.findViewById(kind).performClick();
        // Picking a protocol starts the login form; its intent is read from the add screen's
        // shadow.
        Intent toLogin = shadowOf(addScreen).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();
        // The form array is read in pairs: an Integer view id at the even index and a text or null
        // at the odd index. For example, (R.id.edt_server_port, "18021") sets the port, and an
        // odd-length array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < form.length; i += 2) {
            if (form[i + 1] == null) {
                login.findViewById((Integer) form[i]).performClick();
            } else {
                setText(login, (Integer) form[i], (String) form[i + 1]);
            }
        }
        // The discovery button scans for the form's protocol; the one host found fills the address.
        Intent toScan = shadowOf(login).getNextStartedActivity();
        // Intents without a component are skipped. The loop ends at the scan screen's intent, or
        // at null when the form never clicked btn_discover.
        while (toScan != null && toScan.getComponent() == null) { // the permission request
            toScan = shadowOf(login).getNextStartedActivity();
        }
        if (toScan != null) {
            ActivityDiscoverServer2 scan = LoginScreensTest.scan(toScan);
            ListView hosts = scan.findViewById(R.id.lv_search_result);
            // Exactly one host must be found. It is clicked, and the scan's result is handed back
            // to the login form.
            assertEquals(1, hosts.getCount());
            hosts.performItemClick(null, 0, 0);
            answer(login, toScan, scan);
        } else {
            // Without a scan, the address is typed in directly.
            setText(login, R.id.edt_server_ip, "127.0.0.1");
        }
        // Accounts get the wrong value in the password field. Forms without an account (password
        // null) get it in the path field, and the path is read from the form first, for example
        // tmp/ufile-nfs for NFS.
        int wrong = password == null ? R.id.edt_server_path : R.id.edt_pwd;
        String good = password == null ? LoginScreensTest.text(login, wrong) : password;
        if (password != null) {
            setText(login, R.id.edt_userName, "ufile");
        }
        setText(login, wrong, "wrong");
        // The toast count is taken before the click, so the wait notices a new toast even when
        // earlier tests have shown some.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // A refused login leaves the form open for the second try.
        assertFalse(login.isFinishing());
        setText(login, wrong, good);
        login.findViewById(R.id.btn_login).performClick();
        // A successful login finishes the form; its result goes to the add screen, which the
        // caller then answers back to main.
        waitFor(login::isFinishing);
        answer(addScreen, toLogin, login);
        return addScreen;
    }
}
