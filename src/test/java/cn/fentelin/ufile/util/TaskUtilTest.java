/*
 * Runs NormalTask transfers between two local folders through the TaskUtil singleton and checks
 * the results on disk, plus the per-direction pause flags. setUp switches Wi-Fi-only off, makes
 * sure a TaskDBHelper exists before any task runs, and creates a new src/dest tree under the
 * internal root for each test. Transfers run on TaskUtil's pools, not on the test thread, so the
 * tests poll the task state with sleeps.
 */
package cn.fentelin.ufile.util;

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
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;

/** Transfer engine: NormalTasks run by TaskUtil's pools between two local folders. */
@RunWith(RobolectricTestRunner.class)
public class TaskUtilTest {
    /**
     * The local server is both the source side of each adapter and the destination server.
     */
    private final MyLocalHostServer server = MyLocalHostServer.getInstance();
    private File src, dest;

    @Before
    public void setUp() {
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        // Called only so the database helper exists before tasks start.
        TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        File base = new File(server.getInternalRootDir().namePath(), "t" + System.nanoTime());
        src = new File(base, "src");
        dest = new File(base, "dest");
        // The && short-circuits: dest is only created if src/dir/sub was, and both calls must
        // report new folders.
        assertTrue(new File(src, "dir/sub").mkdirs() && dest.mkdirs());
    }

    @Test
    public void fileAndFolderReachStatus8WithEqualBytes() throws Exception {
        byte[] big = new byte[100_000];
        // Seed 1 gives the same 100000 bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(big);
        Files.write(new File(src, "f.bin").toPath(), big);
        Files.write(new File(src, "dir/sub/g.txt").toPath(), "gg".getBytes());
        // Both tasks share one destination; the folder task must recreate dir/sub beneath it.
        SmartPath destPath = new SmartPath(dest.getPath(), dest.getPath(), true);
        MyAbsTask file = NormalTask.create(new LocalFileAdapter(server, new File(src, "f.bin")), server, destPath, MyAbsTask.DOWNLOAD);
        MyAbsTask folder = NormalTask.create(new LocalFileAdapter(server, new File(src, "dir")), server, destPath, MyAbsTask.DOWNLOAD);
        TaskUtil.getInstance().insertTask(file);
        TaskUtil.getInstance().insertTask(folder);
        // Up to 200 polls at 50 ms, about 10 s, ending once both tasks report success.
        for (int i = 0; i < 200 && !(file.isSuccess() && folder.isSuccess()); i++) {
            Thread.sleep(50);
        }
        assertEquals(8, file.getStatus());
        assertEquals(8, folder.getStatus());
        assertEquals(100, file.getProgress());
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "f.bin").toPath()));
        assertEquals("gg", new String(Files.readAllBytes(new File(dest, "dir/sub/g.txt").toPath())));
        // No .ufile part file may be left behind once the transfer is complete.
        assertFalse(new File(dest, "f.bin" + ".ufile").exists());
    }

    @Test
    public void resumedFolderTaskPutsADeepFileUnderItsFolders() throws Exception {
        File deep = new File(src, "dir/sub/deep/h.txt");
        // dest/dir/sub already exists, as if the earlier run had created it, but deep does not, so
        // the resumed task must create it.
        assertTrue(deep.getParentFile().mkdirs() && new File(dest, "dir/sub").mkdirs());
        Files.write(deep.toPath(), "hh".getBytes());
        MyAbsTask task = NormalTask.create(new LocalFileAdapter(server, new File(src, "dir")), server,
                new SmartPath(dest.getPath(), dest.getPath(), true), MyAbsTask.DOWNLOAD);
        // The queue is filled by hand with the file still to send, then the task is paused.
        task.getSubFileToTransQueue().add(new LocalFileAdapter(server, deep)); // left over at the pause
        task.pause();
        List<MyAbsTask> running = TaskUtil.getInstance().getRunningTaskList(MyAbsTask.DOWNLOAD);
        // The test adds the task to the list returned by getRunningTaskList and relies on it being
        // the list resumeTask looks in.
        running.add(task);
        TaskUtil.getInstance().resumeTask(task);
        // The task is read back as the last list element rather than reused, so the check holds
        // whether resumeTask keeps this object or appends another.
        MyAbsTask resumed = running.get(running.size() - 1);
        for (int i = 0; i < 200 && !resumed.isSuccess(); i++) {
            Thread.sleep(50);
        }
        assertEquals(8, resumed.getStatus());
        // The deep file must sit under dir/sub/deep, not be placed directly in dest.
        assertTrue(new File(dest, "dir/sub/deep/h.txt").exists());
    }

    @Test
    public void pauseAndResumeTouchOnlyTheirDirection() {
        TaskUtil tasks = TaskUtil.getInstance();
        tasks.pause(MyAbsTask.UPLOAD);
        assertTrue(tasks.isPaused(MyAbsTask.UPLOAD));
        // SERVER_TO_SERVER is checked too, so pausing uploads must leave both other directions
        // running.
        assertFalse(tasks.isPaused(MyAbsTask.DOWNLOAD) || tasks.isPaused(MyAbsTask.SERVER_TO_SERVER));
        tasks.pause(MyAbsTask.DOWNLOAD);
        tasks.resume(MyAbsTask.UPLOAD);
        assertFalse(tasks.isPaused(MyAbsTask.UPLOAD));
        assertTrue(tasks.isPaused(MyAbsTask.DOWNLOAD));
        // Downloads are resumed at the end so the shared singleton is not left paused for later
        // tests in the same JVM.
        tasks.resume(MyAbsTask.DOWNLOAD);
    }
}
