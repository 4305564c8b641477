/*
 * Checks that the FTP and NFS login forms, each hosted alone in a plain FragmentActivity, turn
 * their field values into a server whose identifier string is compared whole. The NFS form must
 * first refuse to build while its address field is empty.
 */
package cn.fentelin.ufile.fragment;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.fentelin.ufile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The FTP and NFS forms build the server they describe; a form without an address is refused. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLoginHostTest {

    static <T extends FragmentLoginHost> T show(T form) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists when show returns and set
        // can reach its fields without idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return form;
    }

    /**
     * An id absent from the form's layout makes findViewById return null and the cast call throw.
     */
    static void set(FragmentLoginHost form, int id, String text) {
        ((TextView) form.getView().findViewById(id)).setText(text);
    }

    @Test
    public void formsBuildTheirServers() {
        // A host that discovery found on port 990 fills the FTP form as FTPS.
        FragmentLoginFTP ftp = show(new FragmentLoginFTP());
        ftp.setAddressAndProtocol("127.0.0.1", 1102);
        set(ftp, R.id.edt_userName, "ufile");
        set(ftp, R.id.edt_pwd, "secret");
        // No port field is set, so the 990 in the identifier comes from the setAddressAndProtocol
        // call.
        assertEquals("FTPIS:ufile@127.0.0.1:990", ftp.getServerEntity().getServerIdentifier());

        FragmentLoginNFS nfs = show(new FragmentLoginNFS());
        set(nfs, R.id.edt_server_path, "srv/nfs");
        // Only the path is filled, so building yields null and the form shows the host-empty toast
        // checked next.
        assertNull(nfs.getServerEntity());
        assertEquals(nfs.getString(R.string.add_server_host_empty), ShadowToast.getTextOfLatestToast());
        set(nfs, R.id.edt_server_ip, "127.0.0.1");
        // Neither user nor port was set, so the identifier shows the form's defaults, [Anonymous]
        // and 2049.
        assertEquals("NFS:[Anonymous]@127.0.0.1/srv/nfs:2049", nfs.getServerEntity().getServerIdentifier());
    }
}
