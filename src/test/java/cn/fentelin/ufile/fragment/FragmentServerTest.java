/*
 * Runs file operations end to end against a WebDAV server started by a shell script and an SMB
 * server, then checks the results both in the app's lists and on the local folders those servers
 * serve. Each run makes a folder with a time-stamped name, fills it through the server, and opens
 * ActivityMain's Server tab on it. Copy and move go through the folder-picker activities; rename,
 * delete and selection go through the shared MySubjects subjects. Each step waits until the file
 * list shows the expected names before the next step runs. A second test checks that Back walks up
 * one folder in the copy picker and closes it at the server root.
 */
package cn.fentelin.ufile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityCopyToServer;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivityMoveToServer;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.SAMBAProtocolTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static cn.fentelin.ufile.activity.ShareLinksTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** On WebDAV and SMB from ActivityMain's Server tab: browse, copy and move to a picked folder, rename, delete, folder size, new folder. */
@RunWith(RobolectricTestRunner.class)
public class FragmentServerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // The script must exit with 0, or the whole class fails before any test runs; the exit
        // code of the stop call is not checked.
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
        SAMBAProtocolTest.startSamba();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
        SAMBAProtocolTest.stopSamba();
    }

    @Test
    public void operationsOnWebdav() throws Exception {
        // The WebDAV server keeps its files in this local folder, so results can be read straight
        // from disk; no top folders are passed, so the test folder sits at the server root.
        operations(webdav(), "/tmp/ufile-webdav/");
    }

    private static CommonProtocolServer webdav() {
        // The port is set on its own rather than in the host, matching the form in
        // FragmentLoginWEBDAVTest.
        return new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
    }

    /** Back on the copy picker walks up a folder and, at the server root, closes the picker. */
    @Test
    public void backOnTheCopyPickerClosesItAtTheRoot() throws Exception {
        CommonProtocolServer server = webdav();
        // A time-stamped name keeps runs apart, since folders made earlier stay on the server.
        String name = "back" + System.nanoTime();
        SmartPath folder = new SmartPath().appendBy(name, name, false);
        assertNotNull(server.createFolder(new SmartPath(), name, null));
        assertNotNull(server.createFolder(folder, "in", null));
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
        List<AbsFile> selected = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        selected.clear();
        // The folder holds only "in", so entry 0 is that subfolder and becomes the one selected
        // file.
        selected.add(server.listFiles(folder, null)[0]);

        ActivityCopyToServer picker = Robolectric.buildActivity(ActivityCopyToServer.class).setup().get();
        ListView folders = picker.findViewById(R.id.lv_folders);
        // Opening the test folder in the picker; looking up "in" then confirms the picker is
        // showing that folder's contents.
        click(folders, name);
        find(folders, "in");
        // First pass: Back from the test folder goes up to the root, where name is listed again,
        // and the picker stays open. Second pass: Back at the root closes it, so isFinishing() is
        // true.
        for (boolean closes : new boolean[]{false, true}) {
            // Down and up are both sent, as for a real key press.
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            find(folders, name);
            assertEquals(closes, picker.isFinishing());
        }
    }

    /** The SMB root lists the share; the folder pickers log in again while the listed files are kept. */
    @Test
    public void operationsOnSmb() throws Exception {
        // On SMB the root lists the share, so every path runs through the top folder "share",
        // which is the share directory on disk.
        operations(SAMBAProtocolTest.server("ufile123"), "/tmp/ufile-samba/share/", "share");
    }

    /** The server keeps its files in dir; name is made below the top folders of its root. */
    private static void operations(CommonProtocolServer server, String dir, String... top) throws Exception {
        String name = "ops" + System.nanoTime();
        // The same folder as seen on local disk, used to check results outside the app.
        File onShare = new File(dir + name);
        SmartPath base = new SmartPath();
        // For WebDAV, top is empty and base stays the root; for SMB it becomes /share.
        for (String folder : top) {
            base = base.appendBy(folder, folder, false);
        }
        assertNotNull(server.createFolder(base, name, null));
        base = base.appendBy(name, name, false);
        server.createFolder(base, "sub", null);
        // a.txt holds 4 bytes and b.txt 2, which add up to the 6 bytes expected for sub later on.
        SAMBAProtocolTest.write(server, base.appendBy("a.txt", "a.txt", false), "aaaa");
        SAMBAProtocolTest.write(server, base.appendBy("b.txt", "b.txt", false), "bb");

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // The server is added to the list and made current before Notify(), so the Server tab
        // opens on it.
        ServerContainer.getInstance().getServerList().add(server);
        ((RadioButton) main.findViewById(R.id.rb_server)).setChecked(true);
        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
        MySubjects.getInstance().getServerSubject().Notify();
        View tab = null;
        // Looks through the activity's fragments for the Server tab's view; if none is found, tab
        // stays null and the next line fails.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) {
                tab = f.getView();
            }
        }
        ListView files = tab.findViewById(R.id.lv_files);
        // Opens the top folders, then the test folder; sub is listed before the two files.
        click(files, top, name);
        shows(files, "[sub, a.txt, b.txt]");

        // copy a.txt into sub, picked on ActivityCopyToServer: the list then shows sub
        select(files, "a.txt");
        // The picker goes into sub and confirms; afterwards the tab's list has followed into sub,
        // so it shows only the copied a.txt.
        pick(Robolectric.buildActivity(ActivityCopyToServer.class).setup().get(), R.id.btn_copy, top, name);
        shows(files, "[a.txt]");
        // The copy is checked byte for byte on disk, not only in the list.
        assertEquals("aaaa", new String(Files.readAllBytes(new File(onShare, "sub/a.txt").toPath())));
        // Back returns from sub to the test folder, where a.txt is still present because it was
        // copied, not moved.
        back(main, files, "[sub, a.txt, b.txt]");
        // move b.txt into sub
        select(files, "b.txt");
        pick(Robolectric.buildActivity(ActivityMoveToServer.class).setup().get(), R.id.btn_move, top, name);
        // sub now holds both files, and Back shows that b.txt has left the test folder.
        shows(files, "[a.txt, b.txt]");
        back(main, files, "[sub, a.txt]");
        // rename a.txt to c.txt, then delete it
        select(files, "a.txt");
        // With a.txt selected, publishing the new name on the rename subject makes the rename
        // happen.
        MySubjects.getInstance().getRenameSubject().setNewName("c.txt");
        MySubjects.getInstance().getRenameSubject().Notify();
        shows(files, "[sub, c.txt]");
        select(files, "c.txt");
        // Notifying the delete-confirm subject deletes the selected c.txt.
        MySubjects.getInstance().getDeleteConfirmSubject().Notify();
        shows(files, "[sub]");
        // On disk only sub remains, confirming that rename and delete reached the server.
        assertEquals("[sub]", Arrays.toString(onShare.list()));

        // details of sub: the size of its files
        AbsFile sub = (AbsFile) files.getAdapter().getItem(find(files, "sub"));
        // Worked value: sub holds a.txt with 4 bytes and b.txt with 2, so the dialog should show
        // the format of 6.
        DialogFileDetail detail = new DialogFileDetail(main, sub, R.style.customizedDialog);
        detail.show();
        TextView size = detail.findViewById(R.id.tv_size);
        // The size may appear only after the dialog is shown, so waitFor is given the expected
        // text, and the assert that follows reports the actual text if it never came.
        waitFor(() -> size.getText().toString().equals(FileUtil.getSizeFormat(6)));
        assertEquals(FileUtil.getSizeFormat(6), size.getText().toString());

        // a new folder through the tab's button and its name dialog
        tab.findViewById(R.id.iv_create_folder).performClick();
        // The latest dialog is the folder-name dialog opened by the button just clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText("made");
        dialog.findViewById(R.id.btn_confirm).performClick();
        shows(files, "[made, sub]");
        // The new folder must exist on disk as a directory, not only in the list.
        assertTrue(new File(onShare, "made").isDirectory());
        // Winds the activity down so it does not carry over into later tests.
        controller.pause().stop().destroy();
    }

    /** The names the list shows, in its order. */
    private static String names(ListView list) {
        // Only adapter items that are AbsFile count; any other item is left out.
        List<String> names = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItem(p) instanceof AbsFile) {
                names.add(((AbsFile) list.getAdapter().getItem(p)).getFileName());
            }
        }
        // List.toString gives "[a, b]", the same form as the expected strings passed to shows().
        return names.toString();
    }

    private static void back(ActivityMain main, ListView files, String shown) throws Exception {
        // onKeyDown is called directly on the activity with a Back key-down event.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shows(files, shown);
    }

    private static void shows(ListView files, String names) throws Exception {
        // Polls until the list matches, then asserts, so a timeout still fails with the actual
        // names in the message.
        waitFor(() -> names(files).equals(names));
        assertEquals(names, names(files));
    }

    private static void click(ListView list, String name) throws Exception {
        int p = find(list, name);
        // The row position is also passed as the item id.
        list.performItemClick(list, p, p);
    }

    /** Selection mode as a long press starts it, then a tap on the file. */
    private static void select(ListView list, String name) throws Exception {
        // The selection is cleared first, so the clicked file is entry 0 when it is checked below.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getModeSubject().setMode(1);
        MySubjects.getInstance().getModeSubject().Notify();
        click(list, name);
        assertEquals(name, MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0).getFileName());
    }

    /** The top folders, then name. */
    private static void click(ListView list, String[] top, String name) throws Exception {
        // With no top folders, this is just a click on name.
        for (String folder : top) {
            click(list, folder);
        }
        click(list, name);
    }

    /** top / name, home (the root again), top / name / sub on a folder picker, then its confirm button. */
    private static void pick(Activity picker, int confirm, String[] top, String name) throws Exception {
        // After the first walk, "sub" must be listed; the home button has to return to the root,
        // or the second walk would not find the top folders again.
        ListView folders = picker.findViewById(R.id.lv_folders);
        click(folders, top, name);
        find(folders, "sub");
        picker.findViewById(R.id.iv_home_dir).performClick();
        click(folders, top, name);
        click(folders, "sub");
        picker.findViewById(confirm).performClick();
    }
}
