package cn.fentelin.ufile.activity;

import android.content.Intent;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static cn.fentelin.ufile.activity.LoginScreensTest.answer;
import static cn.fentelin.ufile.activity.LoginScreensTest.setText;
import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: server popup -> add -> SMB and WebDAV forms, a bad then the good password -> the server is saved
 * and current (Samba of scripts/samba.sh, WebDAV of scripts/webdav.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AddServerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SAMBAProtocolTest.startSamba();
        WebdavProtocolTest.startWebdav();
    }

    @AfterClass
    public static void stopWebdav() throws Exception {
        WebdavProtocolTest.stopWebdav();
    }

    @Test
    public void addFromServerPopup() throws Exception {
        ServerContainer.getInstance().getServerList().clear();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.windowFocusChanged(true);
        ActivityMain main = controller.get();
        add(main, R.id.tv_samba, "ufile123");
        assertEquals("SAMBA:ufile@127.0.0.1:445", currentServer());
        add(main, R.id.tv_webdav, "ufile-pass");
        assertEquals("WEBDAV:ufile@http://127.0.0.1/dav:18081", currentServer());
        assertEquals(2, ServerContainer.getInstance().getServerList().size());
    }

    static String currentServer() {
        return MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getServerIdentifier();
    }

    private static void add(ActivityMain main, int kind, String password) throws Exception {
        main.findViewById(R.id.rb_server).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_add_server).performClick();
        Intent toAdd = shadowOf(main).getNextStartedActivity();
        ActivityThirdPartyOAuth addScreen = signIn(toAdd, kind, password);
        answer(main, toAdd, addScreen);
    }

    /** The add screen opened with this intent: picks the kind and signs in on its form. */
    static ActivityThirdPartyOAuth signIn(Intent toAdd, int kind, String password) throws Exception {
        ActivityThirdPartyOAuth addScreen = Robolectric.buildActivity(ActivityThirdPartyOAuth.class, toAdd).setup().get();
        addScreen.findViewById(kind).performClick();
        Intent toLogin = shadowOf(addScreen).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();
        setText(login, R.id.edt_server_ip, "127.0.0.1");
        if (kind == R.id.tv_webdav) {
            setText(login, R.id.edt_server_path, "dav");
            setText(login, R.id.edt_server_port, "18081");
        }
        setText(login, R.id.edt_userName, "ufile");
        setText(login, R.id.edt_pwd, "wrong");
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(login.isFinishing());
        setText(login, R.id.edt_pwd, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        answer(addScreen, toLogin, login);
        return addScreen;
    }
}
