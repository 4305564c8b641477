package cn.fentelin.ufile.backup.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.AddServerTest;
import cn.fentelin.ufile.activity.ShareLinksTest;
import cn.fentelin.ufile.backup.BackupRecordsInfo;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.client.ActivityBackupDir;
import cn.fentelin.ufile.backup.client.ActivityBackupEntry;
import cn.fentelin.ufile.backup.client.ActivityBackupFiles;
import cn.fentelin.ufile.backup.client.ActivityBackupPhoto;
import cn.fentelin.ufile.backup.client.ActivityBackupPhotoAlready;
import cn.fentelin.ufile.backup.client.ActivityBackupServer;
import cn.fentelin.ufile.backup.client.ActivityRemoteAlbum;
import cn.fentelin.ufile.backup.client.ActivityRemoteImages;
import cn.fentelin.ufile.backup.client.ActivitySelectAlbum;
import cn.fentelin.ufile.backup.client.ActivitySelectedLocalFolders;
import cn.fentelin.ufile.backup.data.FileTree;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static cn.fentelin.ufile.activity.LoginScreensTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto backup from Settings -> backup against the real WebDAV server of scripts/webdav.sh: the backup folder picked on the server, an
 * album from MediaStore and a local folder backed up by hand and by the auto tick (again only what
 * changed), the records with their counts, the remote album, and removing the backup folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    /** The folder scripts/webdav.sh serves. */
    private static final File DAV = new File("/tmp/ufile-webdav");

    @BeforeClass
    public static void startWebdav() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
    }

    @AfterClass
    public static void stopWebdav() throws Exception {
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    private Application app;
    private CommonProtocolServer server;
    private ServiceController<BackupService> service;
    private ActivityController<ActivityMain> main;
    private ActivityBackupEntry entry;
    /** The model folder on the server, under the backup folder picked. */
    private File modelFolder;

    /** Settings -> backup -> the backup server row -> a server added there -> a new folder on it, as a user picks it. */
    @Before
    public void pickBackupFolder() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CommonProtocolServer.Builder(app)
                .setHost("http://127.0.0.1/dav").setAlias("dav").setType(1400).setPort(18081)
                .setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        ServerContainer.getInstance().getServerList().clear();
        service = Robolectric.buildService(BackupService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.get().onBind(null));

        String name = "b" + System.nanoTime();
        assertNotNull(server.createFolder(server.getRootDir(), name, null));
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        NetworkUtil.networkState = NetworkUtil.NETWORK_WIFI;
        entry = Robolectric.buildActivity(ActivityBackupEntry.class, ShareLinksTest.fromSettings(main.get(), R.id.item_backup)).setup().get();
        // the list's footer -> the add screen (request 989) -> WebDAV signed in: listed, and chosen for its folder screen
        Intent toServers = tap(entry, R.id.layout_backup_server);
        ActivityBackupServer servers = Robolectric.buildActivity(ActivityBackupServer.class, toServers).setup().get();
        ListView list = servers.findViewById(R.id.lv_backup_server);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        Intent toAdd = shadowOf(servers).getNextStartedActivity();
        answer(servers, toAdd, AddServerTest.signIn(toAdd, R.id.tv_webdav, "ufile-pass", R.id.edt_server_path, "dav", R.id.edt_server_port, "18081"));
        assertEquals(server.getServerIdentifier(), ((AbsRemoteServer) list.getItemAtPosition(0)).getServerIdentifier());
        pickFolder(entry, toServers, servers, name);
        modelFolder = new File(DAV, name + "/" + Build.MODEL);
        assertTrue(new File(modelFolder, "FILES").isDirectory());
    }

    @Test
    public void photoBackupUploadsWhatChanged() throws Exception {
        // the entry's album row -> photo backup -> its folder row -> an album of photos saved through MediaStore
        File a = savePhoto("a.jpg", 3000), b = savePhoto("b.jpg", 5000), c = savePhoto("c.jpg", 4000);
        ActivityBackupPhoto photo = Robolectric.buildActivity(ActivityBackupPhoto.class, tap(entry, R.id.layout_albums)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPicker = tap(photo, R.id.item_select_folder);
        ActivitySelectAlbum picker = Robolectric.buildActivity(ActivitySelectAlbum.class, toPicker).setup().get();
        GridView grid = picker.findViewById(R.id.gv_folders);
        await(() -> grid.getCount() == 2);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((List<?>) grid.getAdapter().getItem(i)).contains(a.getPath())) grid.performItemClick(null, i, i);
        }
        picker.findViewById(R.id.btn_confirm).performClick();
        answer(photo, toPicker, picker);
        // c cannot be stored: a folder on the server holds its name
        assertNotNull(server.createFolder(Configurations.getBackupPathEntity(app).getCategoryPath(BackupType.PHOTO),
                "Trip/" + c.getName(), null));
        Button start = photo.findViewById(R.id.btn_start);
        start.performClick();
        BackupRecordsInfo first = nextRecord(0);
        assertEquals(3, first.getAll());
        assertEquals(2, first.getSuccessn());
        assertEquals(1, first.getFailn());
        assertEquals(app.getString(R.string.backup_fail), first.getOri());
        File album = new File(modelFolder, "PHOTO/Trip");
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(album, b.getName()).toPath()));

        // only the changed photo goes again, here by the auto tick
        Files.write(b.toPath(), bytes(7000));
        photo.onToggle(photo.findViewById(R.id.item_auto_backup), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        BackupRecordsInfo second = nextRecord(1);
        assertEquals(2, second.getAll());
        assertEquals(1, second.getSuccessn());
        assertEquals(1, second.getFailn());
        await(start::isEnabled);
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(album, b.getName()).toPath()));

        // the records screen lists both runs with their counts
        Activity records = Robolectric.buildActivity(ActivityBackupPhotoAlready.class, tap(photo, R.id.item_backup_records)).setup().get();
        RecyclerView runs = records.findViewById(R.id.backup_records_recycle);
        await(() -> runs.getChildCount() == 2);
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            counts.add(text(runs.getChildAt(i), R.id.adapter_records_all) + ", " + text(runs.getChildAt(i), R.id.adapter_records_success)
                    + ", " + text(runs.getChildAt(i), R.id.adapter_records_fail));
        }
        Collections.sort(counts);
        assertEquals("[2 photos, Succeeded: 1, Failed: 1, 3 photos, Succeeded: 2, Failed: 1]", counts.toString());

        // "Inspect" opens the category folder in the main screen (onNewIntent), which lists the album and its photos
        Intent inspect = tap(photo, R.id.btn_inspect);
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, inspect.getFlags());
        main.newIntent(inspect);
        ListView remote = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentServer) remote = f.getView().findViewById(R.id.lv_files);
        }
        open(remote, "Trip");
        ListView shown = remote;
        await(() -> position(shown, b.getName()) >= 0 && position(shown, a.getName()) >= 0);

        // the remote album (no screen starts it, see the report) lists the album; its photos in ActivityRemoteImages
        ActivityRemoteAlbum remoteAlbum = Robolectric.buildActivity(ActivityRemoteAlbum.class).setup().get();
        GridView albums = remoteAlbum.findViewById(R.id.gv_album);
        await(() -> albums.getCount() == 1);
        assertEquals("Trip", albums.getAdapter().getItem(0));
        albums.performItemClick(null, 0, 0);
        ActivityRemoteImages images = Robolectric.buildActivity(ActivityRemoteImages.class,
                shadowOf(remoteAlbum).getNextStartedActivity()).setup().get();
        RecyclerView thumbnails = images.findViewById(R.id.rv_thumbnail);
        await(() -> thumbnails.getAdapter().getItemCount() == 2);

        // the backup folder removed on the entry screen is gone for the service too
        entry.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        start.performClick();
        await(start::isEnabled);
        assertTrue(((TextView) photo.findViewById(R.id.tv_allbackup)).getText().toString()
                .startsWith(app.getString(R.string.task_error_server_not_found)));

        // a stopped service leaves no auto tick behind
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void folderBackupKeepsSubfolders() throws Exception {
        // a folder in the storage root the folder picker opens at
        String folder = "d" + System.nanoTime();
        File docs = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), folder);
        File a = new File(docs, "a.txt"), b = new File(docs, "sub/b.txt");
        assertTrue(b.getParentFile().mkdirs());
        Files.write(a.toPath(), bytes(100));
        Files.write(b.toPath(), bytes(200));
        ActivityBackupFiles files = Robolectric.buildActivity(ActivityBackupFiles.class, tap(entry, R.id.layout_folders)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPicker = tap(files, R.id.item_select_folder);
        ActivitySelectedLocalFolders picker = Robolectric.buildActivity(ActivitySelectedLocalFolders.class, toPicker).setup().get();
        open(picker.findViewById(R.id.lv_folders), folder);
        picker.findViewById(R.id.btn_add).performClick();
        picker.findViewById(R.id.btn_confirm).performClick();
        answer(files, toPicker, picker);
        files.findViewById(R.id.btn_start).performClick();
        assertEquals(2, nextRecord(0).getSuccessn());
        File remote = new File(modelFolder, "FILES/" + folder);
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(remote, "sub/b.txt").toPath()));

        // a folder backup goes by names: only the new file goes
        File c = new File(docs, "sub/c.txt");
        Files.write(c.toPath(), bytes(300));
        await(files.findViewById(R.id.btn_start)::isEnabled);
        files.findViewById(R.id.btn_start).performClick();
        BackupRecordsInfo second = nextRecord(1);
        assertEquals(1, second.getAll());
        assertEquals(1, second.getSuccessn());
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(remote, "sub/c.txt").toPath()));
    }

    /** A folder tree walked onto the server makes each folder inside its parent. */
    @Test
    public void aWalkedTreeMakesEachFolderInItsParent() {
        String name = "t" + System.nanoTime();
        FileTree top = new FileTree(null, name, true, 0, "root");
        FileTree mid = new FileTree(null, "mid", true, 0);
        top.setFileId(name);
        mid.setFileId("mid");
        mid.addSub(new FileTree(null, "low", true, 0));
        top.addSub(mid);
        top.folderPath = server.getRootDir();
        top.hierarchyTraverse(server);
        assertTrue(new File(DAV, name + "/mid/low").isDirectory());
    }

    /** A photo saved as a camera app saves it; its file. */
    private static File savePhoto(String name, int size) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Trip/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes(size));
        }
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToNext();
            return new File(cursor.getString(0));
        }
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The server screen the caller started: the last saved server, the folder named so on it, confirmed; the result handed back. */
    public static void pickBackupFolder(Activity caller, Intent toServers, String folder) {
        ActivityBackupServer servers = Robolectric.buildActivity(ActivityBackupServer.class, toServers).setup().get();
        int last = ServerContainer.getInstance().getServerList().size() - 1;
        ((ListView) servers.findViewById(R.id.lv_backup_server)).performItemClick(null, last, last);
        pickFolder(caller, toServers, servers, folder);
    }

    /** The folder screen the server screen started: the folder named so, confirmed; the results handed back. */
    private static void pickFolder(Activity caller, Intent toServers, ActivityBackupServer servers, String folder) {
        Intent toDir = shadowOf(servers).getNextStartedActivity();
        ActivityBackupDir dir = Robolectric.buildActivity(ActivityBackupDir.class, toDir).setup().get();
        open(dir.findViewById(R.id.lv_folders), folder);
        dir.findViewById(R.id.btn_confirm).performClick();
        await(dir::isFinishing);
        answer(servers, toDir, dir);
        answer(caller, toServers, servers);
    }

    /** Taps the view and returns the intent it starts. */
    private static Intent tap(Activity activity, int id) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands the finished screen's result to the one that started it with this intent. */
    /** Taps the folder named so once the list shows it. */
    private static void open(AdapterView<?> list, String name) {
        await(() -> position(list, name) >= 0);
        int position = position(list, name);
        list.performItemClick(null, position, position);
    }

    private static int position(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AbsFile && ((AbsFile) item).getFileName().equals(name)) return i;
        }
        return -1;
    }

    /** The backup record broadcast number n (from 0), once it is sent. */
    private static BackupRecordsInfo nextRecord(int n) {
        List<Intent> records = new ArrayList<>();
        await(() -> {
            records.clear();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("records".equals(intent.getAction())) records.add(intent);
            }
            return records.size() > n;
        });
        return records.get(n).getParcelableExtra("records");
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
