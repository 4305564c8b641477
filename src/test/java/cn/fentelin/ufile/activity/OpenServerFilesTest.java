/*
 * Checks how the main activity's server tab opens remote files, against a WebDAV server that runs
 * once for the whole class. The first test builds a server object and creates a uniquely named
 * folder through it. It then uploads five small files by HTTP PUT, registers the server in
 * ServerContainer and makes it current through MySubjects. After that it walks the category rows,
 * the photo slide, the video preview and a document opened through the chooser. The second test
 * builds VideoPreview directly from files placed in the shared select-file subject. Both tests
 * rely on singletons whose contents carry from step to step, and on helpers from OpenFilesTest and
 * LoginScreensTest.
 */
package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ImageItemFile;
import cn.fentelin.ufile.preview.AudioPreviewTest;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import static cn.fentelin.ufile.activity.LoginScreensTest.waitFor;
import static cn.fentelin.ufile.activity.OpenFilesTest.VIEWER;
import static cn.fentelin.ufile.activity.OpenFilesTest.category;
import static cn.fentelin.ufile.activity.OpenFilesTest.click;
import static cn.fentelin.ufile.activity.OpenFilesTest.launch;
import static cn.fentelin.ufile.activity.OpenFilesTest.names;
import static cn.fentelin.ufile.activity.OpenFilesTest.next;
import static cn.fentelin.ufile.activity.OpenFilesTest.pick;
import static cn.fentelin.ufile.activity.OpenFilesTest.saves;
import static cn.fentelin.ufile.activity.OpenFilesTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opening files and categories on WebDAV from the Server tab: categories, a remote image, video and document (scripts/webdav.sh). */
@RunWith(RobolectricTestRunner.class)
public class OpenServerFilesTest {

    /**
     * Runs once before any test, so the server is up before the first folder is created or file is
     * uploaded.
     */
    @BeforeClass
    public static void startWebdav() throws Exception {
        WebdavProtocolTest.startWebdav();
    }

    /**
     * Runs once after all tests in the class.
     */
    @AfterClass
    public static void stopWebdav() throws Exception {
        WebdavProtocolTest.stopWebdav();
    }

