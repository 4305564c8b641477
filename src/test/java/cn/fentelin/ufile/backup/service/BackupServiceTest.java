package cn.fentelin.ufile.backup.service;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupRecordsInfo;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.client.ActivityBackupDir;
import cn.fentelin.ufile.backup.client.ActivityBackupEntry;
import cn.fentelin.ufile.backup.client.ActivityBackupFiles;
import cn.fentelin.ufile.backup.client.ActivityBackupPhoto;
import cn.fentelin.ufile.backup.client.ActivityRemoteAlbum;
import cn.fentelin.ufile.backup.client.ActivitySelectAlbum;
import cn.fentelin.ufile.backup.client.ActivitySelectedLocalFolders;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 against the real WebDAV server of scripts/webdav.sh: the backup folder picked on the server, an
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
    private ActivityBackupEntry entry;
    /** The model folder on the server, under the backup folder picked. */
    private File modelFolder;

    /** The backup folder, a new one on the server, picked in the folder screen as the entry screen does. */
    @Before
    public void pickBackupFolder() {
        app = RuntimeEnvironment.getApplication();
        server = new CommonProtocolServer.Builder(app)
                .setHost("http://127.0.0.1/dav").setAlias("dav").setType(1400).setPort(18081)
                .setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        ServerContainer.getInstance().getServerList().add(server);
        service = Robolectric.buildService(BackupService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.get().onBind(null));
        NetworkUtil.networkState = NetworkUtil.NETWORK_WIFI;

        String name = "b" + System.nanoTime();
        assertNotNull(server.createFolder(server.getRootDir(), name, null));
        ActivityBackupDir dir = Robolectric.buildActivity(ActivityBackupDir.class, new Intent(app, ActivityBackupDir.class)
                .putExtra("KEY_SERVER_INDEX", ServerContainer.getInstance().getServerList().size() - 1)).setup().get();
        open(dir.findViewById(R.id.lv_folders), name);
        dir.findViewById(R.id.btn_confirm).performClick();
        await(dir::isFinishing);
        assertEquals(ActivityBackupDir.RESULT_BACKUP_PATH, shadowOf(dir).getResultCode());
        modelFolder = new File(DAV, name + "/" + Build.MODEL);
        assertTrue(new File(modelFolder, "FILES").isDirectory());
        entry = Robolectric.buildActivity(ActivityBackupEntry.class).setup().get();
        entry.onActivityResult(ActivityBackupEntry.REQUEST_BACKUP_SERVER, 4000, shadowOf(dir).getResultIntent());
    }

    @Test
    public void photoBackupUploadsWhatChanged() throws Exception {
        // an album of photos saved through MediaStore, selected in the album picker
        File a = savePhoto("a.jpg", 3000), b = savePhoto("b.jpg", 5000), c = savePhoto("c.jpg", 4000);
        ActivitySelectAlbum picker = Robolectric.buildActivity(ActivitySelectAlbum.class).setup().get();
        GridView grid = picker.findViewById(R.id.gv_folders);
        await(() -> grid.getCount() == 2);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((List<?>) grid.getAdapter().getItem(i)).contains(a.getPath())) grid.performItemClick(null, i, i);
        }
        picker.findViewById(R.id.btn_confirm).performClick();

        ActivityBackupPhoto photo = Robolectric.buildActivity(ActivityBackupPhoto.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        photo.onActivityResult(2340, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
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

        // the remote album lists the backed-up photos
        GridView albums = Robolectric.buildActivity(ActivityRemoteAlbum.class).setup().get().findViewById(R.id.gv_album);
        await(() -> albums.getCount() == 1);
        assertEquals("Trip", albums.getAdapter().getItem(0));

        // "Inspect" opens the category folder in the main screen, which gets it in onNewIntent
        photo.findViewById(R.id.btn_inspect).performClick();
        Intent inspect = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, inspect.getFlags());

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
        ActivitySelectedLocalFolders picker = Robolectric.buildActivity(ActivitySelectedLocalFolders.class).setup().get();
        open(picker.findViewById(R.id.lv_folders), folder);
        picker.findViewById(R.id.btn_add).performClick();
        picker.findViewById(R.id.btn_confirm).performClick();

        ActivityBackupFiles files = Robolectric.buildActivity(ActivityBackupFiles.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        files.onActivityResult(2340, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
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

    /** Taps the folder named so once the list shows it. */
    private static void open(AdapterView<?> list, String name) {
        await(() -> position(list, name) >= 0);
        int position = position(list, name);
        list.performItemClick(null, position, position);
    }

    private static int position(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((AbsFile) list.getAdapter().getItem(i)).getFileName().equals(name)) return i;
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
