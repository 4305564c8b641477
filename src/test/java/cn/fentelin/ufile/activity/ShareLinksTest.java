package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.database.ShareLinkDb;
import cn.fentelin.ufile.model.ShareLink;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.nas.StandInNasServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15 from the main screen with an SMB server current: its NAS HTTP API (the stand-in on 127.0.0.1:80, the
 * port Contracts.getUrl gives for a non-WebDAV server) refuses a wrong password and makes download and upload
 * links; the share manager lists, copies, shows and deletes them on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/samba.sh").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        new ProcessBuilder("scripts/samba.sh", "stop").inheritIO().start().waitFor();
    }

    @Test
    public void linksAreMadeListedCopiedShownAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the task tables' helper opens the shared database file first
        TaskDBHelper.getInstance(app).getWritableDatabase();
        try (StandInNasServer nas = new StandInNasServer(80, "ufile", "ufile123")) {
            Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            CommonProtocolServer smb = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("smb")
                    .setType(1300).setPort(445).setUser("ufile").setPassword("ufile123").setAnonymous(false).build();
            assertEquals(1, smb.login());
            String name = "link" + System.nanoTime() + ".txt";
            new File("/tmp/ufile-samba/share/" + name).createNewFile();
            // as the server tab does (its listing is left out: it clears the selection when done)
            MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
            for (AbsFile file : smb.listFiles(new SmartPath("/share", "/share", true), null)) {
                if (file.getFileName().equals(name)) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
                }
            }
            // the NAS refuses a wrong password: no U-NAS, no link entries
            CommonProtocolServer stale = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("stale")
                    .setType(1300).setPort(445).setUser("ufile").setPassword("stale").setAnonymous(false).build();
            MySubjects.getInstance().getServerSubject().setCurrentServer(stale);
            long asked = System.currentTimeMillis();
            waitFor(() -> System.currentTimeMillis() - asked > 1000);
            assertFalse(MySubjects.getInstance().getServerSubject().isUnas());
            main.findViewById(R.id.iv_more).performClick();
            PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(View.GONE, more.getContentView().findViewById(R.id.tv_download_link).getVisibility());
            more.dismiss();
            MySubjects.getInstance().getServerSubject().setCurrentServer(smb);
            waitFor(() -> MySubjects.getInstance().getServerSubject().isUnas());

            Dialog dialog = linkDialog(main, R.id.tv_download_link);
            dialog.findViewById(R.id.file_link_create).performClick();
            assertEquals("请输入正确的天数", ShadowToast.getTextOfLatestToast());
            ((TextView) dialog.findViewById(R.id.file_link_effective_day)).setText("7");
            ((TextView) dialog.findViewById(R.id.file_link_sender)).setText("me");
            // the password changed on the NAS meanwhile
            nas.password = "changed";
            dialog.findViewById(R.id.file_link_create).performClick();
            waitFor(() -> "wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(dialog.isShowing());
            nas.password = "ufile123";
            dialog.findViewById(R.id.file_link_create).performClick();
            waitFor(() -> !dialog.isShowing());
            Dialog upload = linkDialog(main, R.id.tv_upload_link);
            ((TextView) upload.findViewById(R.id.file_link_effective_day)).setText("1");
            upload.findViewById(R.id.file_link_create).performClick();
            waitFor(() -> !upload.isShowing());

            // an NFS address with no path part ("host:port") puts nothing before the file's path
            CommonProtocolServer nfs = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("nfs")
                    .setType(1500).setPort(2049).setUser("ufile").setPassword("ufile123").setAnonymous(false).build();
            MySubjects.getInstance().getServerSubject().setCurrentServer(nfs);
            waitFor(() -> MySubjects.getInstance().getServerSubject().isUnas());
            Dialog onNfs = linkDialog(main, R.id.tv_download_link);
            ((TextView) onNfs.findViewById(R.id.file_link_effective_day)).setText("2");
            onNfs.findViewById(R.id.file_link_create).performClick();
            waitFor(() -> !onNfs.isShowing());

            List<ShareLink> links = ShareLinkDb.getInstance().getLinks();
            assertEquals(3, links.size());
            assertEquals(3, nas.links.size());
            assertEquals("download:/share/" + name, nas.links.get(links.get(0).getLink()));
            assertEquals("upload:/share/" + name, nas.links.get(links.get(1).getLink()));
            assertEquals("download:/share/" + name, nas.links.get(links.get(2).getLink()));
            assertEquals("http://127.0.0.1:80/?share/file&sid=" + links.get(2).getLink(), links.get(2).getDown_base_url());
            assertEquals(links.get(0).getDown_base_url(), clip(main));

            // the share manager: copy the first link, show it, then delete all
            Activity manager = Robolectric.buildActivity(ActivityContactsBackupShare.class).setup().get();
            RecyclerView list = manager.findViewById(R.id.backup_share_recycle);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, list.getAdapter().getItemCount());
            View first = list.findViewHolderForAdapterPosition(2).itemView;
            first.performClick();
            manager.findViewById(R.id.backup_share_copy).performClick();
            assertEquals(links.get(2).getDown_base_url(), clip(manager));
            first.performLongClick();
            Dialog details = ShadowDialog.getLatestDialog();
            assertEquals(name, ((TextView) details.findViewById(R.id.dialog_share_name)).getText().toString());
            assertEquals("me", ((TextView) details.findViewById(R.id.dialog_share_sender)).getText().toString());
            details.findViewById(R.id.dialog_share_sure).performClick();
            manager.getActionBar().getCustomView().findViewById(R.id.action_bar_operator_text_operator).performClick();
            manager.findViewById(R.id.backup_share_cancal).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            assertEquals(0, list.getAdapter().getItemCount());
            assertTrue(ShareLinkDb.getInstance().getLinks().isEmpty());
            waitFor(() -> nas.links.isEmpty());
        }
    }

    /** Opens "more" on the selection and its link entry, which a U-NAS server shows for one file. */
    private static Dialog linkDialog(Activity main, int entry) {
        main.findViewById(R.id.iv_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.VISIBLE, more.getContentView().findViewById(entry).getVisibility());
        more.getContentView().findViewById(entry).performClick();
        assertFalse(more.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String clip(Activity activity) {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
