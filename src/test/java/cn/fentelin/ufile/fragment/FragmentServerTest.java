package cn.fentelin.ufile.fragment;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6/J7 on WebDAV from ActivityMain's Server tab: browse, copy and move to a picked folder, rename, delete, folder size. */
@RunWith(RobolectricTestRunner.class)
public class FragmentServerTest {

    @BeforeClass
    public static void startWebdav() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopWebdav() throws Exception {
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    @Test
    public void operationsOnTheServer() throws Exception {
        CommonProtocolServer dav = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost("http://127.0.0.1/dav")
                .setAlias("dav").setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        String name = "j7" + System.nanoTime();
        File onShare = new File("/tmp/ufile-webdav/" + name);
        assertTrue(new File(onShare, "sub").mkdirs());
        Files.write(new File(onShare, "a.txt").toPath(), "aaaa".getBytes());
        Files.write(new File(onShare, "b.txt").toPath(), "bb".getBytes());

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ServerContainer.getInstance().getServerList().add(dav);
        ((RadioButton) main.findViewById(R.id.rb_server)).setChecked(true);
        MySubjects.getInstance().getServerSubject().setCurrentServer(dav);
        MySubjects.getInstance().getServerSubject().Notify();
        ListView list = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) {
                list = f.getView().findViewById(R.id.lv_files);
            }
        }
        ListView files = list;
        click(files, name);
        shows(files, "[sub, a.txt, b.txt]");

        // copy a.txt into sub, picked on ActivityCopyToServer: the list then shows sub
        select(files, "a.txt");
        pick(Robolectric.buildActivity(ActivityCopyToServer.class).setup().get(), name, R.id.btn_copy);
        shows(files, "[a.txt]");
        assertEquals("aaaa", new String(Files.readAllBytes(new File(onShare, "sub/a.txt").toPath())));
        back(main, files, "[sub, a.txt, b.txt]");
        // move b.txt into sub
        select(files, "b.txt");
        pick(Robolectric.buildActivity(ActivityMoveToServer.class).setup().get(), name, R.id.btn_move);
        shows(files, "[a.txt, b.txt]");
        back(main, files, "[sub, a.txt]");
        // rename a.txt to c.txt, then delete it
        select(files, "a.txt");
        MySubjects.getInstance().getRenameSubject().setNewName("c.txt");
        MySubjects.getInstance().getRenameSubject().Notify();
        shows(files, "[sub, c.txt]");
        select(files, "c.txt");
        MySubjects.getInstance().getDeleteConfirmSubject().Notify();
        shows(files, "[sub]");
        assertEquals("[sub]", Arrays.toString(onShare.list()));

        // details of sub: the size of its files
        AbsFile sub = (AbsFile) files.getAdapter().getItem(find(files, "sub"));
        DialogFileDetail detail = new DialogFileDetail(main, sub, R.style.customizedDialog);
        detail.show();
        TextView size = detail.findViewById(R.id.tv_size);
        waitFor(() -> size.getText().toString().equals(FileUtil.getSizeFormat(6)));
        assertEquals(FileUtil.getSizeFormat(6), size.getText().toString());
        controller.pause().stop().destroy();
    }

    /** The names the list shows, in its order. */
    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItem(p) instanceof AbsFile) {
                names.add(((AbsFile) list.getAdapter().getItem(p)).getFileName());
            }
        }
        return names.toString();
    }

    private static void back(ActivityMain main, ListView files, String shown) throws Exception {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shows(files, shown);
    }

    private static void shows(ListView files, String names) throws Exception {
        waitFor(() -> names(files).equals(names));
        assertEquals(names, names(files));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Position of the listed file name, once a listing made on a worker thread shows it. */
    private static int find(ListView list, String name) throws Exception {
        int[] found = {-1};
        waitFor(() -> {
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) {
                    found[0] = p;
                }
            }
            return found[0] >= 0;
        });
        assertTrue(name + " is not listed", found[0] >= 0);
        return found[0];
    }

    private static void click(ListView list, String name) throws Exception {
        int p = find(list, name);
        list.performItemClick(list, p, p);
    }

    /** Selection mode as a long press starts it, then a tap on the file. */
    private static void select(ListView list, String name) throws Exception {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getModeSubject().setMode(1);
        MySubjects.getInstance().getModeSubject().Notify();
        click(list, name);
        assertEquals(name, MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0).getFileName());
    }

    /** name / sub on a folder picker, then its confirm button. */
    private static void pick(Activity picker, String name, int confirm) throws Exception {
        ListView folders = picker.findViewById(R.id.lv_folders);
        click(folders, name);
        click(folders, "sub");
        picker.findViewById(confirm).performClick();
    }
}
