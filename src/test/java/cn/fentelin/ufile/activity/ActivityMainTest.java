/*
 * Drives ActivityMain from its launch intent through tabs, browsing and file operations, checking
 * results on the real disk. Each test calls start(), which stores the controller that close()
 * tears down, and works in a fresh folder that files() fills beforehand. Helpers act by view id or
 * by file name looked up in the list adapter, and each ends by idling the main looper so posted
 * work runs before the next check. Copy and move go through pickFolder, which builds the picker
 * screen from the intent main started.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher intent: the four tabs, local browsing, local file operations checked on disk. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * A new folder per test holding dst, sub/inner, a.txt and b.txt; tests find rows by these
     * names.
     */
    private File dir;
    private ActivityController<? extends Activity> controller;
    private ActivityMain main;

    @Before
    public void files() throws Exception {
        // as in a new process: no screen of an earlier test still listens to the subjects
        reset(MySubjects.class, "instance", null);
        // The nanoTime suffix gives a name no earlier test used in the same internal root.
        dir = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "t" + System.nanoTime());
        // mkdirs makes sub and sub/inner in one call; because of && dst is only made if that
        // worked, and either call returning false fails the test.
        assertTrue(new File(dir, "sub/inner").mkdirs() && new File(dir, "dst").mkdir());
        Files.write(new File(dir, "a.txt").toPath(), "aa".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "bb".getBytes());
        // a.txt is one minute older than b.txt, so the time sort puts b.txt before a.txt.
        assertTrue(new File(dir, "a.txt").setLastModified(System.currentTimeMillis() - 60000));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Writes a static field through reflection, private or not; the null target works only because
     * the field is static.
     */
    private static void reset(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void tabsSwitchWithTheirActionBarsAndBackAsksToClose() {
        start();
        assertEquals("Local", bar());
        click(main, R.id.layout_categories);
        assertNotNull(popup().findViewById(R.id.ll_categories));
        click(main, R.id.rb_server);
        assertNotNull(popup().findViewById(R.id.tv_add_server));
        // The server tab shows a popup offering to add a server, "No server" in the bar and the
        // empty view inside the fragment.
        assertEquals("No server", bar());
        assertTrue(main.findViewById(R.id.fragment_container).findViewById(R.id.ll_none).isShown());
        click(main, R.id.rb_task);
        assertEquals("Tasks", bar());
        click(main, R.id.rb_setting);
        assertEquals("Settings", bar());
        click(main, R.id.rb_mobile);
        assertEquals("Local", bar());

        // back: leaves selection mode, goes up a folder, then asks to close
        open("Internal storage", dir.getName());
        mark("a.txt");
        assertEquals("Cancel", bar());
        // The first back only leaves selection mode, bringing the mode back to 0.
        back();
        assertEquals(0, MySubjects.getInstance().getModeSubject().getMode());
        // The second back goes up from dir to the internal root, which lists dir.
        back();
        assertTrue(names().contains(dir.getName()));
        back();
        assertTrue(main.findViewById(R.id.ll_root).isShown());
        back();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedFolderOpensAtStartThenUpListGridAndSort() throws Exception {
        // a restart: the application's start reads the default folder the settings saved
        Configurations.getSP(RuntimeEnvironment.getApplication()).edit().putString(Configurations.ROOT_DIR,
                MyLocalHostServer.getInstance().getInternalRootDir().appendPath(dir.getName() + "/sub")).commit();
        // The static initialized flag is cleared before onCreate runs again, so the start reads
        // the settings as a fresh process would.
        reset(Configurations.class, "initialized", false);
        RuntimeEnvironment.getApplication().onCreate();
        start();
        Configurations.setDefaultLocalRootPath("", main);
        assertEquals("[inner]", names());
        back();
        assertEquals("[dst, sub, a.txt, b.txt]", names());
        open("Internal storage", "sub");
        // e.txt is written after the listing was read, so it only shows once the pull refreshes
        // the list, after the folder inner.
        Files.write(new File(dir, "sub/e.txt").toPath(), "e".getBytes());
        pull(main.findViewById(R.id.lv_files));
        assertEquals("[inner, e.txt]", names());
        back();

        // The view toggle switches to the grid: the ListView hides and the RecyclerView holds the
        // same four entries; a second tap goes back.
        click(main, R.id.iv_change_show);
        assertFalse(main.findViewById(R.id.lv_files).isShown());
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.lv_files_recyclerview)).getAdapter().getItemCount());
        click(main, R.id.iv_change_show);
        assertTrue(main.findViewById(R.id.lv_files).isShown());

        click(main, R.id.iv_order);
        click(popup(), R.id.tv_order_time);
        // With the time order, b.txt, the newer file, comes before a.txt at the end.
        assertTrue(names().endsWith("b.txt, a.txt]"));
        click(main, R.id.iv_order);
        click(popup(), R.id.tv_order_name);
        assertEquals("[dst, sub, a.txt, b.txt]", names());

        click(main, R.id.iv_home_dir);
        assertTrue(main.findViewById(R.id.ll_root).isShown());
    }

    @Test
    public void newFolderRenameCopyMoveAndDeleteOnDisk() {
        start();
        open("Internal storage", dir.getName());
        click(main, R.id.iv_create_folder);
        type("made");
        assertTrue(new File(dir, "made").isDirectory());

        mark("a.txt");
        click(main, R.id.iv_more);
        click(popup(), R.id.tv_rename);
        type("c.txt");
        assertTrue(new File(dir, "c.txt").isFile() && !new File(dir, "a.txt").exists());

        mark("c.txt");
        click(main, R.id.iv_more);
        click(popup(), R.id.tv_copy);
        pickFolder(ActivityCopyToLocal.class, dir.getName(), "dst");
        assertTrue(new File(dir, "dst/c.txt").isFile() && new File(dir, "c.txt").isFile());
        // After the pick the list holds just c.txt, as dst now does; the two backs below bring it
        // back to dir, where the next mark finds the original.
        assertEquals("[c.txt]", names());

        back();
        back();
        mark("c.txt");
        click(main, R.id.iv_more);
        click(popup(), R.id.tv_move);
        pickFolder(ActivityMoveToLocal.class, dir.getName(), "made");
        assertTrue(new File(dir, "made/c.txt").isFile() && !new File(dir, "c.txt").exists());

        mark("c.txt");
        click(main, R.id.tv_delete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        assertFalse(new File(dir, "made/c.txt").exists());
        assertEquals("[]", names());
    }

    @Test
    public void detailsShowTheStorageFolderAndCopyIntoItsOwnFolderIsRefused() {
        start();
        open("Internal storage", dir.getName());
        ListView list = main.findViewById(R.id.lv_files);
        // A long click opens the details dialog, whose folder line is the storage name followed by
        // the path below it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "a.txt"), 0);
        TextView folder = ShadowDialog.getLatestDialog().findViewById(R.id.tv_folder);
        assertEquals("Internal storage/" + dir.getName(), folder.getText().toString());

        mark("a.txt");
        click(main, R.id.iv_more);
        click(popup(), R.id.tv_copy);
        ActivityCopyToLocal picker = Robolectric.buildActivity(ActivityCopyToLocal.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(picker, R.id.ll_internal_storage);
        ListView folders = picker.findViewById(R.id.lv_folders);
        folders.performItemClick(null, position(folders, dir.getName()), 0);
        // Confirming the folder the file is already in is refused with a toast, and the picker
        // stays open.
        click(picker, R.id.btn_confirm);
        assertEquals("The file is already in this folder", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    private void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ActivityMain.class.getName(), launcher.getComponent().getClassName());
        // setup runs create through resume and makes it visible; windowFocusChanged(true) then
        // gives the window focus as after a real launch.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, launcher).setup()
                .windowFocusChanged(true);
        controller = c;
        main = c.get();
    }

    /** The browsing target screen started by "copy"/"move": storage, then folders, then confirm. */
    private void pickFolder(Class<? extends ActivityCopyToLocal> screen, String... folders) {
        // getNextStartedActivity takes the intent off the queue, so each pickFolder call consumes
        // the one its copy or move started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The picker is built with the exact intent main sent, so it gets the same extras.
        ActivityCopyToLocal picker = Robolectric.buildActivity(screen, started).setup().get();
        click(picker, R.id.ll_internal_storage);
        ListView list = picker.findViewById(R.id.lv_folders);
        for (String name : folders) {
            list.performItemClick(null, position(list, name), 0);
        }
        click(picker, R.id.btn_confirm);
        // A finishing picker means the target was accepted; idling then lets queued work run
        // before the checks on disk.
        assertTrue(picker.isFinishing());
        idle();
    }

    private void open(String storage, String... folders) {
        // The storage entry is only clicked when the chooser is shown; otherwise names are looked
        // up in the current listing.
        if (main.findViewById(R.id.ll_root).isShown()) {
            assertEquals(storage, text(main.findViewById(R.id.ll_internal_storage)));
            click(main, R.id.ll_internal_storage);
        }
        ListView list = main.findViewById(R.id.lv_files);
        for (String name : folders) {
            list.performItemClick(null, position(list, name), 0);
            idle();
        }
    }

    /** Taps the row's marker, which enters selection mode with that file selected. */
    private void mark(String name) {
        ListView list = main.findViewById(R.id.lv_files);
        // The row is built fresh through getView instead of taken from the screen, so this works
        // whether or not the row is laid out.
        list.getAdapter().getView(position(list, name), null, list).findViewById(R.id.iv_select_small).performClick();
        idle();
    }

    private void type(String text) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText(text);
        click(dialog, R.id.btn_confirm);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        // One gesture: down at y 10, a move to y 400 after 50 ms, then up, all sharing the down
        // time t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        idle();
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The action bar's first shown text. */
    private String bar() {
        return text(main.getActionBar().getCustomView());
    }

    private static String text(View view) {
        // Returns the first visible TextView's text in depth-first order; a hidden view hides its
        // whole subtree, and null means none was found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The content of the popup just shown; the popup is dismissed as a tap outside would. */
    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The content view stays usable for lookups and clicks after dismiss, which the tests rely
        // on.
        assertTrue(window.isShowing());
        window.dismiss();
        return window.getContentView();
    }

    private String names() {
        Adapter files = ((ListView) main.findViewById(R.id.lv_files)).getAdapter();
        StringBuilder all = new StringBuilder();
        // Only AbsFile items count, so other rows are left out; the result looks like "[a, b]" and
        // is "[]" when empty.
        for (int p = 0; p < files.getCount(); p++) {
            if (files.getItem(p) instanceof AbsFile) {
                all.append(all.length() == 0 ? "" : ", ").append(((AbsFile) files.getItem(p)).getFileName());
            }
        }
        return "[" + all + "]";
    }

    private static int position(ListView list, String name) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) {
                return p;
            }
        }
        // The first matching row wins; a missing name fails the test here rather than clicking a
        // wrong row.
        throw new AssertionError(name + " not listed");
    }

    private static void click(Object where, int id) {
        View root = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        root.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so a click's posted work is done when the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
