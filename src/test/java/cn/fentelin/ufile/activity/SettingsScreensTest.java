/*
 * Drives the Settings tab of the main activity through each row's screen. Each screen is built
 * from the intent its row starts. The tests check that choices survive a simulated restart, that
 * clear-all empties three cache directories, that the about and declaration screens show their
 * texts and that restore defaults resets rows and stored values. A restart is simulated by
 * newProcess, which puts four static Configurations fields back to their starting values by
 * reflection, and then by calling the application's onCreate again. Because newProcess also runs
 * after each test, static values set by one test do not reach the next.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the Settings tab: each row's screen, its choice kept across a restart, caches, texts, restore defaults. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** A new process: the settings Configurations caches in static fields are gone. */
    @After
    public void newProcess() throws Exception {
        // Each pair is a field name and the value it holds in a new process. If a field is
        // renamed, getDeclaredField throws NoSuchFieldException and teardown fails for every test.
        Object[][] defaults = {{"initialized", false}, {"serverIdentifier", 0}, {"mDefaultLocalRootPath", ""}, {"language", -1}};
        for (Object[] d : defaults) {
            Field f = Configurations.class.getDeclaredField((String) d[0]);
            // setAccessible lets the test write the field whatever its access; passing null as the
            // target works because the fields are static.
            f.setAccessible(true);
            f.set(null, d[1]);
        }
    }

    private static ActivityMain settingsTab(ActivityController<ActivityMain> controller) {
        ActivityMain main = controller.setup().get();
        main.findViewById(R.id.rb_setting).performClick();
        // Without this, open would read the start-up intent first and its class check would fail.
        shadowOf(main).clearNextStartedActivities(); // the permission request made at start
        return main;
    }

    /** Taps the row and builds the screen it started. */
    private static <T extends Activity> T open(ActivityMain main, int row, Class<T> screen) {
        // The row starts an activity; its intent is checked against the expected class and then
        // used to build that screen, so the screen gets the extras the row gave.
        main.findViewById(row).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String text(Activity activity, int row, int id) {
        // The id is looked up inside the given row, so the same id, such as vsi_content, can be
        // read from different rows.
        return ((TextView) activity.findViewById(row).findViewById(id)).getText().toString();
    }

    @Test
    public void identifierDefaultFolderAndLanguageAreKeptAcrossARestart() throws Exception {
        // A child folder is made under internal storage's Download; after the restart it must be
        // the only file entry on the main list, which proves Download became the start folder.
        File download = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "Download");
        new File(download, "shown-at-start").mkdirs();
        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class);
        ActivityMain main = settingsTab(first);
        // Chooses the alias option for the identifier.
        open(main, R.id.item_identifier, ActivityIdentifier.class).findViewById(R.id.setting_item_alias).performClick();
        ActivitySetDefaultShowingDir dir = open(main, R.id.item_init_dir, ActivitySetDefaultShowingDir.class);
        dir.findViewById(R.id.ll_internal_storage).performClick();
        ListView folders = dir.findViewById(R.id.lv_local_dir);
        // Clicks the row named Download; folder names are unique, so at most one row matches.
        for (int p = 0; p < folders.getCount(); p++) {
            if (((AbsFile) folders.getItemAtPosition(p)).getFileName().equals("Download")) {
                folders.performItemClick(null, p, p);
            }
        }
        dir.findViewById(R.id.btn_confirm).performClick();
        ActivityLanguage language = open(main, R.id.item_language, ActivityLanguage.class);
        // Chooses simplified Chinese, then saves from the action bar; saving starts an activity
        // whose intent is kept and used to build the new main activity.
        language.findViewById(R.id.setting_item_simple_chinese).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        Intent restart = shadowOf(language).getNextStartedActivity();
        // The first activity goes through pause, stop and destroy before the simulated new
        // process.
        first.pause().stop().destroy();

        // After the statics are reset and onCreate runs again, the values shown can only come from
        // what was saved.
        newProcess();
        ((BaseApplication) RuntimeEnvironment.getApplication()).onCreate();
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
        ListView files = again.findViewById(R.id.lv_files);
        String shown = "";
        for (int p = 0; p < files.getCount(); p++) {
            // Items that are not AbsFile add an empty string; file names are joined with no
            // separator, so a second file would break the match.
            shown += files.getItemAtPosition(p) instanceof AbsFile ? ((AbsFile) files.getItemAtPosition(p)).getFileName() : "";
        }
        assertEquals("shown-at-start", shown);
        again.findViewById(R.id.rb_setting).performClick();
        // Both rows are expected in the chosen language, which shows the language choice also
        // survived the restart.
        assertEquals("别名", text(again, R.id.item_identifier, R.id.vsi_content));
        assertEquals("内部存储/Download", text(again, R.id.item_init_dir, R.id.vsi_content));
    }

    @Test
    public void clearAllEmptiesTheCacheDirsOnDisk() throws Exception {
        // Three cache directories: the local host server's disk cache, a UFile folder on external
        // storage and videohistory in the app's files directory.
        File[] dirs = {new File(MyLocalHostServer.getInstance().getDiskCacheDir()),
                new File(Environment.getExternalStorageDirectory(), "UFile"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "videohistory")};
        for (File dir : dirs) {
            // Each gets a subfolder holding a 100-byte file, so clear-all must remove nested
            // content, not only top-level files.
            new File(dir, "sub").mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/cached"))) {
                out.write(new byte[100]);
            }
        }
        ActivityMain main = settingsTab(Robolectric.buildActivity(ActivityMain.class));
        ActivityClearCache activity = open(main, R.id.item_cache, ActivityClearCache.class);
        activity.findViewById(R.id.btn_clear_all).performClick();
        // Clear-all asks for confirmation first; the confirm button is in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        for (File dir : dirs) {
            // Each directory must still exist (list() would otherwise return null) but be empty;
            // its path is the failure message.
            assertEquals(dir.getPath(), 0, dir.list().length);
        }
    }

    @Test
    public void aboutAndDeclareShowTheirTextsAndRestoreDefaultsResetsTheRows() {
        // Values that differ from the defaults, so restore defaults has something to reset.
        Configurations.setServerIdentifier(1, RuntimeEnvironment.getApplication());
        Configurations.setWifiOnly(false, RuntimeEnvironment.getApplication());
        Configurations.setDefaultLocalRootPath(Environment.getExternalStorageDirectory().getPath(), RuntimeEnvironment.getApplication());
        ActivityMain main = settingsTab(Robolectric.buildActivity(ActivityMain.class));
        // The declaration is reached here from its row, and below again from About; both must show
        // the same agreement text.
        assertTrue(textOf(open(main, R.id.item_declare, ActivityDeclare.class)).startsWith("U-File user agreement"));
        ActivityAbout about = open(main, R.id.item_about, ActivityAbout.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.vsi_privacy).performClick();
        // The privacy row starts an intent that is then built into ActivityPolicy.
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertTrue(textOf(Robolectric.buildActivity(ActivityPolicy.class, policy).setup().get()).startsWith("U-File privacy policy"));
        about.findViewById(R.id.vsi_servire).performClick();
        Intent declare = shadowOf(about).getNextStartedActivity();
        assertTrue(textOf(Robolectric.buildActivity(ActivityDeclare.class, declare).setup().get()).startsWith("U-File user agreement"));

        main.findViewById(R.id.btn_restore_default).performClick();
        // After confirming, the identifier row, the Wi-Fi switch, the stored preference and the
        // start folder are all checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("IP address", text(main, R.id.item_identifier, R.id.vsi_content));
        ViewGroup wifi = main.findViewById(R.id.item_wifi);
        // The switch is taken to be the row's last child.
        assertTrue(((Switch) wifi.getChildAt(wifi.getChildCount() - 1)).isChecked());
        // With false as the fallback, the check passes only if true was actually written.
        assertTrue(Configurations.getSP(main).getBoolean(Configurations.WIFI_ONLY, false));
        assertEquals("", Configurations.getDefaultLocalRootPath());
    }

    private static String textOf(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_declare)).getText().toString();
    }
}
