/*
 * Drives ActivityMain's Tasks tab against real local files to check task history and per-row
 * controls. The first test runs a local download to completion, destroys the activity, checks that
 * its task fragment stopped observing the download subject and the network helper, then starts a
 * new activity that must show the finished task from storage and whose folder link opens the local
 * file list. The second test puts two queued tasks and one failed task in the shared running
 * download list, then checks that pause, resume, retry and cancel on a row change only that row's
 * task. Waits poll at most 100 times, 50 ms apart, while idling the main looper.
 */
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
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.network.NetworkStateHelper;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the Tasks tab: a finished download survives a restart and "locate" opens its folder; row buttons act on their own task. */
@RunWith(RobolectricTestRunner.class)
public class FragmentTaskTest {

    @Test
    public void finishedDownloadSurvivesARestartAndLocatesItsFolder() throws Exception {
        // Wi-Fi-only is turned off so tasks are not held back by the test's network state.
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        // The listener count before any activity exists, so the check after destroy shows the
        // first activity's registration was removed.
        int listening = networkListeners().size();
        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        // A time-stamped folder under the internal storage root keeps runs apart.
        File dir = new File(local.getInternalRootDir().namePath(), "t" + System.nanoTime());
        assertTrue(new File(dir, "to").mkdirs());
        Files.write(new File(dir, "r.txt").toPath(), "rr".getBytes());
        // Source and target are both on the local server: r.txt is downloaded into dir/to.
        MyAbsTask task = NormalTask.create(new LocalFileAdapter(local, new File(dir, "r.txt")), local,
                new SmartPath(dir.getPath() + "/to", dir.getPath() + "/to", true), MyAbsTask.DOWNLOAD);
        TaskUtil.getInstance().insertTask(task);
        // At most 100 polls of 50 ms, about 5 seconds; idling the main looper lets the completion
        // callbacks posted to it run.
        for (int i = 0; i < 100 && !TaskUtil.getInstance().getFinishedTaskList(1).contains(task); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The fragment is read through reflection before destroy, so it can then be looked for
        // among the subject's observers.
        FragmentTask closed = ReflectionHelpers.getField(first.get(), "fragmentTask");
        first.pause().stop().destroy();
        // the closed screen's task list no longer listens to the tasks or the network
        assertFalse(((List<?>) ReflectionHelpers.getField(MySubjects.getInstance().getDownloadTaskSubject(), "observers")).contains(closed));
        assertEquals(listening, networkListeners().size());

        // a new start reads the history from SQLite
        ActivityController<ActivityMain> second = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = second.get();
        ((RadioButton) main.findViewById(R.id.rb_task)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = main.findViewById(R.id.lv_download_task);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 holds running tasks and is empty; the finished r.txt is child 0 of group 1.
        assertEquals(0, adapter.getChildrenCount(0));
        View row = adapter.getChildView(1, 0, false, null, list);
        assertEquals("r.txt", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());

        // The folder link switches to the mobile tab, which then must list r.txt.
        row.findViewById(R.id.tv_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_mobile)).isChecked());
        Adapter files = ((ListView) main.findViewById(R.id.lv_files)).getAdapter();
        boolean listed = false;
        for (int p = 0; p < files.getCount(); p++) {
            // Set to true if any item is an AbsFile named r.txt.
            listed |= files.getItem(p) instanceof AbsFile && ((AbsFile) files.getItem(p)).getFileName().equals("r.txt");
        }
        assertTrue(listed);
        second.pause().stop().destroy();
    }

    private static List<?> networkListeners() {
        // Reads the helper's private listener list through reflection.
        return ReflectionHelpers.getField(NetworkStateHelper.INSTANCE, "listeners");
    }

    /** On the download tab, a row's button pauses, resumes or retries its own task and its menu cancels only it. */
    @Test
    public void rowButtonsActOnTheirTaskOnly() throws Exception {
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        File dir = new File(local.getInternalRootDir().namePath(), "p" + System.nanoTime());
        assertTrue(new File(dir, "to").mkdirs());
        Files.write(new File(dir, "a.txt").toPath(), "aa".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "bb".getBytes());
        Files.write(new File(dir, "c.txt").toPath(), "cc".getBytes());
        SmartPath to = new SmartPath(dir.getPath() + "/to", dir.getPath() + "/to", true);
        // This is the live running list, so tasks added here appear on the tab and any change the
        // tab makes can be seen here.
        List<MyAbsTask> running = TaskUtil.getInstance().getRunningTaskList(MyAbsTask.DOWNLOAD);
        // a and b wait in the pool's queue; c fails at once, as its source server is not found (105)
        for (String name : new String[]{"a.txt", "b.txt"}) {
            running.add(NormalTask.create(new LocalFileAdapter(local, new File(dir, name)), local, to, MyAbsTask.DOWNLOAD));
        }
        MyAbsTask c = NormalTask.create(new LocalFileAdapter(local, new File(dir, "c.txt")), local, to, MyAbsTask.DOWNLOAD);
        // The source server is cleared before the task is inserted, which makes it fail.
        c.setSrcServer(null);
        TaskUtil.getInstance().insertTask(c);
        // Waits up to about 5 seconds for c to fail.
        for (int i = 0; i < 100 && !c.isFailed(); i++) {
            Thread.sleep(50);
        }
        ((RadioButton) main.findViewById(R.id.rb_task)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = main.findViewById(R.id.lv_download_task);

        // The button on a's row pauses a alone: paused() gives a paused, b and c not.
        row(list, "a.txt").findViewById(R.id.pb_progress).performClick();
        assertEquals("[true, false, false]", paused(running));
        // The click on c retries the failed task, then the next click on a resumes it.
        row(list, "c.txt").findViewById(R.id.pb_progress).performClick();
        row(list, "a.txt").findViewById(R.id.pb_progress).performClick();
        // Waits until at most one task is left running; b stays in the queue while a and c finish,
        // so the target folder then holds a.txt and c.txt.
        for (int i = 0; i < 100 && running.size() > 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String[] copied = new File(dir, "to").list();
        Arrays.sort(copied);
        assertEquals("[a.txt, c.txt]", Arrays.toString(copied));
        // The delete control on b's row opens a popup; its confirm cancels b, which leaves the
        // running list empty.
        row(list, "b.txt").findViewById(R.id.rtl_delete).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        assertTrue(running.isEmpty());
        controller.pause().stop().destroy();
    }

    /** The running row of the task with this file name. */
    private static View row(ExpandableListView list, String name) {
        // Looks only at group 0, the running tasks, and fails with an AssertionError if no row has
        // that name.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int p = 0; p < adapter.getChildrenCount(0); p++) {
            View row = adapter.getChildView(0, p, false, null, list);
            if (((TextView) row.findViewById(R.id.tv_file_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not running");
    }

    /** Whether the running tasks a, b and c are paused. */
    private static String paused(List<MyAbsTask> running) {
        // Each task's slot comes from its first letter: a gives 0, b gives 1, c gives 2. A task
        // missing from the list leaves its slot false.
        boolean[] paused = new boolean[3];
        for (MyAbsTask task : running) {
            paused[task.getFileName().charAt(0) - 'a'] = task.isPaused();
        }
        return Arrays.toString(paused);
    }
}
