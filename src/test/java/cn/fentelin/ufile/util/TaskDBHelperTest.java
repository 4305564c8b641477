/*
 * Checks under Robolectric that a transfer finished by TaskUtil lands in TaskDBHelper's
 * finished-task history without the test writing it there. It also checks that the database file
 * shared by TaskDBHelper and DataBaseHelper holds all five tables, whichever helper creates the
 * file. Before each test the static dbHelper field is cleared by reflection and the
 * TRANSMISSION_TASK database is deleted. The next getInstance call then builds a new helper over
 * an empty file.
 */
package cn.fentelin.ufile.util;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import cn.fentelin.ufile.backup.carddavdb.DataBaseHelper;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finished tasks reach the SQLite history on their own; the shared database file has every table. */
@RunWith(RobolectricTestRunner.class)
public class TaskDBHelperTest {
    /**
     * Robolectric's application, the context passed to Configurations, both helpers and
     * deleteDatabase.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // The helper is a singleton: bind it to this test's database file
        Field helper = TaskDBHelper.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next
        // getInstance construct a helper again.
        helper.set(null, null);
        // The singleton is cleared first, so the next helper opens this now empty file.
        app.deleteDatabase("TRANSMISSION_TASK");
    }

    @Test
    public void finishedTaskIsRecordedWithoutTheTaskList() throws Exception {
        // Wi-Fi-only is switched off so the download is not held back on Robolectric's network, as
        // OSSServerTest shows it would be.
        Configurations.setWifiOnly(false, app);
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        MyLocalHostServer local = MyLocalHostServer.getInstance();
        // The nanoTime suffix gives each run its own folder under the internal root, so files from
        // earlier runs cannot collide.
        File dir = new File(local.getInternalRootDir().namePath(), "h" + System.nanoTime());
        assertTrue(new File(dir, "to").mkdirs());
        Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
        MyAbsTask task = NormalTask.create(new LocalFileAdapter(local, new File(dir, "a.txt")), local,
                new SmartPath(dir.getPath() + "/to", dir.getPath() + "/to", true), MyAbsTask.DOWNLOAD);
        TaskUtil.getInstance().insertTask(task);
        // Polls up to 100 times at 50 ms, about 5 s, and idles the main looper each round so work
        // posted to the main thread runs; the loop stops as soon as the task shows up in the
        // finished list.
        for (int i = 0; i < 100 && !TaskUtil.getInstance().getFinishedTaskList(1).contains(task); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(TaskUtil.getInstance().getRunningTaskList(1).contains(task));
        // The database was deleted before this test, so this download is the only entry and get(0)
        // must be it.
        List<MyAbsTask> history = db.fetchFinishedTasks(MyAbsTask.DOWNLOAD, 100, 0);
        assertEquals("a.txt", history.get(0).getFileName());
        // The destination folder must come back from SQLite as the same name path it was created
        // with.
        assertEquals(dir.getPath() + "/to", history.get(0).getDesFolder().namePath());
    }

    @Test
    public void everyTableExistsWhicheverHelperOpensTheFileFirst() {
        // DataBaseHelper creates the file first; the empty UPLOAD query then only succeeds if
        // TaskDBHelper's table was added to that file.
        new DataBaseHelper(app).getWritableDatabase().close();
        assertTrue(TaskDBHelper.getInstance(app).fetchFinishedTasks(MyAbsTask.UPLOAD, 10, 0).isEmpty());

        // The file is deleted again so this time a TaskDBHelper call comes before DataBaseHelper
        // opens it.
        app.deleteDatabase("TRANSMISSION_TASK");
        TaskDBHelper.getInstance(app).deleteFinishedTasks(MyAbsTask.DOWNLOAD);
        // Counts sqlite_master entries with any of the five names; 5 means UPLOADED_TASK and
        // DataBaseHelper's four tables all exist in the one file.
        Cursor c = new DataBaseHelper(app).getReadableDatabase().rawQuery("select count(*) from sqlite_master where name in"
                + " ('accountInfo', 'otherAccountInfo', 'records_info', 'ShareLink_info', 'UPLOADED_TASK')", null);
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getInt(0));
        c.close();
    }
}
