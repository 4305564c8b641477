package cn.fentelin.ufile.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: a download finished before the Tasks tab was opened is listed there after a restart, and "locate" opens its folder. */
@RunWith(RobolectricTestRunner.class)
public class FragmentTaskTest {

    @Test
    public void finishedDownloadSurvivesARestartAndLocatesItsFolder() throws Exception {
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        File dir = new File(local.getInternalRootDir().namePath(), "t" + System.nanoTime());
        assertTrue(new File(dir, "to").mkdirs());
        Files.write(new File(dir, "r.txt").toPath(), "rr".getBytes());
        MyAbsTask task = NormalTask.create(new LocalFileAdapter(local, new File(dir, "r.txt")), local,
                new SmartPath(dir.getPath() + "/to", dir.getPath() + "/to", true), MyAbsTask.DOWNLOAD);
        TaskUtil.getInstance().insertTask(task);
        for (int i = 0; i < 100 && !TaskUtil.getInstance().getFinishedTaskList(1).contains(task); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        first.pause().stop().destroy();

        // a new start reads the history from SQLite
        ActivityController<ActivityMain> second = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = second.get();
        ((RadioButton) main.findViewById(R.id.rb_task)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = main.findViewById(R.id.lv_download_task);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(0, adapter.getChildrenCount(0));
        View row = adapter.getChildView(1, 0, false, null, list);
        assertEquals("r.txt", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());

        row.findViewById(R.id.tv_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_mobile)).isChecked());
        Adapter files = ((ListView) main.findViewById(R.id.lv_files)).getAdapter();
        boolean listed = false;
        for (int p = 0; p < files.getCount(); p++) {
            listed |= files.getItem(p) instanceof AbsFile && ((AbsFile) files.getItem(p)).getFileName().equals("r.txt");
        }
        assertTrue(listed);
        second.pause().stop().destroy();
    }
}
