/*
 * Drives the Aliyun OSS flow through the app's activities under Robolectric against
 * StandInOssServer, which keeps each bucket as a folder in a temporary directory. setUp creates
 * bucket photos with seed.txt, and tearDown closes the server. The helpers poll with the main
 * looper idled, find or tap files by name in list views, enter selection mode, and open the upload
 * screen for one local file. The main test adds the account, browses, uploads with Wi-Fi-only on
 * and then off, renames, deletes, downloads, and rebuilds the server as after a restart; the
 * second test covers an account with no buckets.
 */
package cn.fentelin.unetworking.transport.model.server;

import static cn.fentelin.ufile.activity.LoginScreensTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityDownloadDefault;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivityThirdPartyOAuth;
import cn.fentelin.ufile.activity.ActivityUploadServer;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.activity.ActivityAliyunLogin;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.oss.StandInOssServer;

/**
 * Aliyun OSS from the start against the OSS stand-in: server popup -> add -> Aliyun OSS -> keys, bucket,
 * login -> browse and transfer; on mobile data Wi-Fi-only holds the upload back until it is
 * switched off in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OSSServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created for each test with the id, secret and bucket the login screen enters later.
     */
    private StandInOssServer standIn;
    /**
     * The photos bucket's folder; uploaded objects appear in it as files.
     */
    private File bucket;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("oss");
        standIn = new StandInOssServer(dir, "test-id", "test-secret", "photos");
        bucket = new File(dir, "photos");
        // seed.txt is the object the Server tab must list.
        Files.write(new File(bucket, "seed.txt").toPath(), "seed".getBytes());
        // After this, the login screen's region field shows StandInOssServer.ENDPOINT, as the main
        // test asserts.
        standIn.useForThisJvm();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms, idling the main looper so results posted from background work
        // reach the views.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated once more, so the test fails here if it never became true.
        assertTrue(condition.call());
    }

    private static boolean lists(ListView list, String name, boolean click) {
        // Returns on the first match; rows that are not AbsFile are skipped.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) {
                if (click) {
                    // The position serves as both position and id of the click.
                    list.performItemClick(list, p, p);
                }
                return true;
            }
        }
        return false;
    }

    /** Selection mode as a long press starts it, then a tap on the file. */
    private static void select(ListView list, String name) {
        // The old selection is cleared so only the tapped file ends up selected.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getModeSubject().setMode(1);
        MySubjects.getInstance().getModeSubject().Notify();
        assertTrue(lists(list, name, true));
    }

    /** The upload screen for the local file, on the current server's last upload folder. */
    private static ActivityUploadServer upload(File local) {
        // The selected files are set before the activity is built, since the screen works from the
        // current selection.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(new LocalFileAdapter(MyLocalHostServer.getInstance(), local));
        return Robolectric.buildActivity(ActivityUploadServer.class).setup().get();
    }

    @Test
    public void addedFromTheServerPopupThenBrowsedAndTransferred() throws Exception {
        // The list is emptied so the server added below is the only remote one.
        ServerContainer.getInstance().getServerList().clear();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.windowFocusChanged(true);
        ActivityMain main = controller.get();
        main.findViewById(R.id.rb_server).performClick();
        // The tap on the Server tab opens a popup; its add entry starts the account screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_add_server).performClick();
        // Robolectric only records started intents, so each next screen is built by hand from the
        // recorded intent.
        Intent toAdd = shadowOf(main).getNextStartedActivity();
        ActivityThirdPartyOAuth add = Robolectric.buildActivity(ActivityThirdPartyOAuth.class, toAdd).setup().get();
        add.findViewById(R.id.tv_aliyun).performClick();
        Intent toLogin = shadowOf(add).getNextStartedActivity();
        ActivityAliyunLogin login = Robolectric.buildActivity(ActivityAliyunLogin.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.edt_access_id)).setText("test-id");
        ((EditText) login.findViewById(R.id.edt_access_secret)).setText("wrong-secret");
        login.findViewById(R.id.tv_bucket).performClick();
        waitFor(() -> login.getString(R.string.bucket_list_failed).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.edt_access_secret)).setText("test-secret");
        login.findViewById(R.id.tv_bucket).performClick();
        // With the right secret a bucket picker dialog appears; the wait lasts until its confirm
        // button exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.select_region_confirm) != null);
        // Confirming picks photos, the only bucket, and fills both the bucket and region fields.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_region_confirm).performClick();
        assertEquals("photos", ((TextView) login.findViewById(R.id.tv_bucket)).getText().toString());
        assertEquals(StandInOssServer.ENDPOINT, ((TextView) login.findViewById(R.id.tv_region)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
        // A successful login finishes the activity.
        waitFor(login::isFinishing);
        // Results are handed back from the innermost screen outward: login to the add screen, then
        // the add screen to main.
        answer(add, toLogin, login);
        answer(main, toAdd, add);
        OSSServer server = (OSSServer) MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        // The identifier ends with the access id, bucket and endpoint.
        assertTrue(server.getServerIdentifier().endsWith(":test-id@photos." + StandInOssServer.ENDPOINT));

        // the Server tab lists the bucket
        ListView files = null;
        // The file list belongs to the FragmentServer among main's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) {
                files = f.getView().findViewById(R.id.lv_files);
            }
        }
        // Copied into a variable the lambdas can capture.
        ListView listed = files;
        waitFor(() -> lists(listed, "seed.txt", false));

        // a new folder on the upload screen, then an upload into it: on mobile data (Robolectric's
        // network) Wi-Fi-only holds it back
        byte[] bytes = new byte[100000];
        new Random(1).nextBytes(bytes);
        // The nanoTime suffix keeps each run's file name unique.
        File local = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "oss" + System.nanoTime() + ".bin");
        Files.write(local.toPath(), bytes);
        ActivityUploadServer screen = upload(local);
        screen.findViewById(R.id.btn_create_dir).performClick();
        // The dialog opened by the create-folder button takes the new folder name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edt_text)).setText("docs");
        name.findViewById(R.id.btn_confirm).performClick();
        ListView folders = screen.findViewById(R.id.lv_folders);
        waitFor(() -> lists(folders, "docs", false));
        // Tapping docs opens it, so the confirm below uploads into docs.
        lists(folders, "docs", true);
        screen.findViewById(R.id.btn_confirm).performClick();
        // The object key docs/name is stored as a single file whose name has the slash encoded as
        // %2F.
        File object = new File(bucket, "docs%2F" + local.getName());
        Thread.sleep(1000);
        // After a full second nothing has arrived: Wi-Fi-only holds the upload back on
        // Robolectric's network.
        assertFalse(object.exists());

        // Settings -> Wi-Fi-only off, confirmed: the upload then goes through
        main.findViewById(R.id.rb_setting).performClick();
        ViewGroup wifi = main.findViewById(R.id.item_wifi);
        // The last child of the Wi-Fi row is its switch; tapping it opens a confirm dialog.
        wifi.getChildAt(wifi.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertFalse(Configurations.isWifiOnly());
        // A new upload screen is opened, and its confirm now goes through.
        upload(local).findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> object.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(object.toPath()));

        // the Server tab: rename and delete as its dialogs do, then download docs/<file> to a new local folder
        ((RadioButton) main.findViewById(R.id.rb_server)).setChecked(true);
        select(listed, "seed.txt");
        // Renaming goes through the rename subject as the rename dialog does, acting on the
        // selected seed.txt.
        MySubjects.getInstance().getRenameSubject().setNewName("s.txt");
        MySubjects.getInstance().getRenameSubject().Notify();
        // Waits for a refreshed listing that shows the new name and still shows docs.
        waitFor(() -> lists(listed, "s.txt", false) && lists(listed, "docs", false));
        select(listed, "s.txt");
        MySubjects.getInstance().getDeleteConfirmSubject().Notify();
        waitFor(() -> !lists(listed, "s.txt", false));
        // Mode 0 ends selection mode, so the tap on docs opens the folder instead of selecting it.
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        lists(listed, "docs", true);
        waitFor(() -> lists(listed, local.getName(), false));
        select(listed, local.getName());
        // A new local folder the download must go into.
        File back = new File(local.getParentFile(), "back" + System.nanoTime());
        assertTrue(back.mkdir());
        Activity download = Robolectric.buildActivity(ActivityDownloadDefault.class).setup().get();
        // Internal storage opens the local folder list, in which the back folder is picked.
        download.findViewById(R.id.ll_internal_storage).performClick();
        ListView to = download.findViewById(R.id.lv_folders);
        waitFor(() -> lists(to, back.getName(), false));
        lists(to, back.getName(), true);
        download.findViewById(R.id.btn_confirm).performClick();
        File downloaded = new File(back, local.getName());
        waitFor(() -> downloaded.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));

        // a restart: the saved list is read again and rebuilds the server
        Field instance = ServerContainer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AbsServer rebuilt = ServerContainer.getInstance().findServer(server.getServerIdentifier());
        // The server found is a newly built OSSServer, not the object from before.
        assertTrue(rebuilt != server && rebuilt instanceof OSSServer);
        AbsFile[] top = rebuilt.listFiles(server.getRootDir(), null);
        // seed.txt was renamed and then deleted, so docs is the only top-level entry.
        assertEquals("docs", top[0].getFileName());
        assertEquals(1, top.length);
    }

    /** An account without buckets: the picker comes up empty, and its confirm picks nothing. */
    @Test
    public void anAccountWithoutBucketsPicksNothing() throws Exception {
        Files.delete(new File(bucket, "seed.txt").toPath());
        // The bucket folder is removed after its only file, leaving the account with no buckets.
        Files.delete(bucket.toPath());
        ActivityAliyunLogin login = Robolectric.setupActivity(ActivityAliyunLogin.class);
        ((EditText) login.findViewById(R.id.edt_access_id)).setText("test-id");
        ((EditText) login.findViewById(R.id.edt_access_secret)).setText("test-secret");
        login.findViewById(R.id.tv_bucket).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.select_region_confirm) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.select_region_confirm).performClick();
        assertFalse(picker.isShowing());
        // The empty picker's confirm closes it and leaves the bucket field empty.
        assertEquals("", ((TextView) login.findViewById(R.id.tv_bucket)).getText().toString());
    }
}
