package cn.fentelin.ufile.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the settings screens keep their choices across a restart, clear the caches, show their texts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** A new process: the settings Configurations caches in static fields are gone. */
    @After
    public void newProcess() throws Exception {
        Object[][] defaults = {{"initialized", false}, {"serverIdentifier", 0}, {"mDefaultLocalRootPath", ""}, {"language", -1}};
        for (Object[] d : defaults) {
            Field f = Configurations.class.getDeclaredField((String) d[0]);
            f.setAccessible(true);
            f.set(null, d[1]);
        }
    }

    @Test
    public void identifierLanguageAndDefaultFolderAreKeptAcrossARestart() throws Exception {
        ActivityIdentifier identifier = Robolectric.setupActivity(ActivityIdentifier.class);
        identifier.findViewById(R.id.setting_item_alias).performClick();
        ActivityLanguage language = Robolectric.setupActivity(ActivityLanguage.class);
        language.findViewById(R.id.setting_item_simple_chinese).performClick();
        language.getActionBar().getCustomView().findViewById(R.id.tv_save).performClick();
        String folder = Environment.getExternalStorageDirectory() + "/Download";
        Configurations.setDefaultLocalRootPath(folder, identifier);

        newProcess();
        ((BaseApplication) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals(folder, Configurations.getDefaultLocalRootPath());
        View alias = Robolectric.setupActivity(ActivityIdentifier.class).findViewById(R.id.setting_item_alias);
        assertEquals(View.VISIBLE, alias.findViewById(R.id.vsi_end).getVisibility());
        assertEquals("别名", ((TextView) alias.findViewById(R.id.vsi_title)).getText().toString());
    }

    @Test
    public void clearAllEmptiesTheCacheDirsOnDisk() throws Exception {
        File[] dirs = {new File(MyLocalHostServer.getInstance().getDiskCacheDir()),
                new File(Environment.getExternalStorageDirectory(), "UFile"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "videohistory")};
        for (File dir : dirs) {
            new File(dir, "sub").mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/cached"))) {
                out.write(new byte[100]);
            }
        }
        ActivityClearCache activity = Robolectric.setupActivity(ActivityClearCache.class);
        activity.findViewById(R.id.btn_clear_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        for (File dir : dirs) {
            assertEquals(dir.getPath(), 0, dir.list().length);
        }
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToThePolicyAndTheAgreement() {
        ActivityAbout about = Robolectric.setupActivity(ActivityAbout.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.vsi_privacy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertTrue(textOf(Robolectric.buildActivity(ActivityPolicy.class, policy).setup().get()).startsWith("U-File privacy policy"));
        about.findViewById(R.id.vsi_servire).performClick();
        Intent declare = shadowOf(about).getNextStartedActivity();
        assertTrue(textOf(Robolectric.buildActivity(ActivityDeclare.class, declare).setup().get()).startsWith("U-File user agreement"));
    }

    private static String textOf(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_declare)).getText().toString();
    }
}
