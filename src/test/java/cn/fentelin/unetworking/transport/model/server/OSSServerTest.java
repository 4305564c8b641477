package cn.fentelin.unetworking.transport.model.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.fentelin.unetworking.R;
import cn.fentelin.unetworking.transport.activity.ActivityAliyunLogin;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.oss.StandInOssServer;

/**
 * J22 against the OSS stand-in: ActivityAliyunLogin's keys, bucket list and login, then the
 * OSSServer that ActivityThirdPartyOAuth builds from its result browses and transfers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OSSServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInOssServer standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandInOssServer(tmp.newFolder("oss"), "test-id", "test-secret", "photos");
        standIn.useForThisJvm();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static AbsFile find(AbsServer server, SmartPath dir, String name) {
        for (AbsFile file : server.listFiles(dir, null)) {
            if (file.getFileName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void loginListsBucketsThenBrowsesAndTransfers() throws Exception {
        final ActivityAliyunLogin activity = Robolectric.buildActivity(ActivityAliyunLogin.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_access_id)).setText("test-id");
        ((EditText) activity.findViewById(R.id.edt_access_secret)).setText("wrong-secret");
        activity.findViewById(R.id.tv_bucket).performClick();
        waitFor(() -> activity.getString(R.string.bucket_list_failed).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.edt_access_secret)).setText("test-secret");
        activity.findViewById(R.id.tv_bucket).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.select_region_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_region_confirm).performClick();
        assertEquals("photos", ((TextView) activity.findViewById(R.id.tv_bucket)).getText().toString());
        assertEquals(StandInOssServer.ENDPOINT, ((TextView) activity.findViewById(R.id.tv_region)).getText().toString());
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        assertEquals(ActivityAliyunLogin.RESULT_LOGIN, shadowOf(activity).getResultCode());

        // as ActivityThirdPartyOAuth turns the result into a server
        Intent data = shadowOf(activity).getResultIntent();
        Context context = RuntimeEnvironment.getApplication();
        OSSServer server = new OSSServer.Builder(context).setType(3400)
                .setAccessKeyId(data.getStringExtra(ActivityAliyunLogin.KEY_ACCESS_ID))
                .setAccessKeySecret(data.getStringExtra(ActivityAliyunLogin.KEY_ACCESS_SECRET))
                .setBucketName(data.getStringExtra(ActivityAliyunLogin.KEY_BUCKET_NAME))
                .setRegion(data.getStringExtra(ActivityAliyunLogin.KEY_REGION)).build();
        assertEquals(1, server.login());

        SmartPath root = server.getRootDir();
        assertEquals(0, server.listFiles(root, null).length);
        server.createFolder(root, "docs", null);
        SmartPath docs = root.appendBy("docs", "docs", false);
        assertTrue(find(server, root, "docs").isDirectory());

        byte[] bytes = new byte[100000];
        new java.util.Random(1).nextBytes(bytes);
        File local = tmp.newFile("a.bin");
        Files.write(local.toPath(), bytes);
        LocalServer localServer = new LocalServer(context);
        SmartPath localPath = new SmartPath(local.getPath(), local.getPath(), true);
        assertEquals(8, AbsServer.transmitFile(localServer, localPath, server, docs.appendBy("a.bin", "a.bin", false), bytes.length, false, null));
        assertEquals(bytes.length, find(server, docs, "a.bin").getFileSize());

        assertEquals(1, find(server, docs, "a.bin").renameTo("b.bin"));
        File downloaded = new File(tmp.getRoot(), "b.bin");
        assertEquals(8, AbsServer.transmitFile(server, docs.appendBy("b.bin", "b.bin", false), localServer,
                new SmartPath(downloaded.getPath(), downloaded.getPath(), true), bytes.length, false, null));
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));

        // rebuilt from its saved string, as after a restart
        AbsServer rebuilt = AbsServer.loadFromString(context, server.saveToString());
        assertEquals(server.getServerIdentifier(), rebuilt.getServerIdentifier());
        assertEquals(1, find(rebuilt, root, "docs").delete());
        assertEquals(0, rebuilt.listFiles(root, null).length);
    }
}
