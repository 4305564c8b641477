package cn.fentelin.ufile.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J11: searching the local storage and a category, and handing back where the pick is. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySearchResultTest {

    @Test
    public void globalSearchFindsFileInSubfolderAndLocatesIt() throws Exception {
        SmartPath root = MyLocalHostServer.getInstance().getInternalRootDir();
        File deep = new File(root.namePath(), "docs/deep");
        deep.mkdirs();
        new File(deep, "Needle.txt").createNewFile();
        new File(deep, "other.txt").createNewFile();
        String current = root.appendBy("docs", "docs", false).namePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySearchResult.class)
                .putExtra("IS_LOCAL_SERVER", true).putExtra("IS_ROOT", true)
                .putExtra("KEY_NAME_PATH", current).putExtra("KEY_ID_PATH", current);
        ActivitySearchResult activity = Robolectric.buildActivity(ActivitySearchResult.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.et_keyword)).setText("needle");
        activity.findViewById(R.id.tv_search).performClick();
        TextView state = activity.findViewById(R.id.tv_state);
        for (int i = 0; i < 250 && !state.getText().toString().endsWith("found"); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        ListView results = activity.findViewById(R.id.lv_result);
        assertEquals(1, results.getAdapter().getCount());

        shadowOf(results).performItemClick(0);
        assertEquals(999, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(deep.getPath(), data.getStringExtra("RESULT_FOLDER_NAME_PATH"));
        assertEquals("Needle.txt", data.getStringExtra("RESULT_FILE_NAME"));
    }

    @Test
    public void categorySearchReturnsTheFullPathOfTheMatch() {
        MyLocalHostServer server = MyLocalHostServer.getInstance();
        ActivitySearchCategory.CATEGORY_DATA = Arrays.asList(
                new LocalFileAdapter(server, new File("/m/Song.mp3")), new LocalFileAdapter(server, new File("/m/talk.mp3")));
        ActivitySearchCategory activity = Robolectric.buildActivity(ActivitySearchCategory.class).setup().get();

        ((EditText) activity.findViewById(R.id.et_keyword)).setText("SONG");
        activity.findViewById(R.id.tv_search).performClick();
        ListView results = activity.findViewById(R.id.lv_result);
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        assertEquals(999, shadowOf(activity).getResultCode());
        assertEquals("/m/Song.mp3", shadowOf(activity).getResultIntent().getStringExtra("RESULT_NAME_PATH"));
    }
}
