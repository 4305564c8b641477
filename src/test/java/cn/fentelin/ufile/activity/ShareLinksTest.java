/*
 * Runs scripts/samba.sh around the class and, inside the one test, a NAS HTTP server object on
 * port 80 whose password and link table the test reads and changes. Two saved servers share host
 * and user, but one has a password the NAS refuses; picking it must leave the isUnas flag off, and
 * picking the other must turn it on. The test then selects a file in the share folder and creates
 * download and upload links through dialogs opened from "more". It checks them in ShareLinkDb, on
 * the NAS and on the clipboard. Finally it copies, shows and deletes them in the share manager
 * opened from Settings. pick and find are reused by ShareFileTest.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.database.ShareLinkDb;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.model.ShareLink;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskDBHelper;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.nas.StandInNasServer;

import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share links from the main screen, an SMB server picked in the server tab and a file selected there: its NAS HTTP API (the stand-in on 127.0.0.1:80, the
 * port Contracts.getUrl gives for a non-WebDAV server) refuses a wrong password and makes download and upload
 * links; the share manager lists, copies, shows and deletes them on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Run with no argument, the script starts the server and must exit 0.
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
        // try-with-resources closes the NAS server at the end, also when an assertion fails,
        // freeing port 80.
        try (StandInNasServer nas = new StandInNasServer(80, "ufile", "ufile123")) {
            ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
            controller.windowFocusChanged(true);
            ActivityMain main = controller.get();
            // smb carries the password the NAS server was created with.
            CommonProtocolServer smb = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("smb")
                    .setType(1300).setPort(445).setUser("ufile").setPassword("ufile123").setAnonymous(false).build();
            // the same server saved with an old password, which the NAS refuses: no U-NAS, no link entries
            CommonProtocolServer stale = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("stale")
                    .setType(1300).setPort(445).setUser("ufile").setPassword("stale").setAnonymous(false).build();
            ServerContainer.getInstance().getServerList().clear();
            // The order matters: pick(main, 0) chooses stale and pick(main, 1) chooses smb.
            ServerContainer.getInstance().getServerList().addAll(Arrays.asList(stale, smb));
            String name = "link" + System.nanoTime() + ".txt";
            // The file is created on disk under /tmp/ufile-samba/share and is then expected in the
            // share folder's listing.
            new File("/tmp/ufile-samba/share/" + name).createNewFile();
            pick(main, 0);
            long asked = System.currentTimeMillis();
            // No event marks the refusal, so the test waits a fixed second after picking stale
            // before checking that the flag stayed off.
            waitFor(() -> System.currentTimeMillis() - asked > 1000);
            assertFalse(MySubjects.getInstance().getServerSubject().isUnas());
            // the server tab: pick the server, open the share, tap the file's select mark
            ListView files = pick(main, 1);
            // With the right password the flag turns on once the NAS answers.
            waitFor(() -> MySubjects.getInstance().getServerSubject().isUnas());
            int share = find(files, "share");
            // Opens the share folder by clicking its row; the new file is then found in that
            // listing.
            files.performItemClick(files, share, share);
            files.getAdapter().getView(find(files, name), null, files).findViewById(R.id.iv_select_small).performClick();

            Dialog dialog = linkDialog(main, R.id.tv_download_link);
            dialog.findViewById(R.id.file_link_create).performClick();
            // The first click has no day count entered, so creation is refused with a toast.
            assertEquals("请输入正确的天数", ShadowToast.getTextOfLatestToast());
            ((TextView) dialog.findViewById(R.id.file_link_effective_day)).setText("7");
            ((TextView) dialog.findViewById(R.id.file_link_sender)).setText("me");
            // the password changed on the NAS meanwhile
            nas.password = "changed";
            dialog.findViewById(R.id.file_link_create).performClick();
            // A refused login shows a toast and leaves the dialog open, so the user can try again.
            waitFor(() -> "wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(dialog.isShowing());
            nas.password = "ufile123";
            dialog.findViewById(R.id.file_link_create).performClick();
            // A successful creation closes the dialog.
            waitFor(() -> !dialog.isShowing());
            Dialog upload = linkDialog(main, R.id.tv_upload_link);
            ((TextView) upload.findViewById(R.id.file_link_effective_day)).setText("1");
            upload.findViewById(R.id.file_link_create).performClick();
            waitFor(() -> !upload.isShowing());

            List<ShareLink> links = ShareLinkDb.getInstance().getLinks();
            // Exactly two links, both in the local database and on the NAS.
            assertEquals(2, links.size());
            assertEquals(2, nas.links.size());
            // newest first
            assertEquals("upload:/share/" + name, nas.links.get(links.get(0).getLink()));
            assertEquals("download:/share/" + name, nas.links.get(links.get(1).getLink()));
            // The download URL is built from the host, port 80 and the link id as sid.
            assertEquals("http://127.0.0.1:80/?share/file&sid=" + links.get(1).getLink(), links.get(1).getDown_base_url());
            // After creation the clipboard holds the newest link's URL, the upload one.
            assertEquals(links.get(0).getDown_base_url(), clip(main));
            // the links kept for a file type are read back as links
            assertEquals(links.get(1).getDown_base_url(),
                    ShareLinkDb.getInstance().getResouds(links.get(1).getAbsfile_type() + "").get(1).getDown_base_url());

            // Settings -> share manager: copy the download link, show it, then delete all
            Activity manager = Robolectric.buildActivity(ActivityContactsBackupShare.class,
                    fromSettings(main, R.id.item_backup_share)).setup().get();
            RecyclerView list = manager.findViewById(R.id.backup_share_recycle);
            // Idling the main looper lets the list load before its item count is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, list.getAdapter().getItemCount());
            // Adapter position 1 is the download link, matching the database order.
            View first = list.findViewHolderForAdapterPosition(1).itemView;
            first.performClick();
            manager.findViewById(R.id.backup_share_copy).performClick();
            // Selecting the row and pressing copy puts the download URL on the clipboard.
            assertEquals(links.get(1).getDown_base_url(), clip(manager));
            first.performLongClick();
            Dialog details = ShadowDialog.getLatestDialog();
            // The long-click dialog shows the file name and the sender typed at creation.
            assertEquals(name, ((TextView) details.findViewById(R.id.dialog_share_name)).getText().toString());
            assertEquals("me", ((TextView) details.findViewById(R.id.dialog_share_sender)).getText().toString());
            details.findViewById(R.id.dialog_share_sure).performClick();
            // The action bar's operator text is clicked before backup_share_cancal; the
            // confirmation that follows deletes all links.
            manager.getActionBar().getCustomView().findViewById(R.id.action_bar_operator_text_operator).performClick();
            manager.findViewById(R.id.backup_share_cancal).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            assertEquals(0, list.getAdapter().getItemCount());
            assertTrue(ShareLinkDb.getInstance().getLinks().isEmpty());
            // Deletion on the NAS happens asynchronously, so it is polled for, while the list and
            // database are checked at once.
            waitFor(() -> nas.links.isEmpty());
        }
    }

    /** The program's start -> Settings tab -> the item: the intent it starts. */
    public static Intent fromSettings(ActivityMain main, int item) {
        main.findViewById(R.id.rb_setting).performClick();
        // Idling lets the tab switch finish before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(item).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks the saved server at this position in the server tab's list; the tab's file list. */
    static ListView pick(ActivityMain main, int position) {
        main.findViewById(R.id.rb_server).performClick();
        // Clicking rb_server opens the server popup; its list is taken from the latest popup
        // window.
        ListView servers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_servers);
        servers.performItemClick(null, position, position);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the file list of the first FragmentServer found.
            if (f instanceof FragmentServer) return f.getView().findViewById(R.id.lv_files);
        }
        throw new AssertionError("no server tab");
    }

    /** The position of the file named so in the file list, once listed. */
    public static int find(ListView files, String name) throws InterruptedException {
        // A one-element array lets the lambda store the position; it stays -1 until a match is
        // listed, and the last match wins.
        int[] at = {-1};
        waitFor(() -> {
            // The adapter's count is read again on each poll, since the list can refill between
            // polls.
            for (int p = 0; p < files.getAdapter().getCount(); p++) {
                Object item = files.getAdapter().getItem(p);
                if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) at[0] = p;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** Opens "more" on the selection and its link entry, which a U-NAS server shows for one file. */
    private static Dialog linkDialog(Activity main, int entry) {
        main.findViewById(R.id.iv_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The entry must be visible before it is clicked.
        assertEquals(View.VISIBLE, more.getContentView().findViewById(entry).getVisibility());
        more.getContentView().findViewById(entry).performClick();
        // Clicking the entry must also close the popup.
        assertFalse(more.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String clip(Activity activity) {
        // The first item of the primary clip is the text most recently copied.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }
}
