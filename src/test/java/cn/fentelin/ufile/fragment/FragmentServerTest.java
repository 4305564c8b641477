package cn.fentelin.ufile.fragment;

import android.app.Activity;
import android.os.Looper;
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
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6/J7 on SMB from ActivityMain's Server tab: browse, copy and move to a picked folder, rename, delete, folder size. */
@RunWith(RobolectricTestRunner.class)
public class FragmentServerTest {

    @BeforeClass
    public static void startSamba() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/samba.sh").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        new ProcessBuilder("scripts/samba.sh", "stop").inheritIO().start().waitFor();
    }

    @Test
    public void operationsOnTheShare() throws Exception {
        CommonProtocolServer smb = new CommonProtocolServer.Builder(RuntimeEnvironment.getApplication()).setHost("127.0.0.1")
                .setAlias("smb").setType(1300).setPort(445).setUser("ufile").setPassword("ufile123").setAnonymous(false).build();
        assertEquals(1, smb.login());
        String name = "j7" + System.nanoTime();
        SmartPath folder = new SmartPath("/share/" + name, "/share/" + name, true);
        smb.createFolder(new SmartPath("/share", "/share", true), name, null);
        smb.createFolder(folder, "sub", null);
        write(smb, folder, "a.txt", "aaaa");
        write(smb, folder, "b.txt", "bb");
        final File onShare = new File("/tmp/ufile-samba/share/" + name);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ServerContainer.getInstance().getServerList().add(smb);
        ((RadioButton) main.findViewById(R.id.rb_server)).setChecked(true);
        MySubjects.getInstance().getServerSubject().setCurrentServer(smb);
        MySubjects.getInstance().getServerSubject().Notify();
        ListView files = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) {
                files = f.getView().findViewById(R.id.lv_files);
            }
        }
        click(files, "share");
        click(files, name);

        // copy a.txt into sub, picked on ActivityCopyToServer
        select(files, "a.txt");
        pick(Robolectric.buildActivity(ActivityCopyToServer.class).setup().get(), name, R.id.btn_copy);
        waitFor(() -> new File(onShare, "sub/a.txt").exists() && new File(onShare, "a.txt").exists());
        // move b.txt into sub
        select(files, "b.txt");
        pick(Robolectric.buildActivity(ActivityMoveToServer.class).setup().get(), name, R.id.btn_move);
        waitFor(() -> new File(onShare, "sub/b.txt").exists() && !new File(onShare, "b.txt").exists());
        // rename a.txt to c.txt, then delete it
        select(files, "a.txt");
        MySubjects.getInstance().getRenameSubject().setNewName("c.txt");
        MySubjects.getInstance().getRenameSubject().Notify();
        waitFor(() -> new File(onShare, "c.txt").exists() && !new File(onShare, "a.txt").exists());
        select(files, "c.txt");
        MySubjects.getInstance().getDeleteConfirmSubject().Notify();
        waitFor(() -> !new File(onShare, "c.txt").exists());

        // details of sub: the size of its files
        AbsFile sub = (AbsFile) files.getAdapter().getItem(find(files, "sub"));
        DialogFileDetail detail = new DialogFileDetail(main, sub, R.style.customizedDialog);
        detail.show();
        TextView size = detail.findViewById(R.id.tv_size);
        waitFor(() -> size.getText().toString().equals(FileUtil.getSizeFormat(6)));
    }

    private static void write(CommonProtocolServer server, SmartPath folder, String name, String text) throws Exception {
        BytesWriter writer = server.openFileOutputStream(folder.appendBy(name, name, false), text.length(), false, null);
        writer.write(text.getBytes(), 0, text.length());
        writer.closeFileConnection();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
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

    /** share / name / sub on a folder picker, then its confirm button. */
    private static void pick(Activity picker, String name, int confirm) throws Exception {
        ListView folders = picker.findViewById(R.id.lv_folders);
        click(folders, "share");
        click(folders, name);
        click(folders, "sub");
        picker.findViewById(confirm).performClick();
    }
}
