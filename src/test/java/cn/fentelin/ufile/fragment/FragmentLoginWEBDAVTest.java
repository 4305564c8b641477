/*
 * Starts a WebDAV server once for the whole class and drives the WebDAV login form inside a
 * Robolectric activity. The typed address, path, port and credentials become a server whose host
 * joins address and path, and that server must log in against the running WebDAV server. A second
 * form is handed the logged-in server before it is shown, and the server it prepares must carry
 * the same host.
 */
package cn.fentelin.ufile.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Adding a WebDAV server: the login form builds a server that logs in, and switching its account keeps the address. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLoginWEBDAVTest {

    @BeforeClass
    public static void startWebdav() throws Exception {
        // Class-level start, so each test in the class shares one running server; it is stopped
        // again after the last test.
        WebdavProtocolTest.startWebdav();
    }

    @AfterClass
    public static void stopWebdav() throws Exception {
        WebdavProtocolTest.stopWebdav();
    }

    /**
     * The fragment is added to the activity's content view with commitNow, so its view exists as
     * soon as this returns and getView() is not null.
     */
    static FragmentLoginWEBDAV show(FragmentLoginWEBDAV form) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return form;
    }

    @Test
    public void formBuildsAServerThatLogsIn() throws Exception {
        FragmentLoginWEBDAV form = show(new FragmentLoginWEBDAV());
        View view = form.getView();
        ((EditText) view.findViewById(R.id.edt_server_ip)).setText("127.0.0.1");
        ((EditText) view.findViewById(R.id.edt_server_path)).setText("dav");
        ((EditText) view.findViewById(R.id.edt_server_port)).setText("18081");
        ((EditText) view.findViewById(R.id.edt_userName)).setText("ufile");
        ((EditText) view.findViewById(R.id.edt_pwd)).setText("ufile-pass");
        CommonProtocolServer server = (CommonProtocolServer) form.getServerEntity();
        // The host holds only scheme, address and path, so the port typed as 18081 is kept apart
        // from it.
        assertEquals("http://127.0.0.1/dav", server.getHost());
        // Here login() returns 1 when the credentials are accepted.
        assertEquals(1, server.login());

        FragmentLoginWEBDAV switchForm = new FragmentLoginWEBDAV();
        // The server is set before the form is shown, so it is already in place when the fragment
        // builds its view.
        switchForm.setLoggedInServer(server);
        assertEquals(server.getHost(), ((CommonProtocolServer) show(switchForm).prepareServer()).getHost());
    }
}
