package cn.fentelin.upnp.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivityPhotoSlide;
import cn.fentelin.ufile.activity.DesktopContorl;
import cn.fentelin.ufile.fragment.FragmentServer;
import cn.fentelin.ufile.popup.PopSelectPushDevice;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.view.CtrlPanelLayout;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocolTest;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.manager.ClingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.dlna.StandInRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting from ActivityMain on the WebDAV server of scripts/webdav.sh, a photo and a track are cast to
 * stand-in renderers on 127.0.0.1, controlled from the control screen and the floating panel, and
 * switched to a second renderer; then the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClingUpnpServiceTest {
    /**
     * Index 0 is Living room and 1 is Bedroom; select relies on this order, and
     * aRendererThatIsGoneGivesThePlayError removes index 1.
     */
    private final List<StandInRenderer> renderers = new ArrayList<>();
    private ServiceController<ClingUpnpService> controller;
    private ClingUpnpService.LocalBinder binder;

    @Before
    public void start() throws Exception {
        WebdavProtocolTest.startWebdav();
        // These properties are set before the service is created below, so its discovery sees only
        // devices on the loopback address.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        renderers.add(new StandInRenderer("Living room"));
        renderers.add(new StandInRenderer("Bedroom"));
        controller = Robolectric.buildService(ClingUpnpService.class).create();
        // onBind is called directly to get the LocalBinder, which the tests use to read devices,
        // the selected device and state.
        binder = (ClingUpnpService.LocalBinder) controller.get().onBind(new Intent());
        // Discovery runs in the background, so setup waits until exactly the two renderers are
        // listed.
        waitFor(() -> binder.getDevices().size() == 2);
    }

    @After
    public void stop() throws Exception {
        WebdavProtocolTest.stopWebdav();
        controller.destroy();
        for (StandInRenderer renderer : renderers) {
            renderer.shutdown();
        }
        // Cleared so these network settings do not carry into later tests.
        System.clearProperty("org.jupnp.network.useInterfaces");
        System.clearProperty("org.jupnp.network.useAddresses");
    }

    /**
     * Polls up to 100 times; each pass sleeps 100 ms for background threads, then runs 500 ms of
     * main-looper time so posted UI work happens. The condition is checked once more and must
     * hold, so after about 10 seconds of wall time the test fails.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Selects by friendly name in ClingManager and checks the binder reports that device; the
     * returned renderer is picked from the fixed list order by name, not from the match.
     */
    private StandInRenderer select(String name) {
        for (ClingDevice device : binder.getDevices()) {
            if (device.getDevice().getDetails().getFriendlyName().equals(name)) {
                ClingManager.getInstance().setSelectedDevice(device);
            }
        }
        assertEquals(name, binder.getSelectedDevice().getDetails().getFriendlyName());
        return renderers.get(name.equals("Living room") ? 0 : 1);
    }

    /**
     * True if any broadcast the application has sent so far has this action; the recorded
     * broadcasts are only read, so repeated calls see the same list.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row showing this text, once the list shows it. */
    private void tap(ViewGroup list, String text) throws InterruptedException {
        // For a ListView, rows are inflated from the adapter one position at a time until one
        // contains the text; other groups are measured and laid out at 1000 by 1000 first, so
        // their children, such as RecyclerView rows, exist to search.
        ArrayList<View> found = new ArrayList<>();
        int[] at = {-1};
        waitFor(() -> {
            if (list instanceof ListView) {
                for (int p = 0; p < ((ListView) list).getCount() && found.isEmpty(); p++) {
                    ((ListView) list).getAdapter().getView(p, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                    // at[0] ends on the matching position, because the loop condition stops as
                    // soon as found is non-empty.
                    at[0] = p;
                }
            } else {
                list.measure(0, 0);
                list.layout(0, 0, 1000, 1000);
                list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            return !found.isEmpty();
        });
        // Rows inflated from the adapter are not attached to the ListView, so the click goes
        // through performItemClick with the found position.
        if (list instanceof ListView) {
            ((ListView) list).performItemClick(list, at[0], at[0]);
            return;
        }
        View row = found.get(0);
        // Climbs from the matched text view to the nearest ancestor with a click listener, such as
        // the row holding it.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The next screen of this class started (other intents, e.g. permission requests, are passed over). */
    private Intent started(Class<?> screen) throws InterruptedException {
        // Each poll takes one intent from the started-activity queue; a matching one is stored and
        // kept, and others are dropped.
        Intent[] next = {null};
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            next[0] = intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(screen.getName()) ? intent : next[0];
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * Drawables loaded from the same resource share a constant state, so comparing states tells
     * which icon the button shows.
     */
    private static boolean shows(Activity activity, int id, int drawable) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getConstantState()
                == activity.getDrawable(drawable).getConstantState();
    }

    /**
     * Setting progress alone does not notify the app; calling the listener's onStopTrackingTouch
     * does, and the wait then checks the time that reaches Living room's transport.
     */
    private void seek(SeekBar bar, int progress, String relTime) throws InterruptedException {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> relTime.equals(renderers.get(0).transport.getRelTime()));
    }

    @Test
    public void castFromTheScreensThenControlAndSwitchRenderer() throws Exception {
        // The files are written where the WebDAV server serves them, so the app's listing of the
        // dav server shows folder upnp14.
        File dir = new File("/tmp/ufile-webdav/upnp14");
        dir.mkdirs();
        Files.write(new File(dir, "p.png").toPath(), "png".getBytes());
        Files.write(new File(dir, "a.mp3").toPath(), "mp3".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        // bindService from the screens then returns the binder this test created, so the screens
        // and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClingUpnpService.class),
                new ComponentName(app, ClingUpnpService.class), binder);
        // Every media source reports 180000 ms, which the control screen shows as 00:03:00; 50 on
        // the seek bar is then 00:01:30 and 25 is 00:00:45.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Overlay permission is granted so the floating panel can be attached later.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ActivityMain> start = Robolectric.buildActivity(ActivityMain.class).setup();
        CommonProtocolServer dav = new CommonProtocolServer.Builder(app).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        ServerContainer.getInstance().getServerList().add(dav);
        ((RadioButton) start.get().findViewById(R.id.rb_server)).setChecked(true);
        // With the server tab checked, notifying the server subject makes FragmentServer show the
        // dav listing.
        MySubjects.getInstance().getServerSubject().setCurrentServer(dav);
        MySubjects.getInstance().getServerSubject().Notify();
        ListView files = null;
        // The file list is taken from the last FragmentServer among the activity's fragments.
        for (Fragment f : start.get().getSupportFragmentManager().getFragments()) {
            files = f instanceof FragmentServer ? f.getView().findViewById(R.id.lv_files) : files;
        }
        tap(files, "upnp14");

        // the photo: the renderer picked in the popup gets a URI a GET fetches, and plays it
        tap(files, "p.png");
        // Android 14 refuses a receiver registered without an export flag from an app targeting SDK 34
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        ActivityPhotoSlide slide = Robolectric.buildActivity(ActivityPhotoSlide.class, started(ActivityPhotoSlide.class)).setup().get();
        // Cleared right after setup, so the export-flag check covers only the creation of the
        // slide screen.
        System.clearProperty("robolectric.validateReceiverExportFlags");
        slide.findViewById(R.id.img_push_tv).performClick();
        // The device list lives in the latest popup window; tapping Living room casts to renderers
        // index 0.
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_device), "Living room");
        StandInRenderer tv = renderers.get(0);
        // The renderer's state and metadata are read only once the toast confirms the cast.
        waitFor(() -> slide.getString(R.string.on_the_screen).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PLAYING", tv.transport.getState());
        assertTrue(tv.transport.getMetaData().contains("object.item.imageItem.photo"));
        URLConnection get = new URL(tv.transport.getUri()).openConnection();
        // Basic credentials for ufile:ufile-pass are sent, and the URI handed to the renderer must
        // serve the file's bytes.
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ufile:ufile-pass".getBytes()));
        assertEquals("png", new String(get.getInputStream().readAllBytes()));
        slide.findViewById(R.id.img_push_exit).performClick();
        waitFor(() -> "STOPPED".equals(tv.transport.getState()));

        // the track: cast from the player, which hands on to the control screen once it plays
        tap(files, "a.mp3");
        ActivityController<AudioPreview> player = Robolectric.buildActivity(AudioPreview.class, started(AudioPreview.class)).setup();
        AudioPreview audio = player.get();
        waitFor(() -> "a.mp3".equals(((TextView) audio.findViewById(R.id.audio_tv_name)).getText().toString()));
        audio.findViewById(R.id.audio_push_tv).performClick();
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_device), "Living room");
        // The player opens the control screen once the track plays; the screen is built from that
        // started intent.
        DesktopContorl control = Robolectric.buildActivity(DesktopContorl.class, started(DesktopContorl.class)).setup().get();
        assertTrue(tv.transport.getUri().endsWith("/upnp14/a.mp3"));
        assertTrue(tv.transport.getMetaData().contains("object.item.audioItem.musicTrack"));
        waitFor(() -> "00:03:00".equals(((TextView) control.findViewById(R.id.desktop_duration)).getText().toString()));
        seek(control.findViewById(R.id.desktop_seek), 50, "00:01:30");
        // Play toggles: a playing renderer pauses, and the button switches back to the play icon.
        control.findViewById(R.id.desktop_play).performClick();
        waitFor(() -> shows(control, R.id.desktop_play, android.R.drawable.ic_media_play));
        assertEquals("PAUSED_PLAYBACK", tv.transport.getState());

        // the floating panel ActivityMain shows on its return: play, seek, stop
        start.pause().resume();
        CtrlPanelLayout panel = CtrlPanelLayout.getInstance(app);
        waitFor(panel::isAttachedToWindow);
        panel.findViewById(R.id.ctrl_panel_play).performClick();
        // Play on the panel resumes playback, and the control screen follows by showing the pause
        // icon.
        waitFor(() -> shows(control, R.id.desktop_play, android.R.drawable.ic_media_pause));
        SeekBar bar = panel.findViewById(R.id.ctrl_panel_seek);
        // The panel's bar first shows 50 from the earlier seek on the control screen, before it is
        // moved to 25.
        waitFor(() -> bar.getProgress() == 50);
        seek(bar, 25, "00:00:45");
        panel.findViewById(R.id.ctrl_panel_stop).performClick();
        // Stop from the panel must both stop the renderer and detach the panel.
        waitFor(() -> "STOPPED".equals(tv.transport.getState()) && !panel.isAttachedToWindow());

        // a second renderer from the control screen's list
        control.findViewById(R.id.desktop_device).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycle);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tap(list, "Bedroom");
        StandInRenderer bedroom = renderers.get(1);
        // The switch is complete when Bedroom plays and the binder state is 1; the next line
        // checks that the same URI was handed over.
        waitFor(() -> "PLAYING".equals(bedroom.transport.getState()) && binder.getState() == 1);
        assertEquals(tv.transport.getUri(), bedroom.transport.getUri());
        assertEquals("Bedroom", ((TextView) control.findViewById(R.id.desktop_device)).getText().toString());

        // back on the player, which follows the cast: a tap on the track cast pauses it, next casts a track
        player.pause().resume();
        // The menu opens a dialog listing tracks; tapping the track being cast pauses it on
        // Bedroom.
        audio.findViewById(R.id.audio_iv_menu).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.recycle), "a.mp3");
        waitFor(() -> "PAUSED_PLAYBACK".equals(bedroom.transport.getState()));
        // Next casts a track to Bedroom, again with music-track metadata.
        audio.findViewById(R.id.audio_iv_next).performClick();
        waitFor(() -> "PLAYING".equals(bedroom.transport.getState()));
        assertTrue(bedroom.transport.getMetaData().contains("object.item.audioItem.musicTrack"));
        control.findViewById(R.id.desktop_stop).performClick();
        waitFor(() -> "STOPPED".equals(bedroom.transport.getState()));
        // Stopping from the control screen also finishes that screen.
        assertTrue(control.isFinishing());
    }

    @Test
    public void thePopupShownBeforeTheServiceIsBoundListsTheRenderers() throws Exception {
        // The popup is created on a plain activity and shown with no anchor view, before any
        // screen has bound the service, and must still list both renderers.
        PopSelectPushDevice pop = new PopSelectPushDevice(Robolectric.setupActivity(Activity.class), PopSelectPushDevice.ANCHOR_RIGHT_2);
        pop.show(null);
        waitFor(() -> pop.getCount() == 2);
    }

    @Test
    public void aRendererThatIsGoneGivesThePlayError() throws Exception {
        // Bedroom is selected, then its renderer is shut down and dropped from the list, so
        // playNew targets a device that no longer answers and the play-error broadcast must
        // follow.
        select("Bedroom");
        renderers.remove(1).shutdown();
        binder.playNew("http://127.0.0.1:8080/v.mp4", "v.mp4", 1);
        waitFor(() -> broadcast("com.zxt.droiddlna.action.video.play.error"));
    }
}