    @Test
    public void serverFilesOpenAndAreListedByCategory() throws Exception {
        ActivityMain main = launch();
        // Wi-Fi-only is switched off before the server is used; ShareFileTest does the same before
        // its server calls.
        Configurations.setWifiOnly(false, main);
        // The host carries the /dav path and the port is set separately; the PUT URLs below
        // rebuild the same address. The user and password must match the pair in the Authorization
        // header.
        CommonProtocolServer dav = new CommonProtocolServer.Builder(main).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        // made through the server, whose listings are cached
        String name = "open" + System.nanoTime();
        dav.createFolder(new SmartPath(), name, null);
        // One file per category, each whose body is just its own name; the bytes read back for
        // d.pdf later must therefore be "d.pdf".
        for (String file : new String[]{"a.png", "x.mp3", "v.mp4", "d.pdf", "o.zip"}) {
            URL url = new URL("http://127.0.0.1:18081/dav/" + name + "/" + file);
            HttpURLConnection put = (HttpURLConnection) url.openConnection();
            put.setRequestMethod("PUT");
            // Basic authentication: the Base64 of "user:password", the same pair given to the
            // builder.
            put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    "ufile:ufile-pass".getBytes()));
            // setDoOutput must come before getOutputStream, which otherwise throws.
            put.setDoOutput(true);
            put.getOutputStream().write(file.getBytes());
            // Reading the response code sends the request; 201 means the file was newly created,
            // which holds because the folder is new.
            assertEquals(201, put.getResponseCode());
        }
        ServerContainer.getInstance().getServerList().add(dav);
        ((RadioButton) main.findViewById(R.id.rb_server)).setChecked(true);
        // Only setting the current server is not enough; Notify is what tells the observers, and
        // the SERVER fragment is looked up after it.
        MySubjects.getInstance().getServerSubject().setCurrentServer(dav);
        MySubjects.getInstance().getServerSubject().Notify();
        View tab = main.getSupportFragmentManager().findFragmentByTag("SERVER").getView();
        ListView files = tab.findViewById(R.id.lv_files);
        tap(files, name);
        // The listing arrives asynchronously, so waitFor polls until all five names are shown, in
        // alphabetical order.
        waitFor(() -> names(files).equals("[a.png, d.pdf, o.zip, v.mp4, x.mp3]"));
        // Expected texts for the five rows, in the order they are read; each category holds
        // exactly one file.
        String[] shown = {"Photos [a.png]", "Videos [v.mp4]", "Music [x.mp3]", "Documents [d.pdf]", "Others [o.zip]"};
        // Each round reads the current row's text and then clicks iv_action before the next row is
        // read.
        for (int row = 0; row < 5; row++) {
            assertEquals(shown[row], category(main, tab, row));
            click(main, R.id.iv_action);
        }

        // a remote image is saved from the server; the copy the viewer loaded is shared
        tap(files, "a.png");
        // next returns the activity started from main, here the photo slide.
        Activity slide = next(main, ActivityPhotoSlide.class);
        saves(slide, "a.png");
        // Polls until ImageLoader reports a non-zero cache size, so the share is not clicked
        // before the image has loaded.
        waitFor(() -> ImageLoader.getInstance().getCachedImageSize() > 0);
        click(slide, R.id.layout_share);
        // The started activity is a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(slide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the last path segment is compared, so the check holds wherever the copy was
        // written, as long as it keeps the file name.
        assertEquals("a.png", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // a remote video streams from the server's address
        tap(files, "v.mp4");
        VideoView video = next(main, VideoPreview.class).findViewById(R.id.video_view);
        // (the URI goes to VideoView with its headers, a call Robolectric's shadow does not record)
        waitFor(() -> ReflectionHelpers.getField(video, "mUri") != null);
        // The expected URI is the plain HTTP address on port 18081, built from folder and file
        // name, not a local copy.
        assertEquals("http://127.0.0.1:18081/dav/" + name + "/v.mp4", ReflectionHelpers.getField(video, "mUri").toString());

        // a remote document: chooser while it downloads, "always"; then it opens, and next time straight away
        tap(files, "d.pdf");
        // The chooser is the latest dialog, shown as soon as the document is tapped.
        Dialog chooser = ShadowDialog.getLatestDialog();
        pick(chooser.getWindow().getDecorView());
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        Intent[] opened = {null};
        waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            // Each poll takes one started activity off the queue; intents not aimed at VIEWER are
            // dropped, and a match found earlier is kept.
            opened[0] = started != null && VIEWER.equals(started.getComponent()) ? started : opened[0];
            return opened[0] != null;
        });
        // The viewer's data URI points at the downloaded file, whose bytes must equal the uploaded
        // body.
        assertArrayEquals("d.pdf".getBytes(), Files.readAllBytes(new File(opened[0].getData().getPath()).toPath()));
        tap(files, "d.pdf");
        // There is no waitFor here, so the viewer must already be started by the time the tap
        // returns.
        assertEquals(VIEWER, shadowOf(main).getNextStartedActivity().getComponent());
    }

    /** A server video whose address comes after its screen was left stays paused; with no server current, "next" still plays on. */
    @Test
    public void aServerVideoLeftBeforeItsAddressComesStaysPaused() throws Exception {
        // Only setCurrentServer is called, with no Notify, because no tab is involved:
        // VideoPreview is built directly.
        MySubjects.getInstance().getServerSubject().setCurrentServer(WebdavProtocolTest.server("ufile-pass"));
        // The latch is handed to lateServerFile and counted down only after the screen is paused,
        // so the address comes late.
        CountDownLatch left = new CountDownLatch(1);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(AudioPreviewTest.lateServerFile("v.mp4", left));
        // The "name" extra selects which of the selected files the preview opens.
        ActivityController<VideoPreview> player = Robolectric.buildActivity(VideoPreview.class, new Intent().putExtra("name", "v.mp4")).setup();
        VideoView video = player.get().findViewById(R.id.video_view);
        // Pausing before countDown is the order under test.
        player.pause();
        left.countDown();
        // Once mUri is set, the late address has been delivered, and the state check below sees
        // what that delivery did.
        waitFor(() -> ReflectionHelpers.getField(video, "mUri") != null);
        // PAUSE means the late address did not start playback on the screen that was left.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        MySubjects.getInstance().getServerSubject().setCurrentServer(null);
        for (String name : new String[]{"v.mp4", "w.mp4"}) {
            // Plain paths with no server current, for the second case.
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(new ImageItemFile(new SmartPath("/" + name, "/" + name, true)));
        }
        VideoPreview noServer = Robolectric.buildActivity(VideoPreview.class, new Intent().putExtra("name", "v.mp4")).setup().get();
        // Next from v.mp4 must move to w.mp4 and update the title even though no server is set.
        click(noServer, R.id.video_iv_next);
        assertEquals("w.mp4", ((TextView) noServer.findViewById(R.id.video_tv_title)).getText().toString());
    }
}
