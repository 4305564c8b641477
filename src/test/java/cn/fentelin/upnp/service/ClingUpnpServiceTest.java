package cn.fentelin.upnp.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.DesktopContorl;
import cn.fentelin.ufile.popup.PopSelectPushDevice;
import cn.fentelin.ufile.view.CtrlPanelLayout;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.manager.ClingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.dlna.StandInRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the service finds stand-in renderers on 127.0.0.1, casts to one, controls it and switches. */
@RunWith(RobolectricTestRunner.class)
public class ClingUpnpServiceTest {
    private final List<StandInRenderer> renderers = new ArrayList<>();
    private ServiceController<ClingUpnpService> controller;
    private ClingUpnpService.LocalBinder binder;

    @Before
    public void start() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        renderers.add(new StandInRenderer("Living room"));
        renderers.add(new StandInRenderer("Bedroom"));
        controller = Robolectric.buildService(ClingUpnpService.class).create();
        binder = (ClingUpnpService.LocalBinder) controller.get().onBind(new Intent());
        waitFor(() -> binder.getDevices().size() == 2);
    }

    @After
    public void stop() {
        controller.destroy();
        for (StandInRenderer renderer : renderers) {
            renderer.shutdown();
        }
        System.clearProperty("org.jupnp.network.useInterfaces");
        System.clearProperty("org.jupnp.network.useAddresses");
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    private StandInRenderer select(String name) {
        for (ClingDevice device : binder.getDevices()) {
            if (device.getDevice().getDetails().getFriendlyName().equals(name)) {
                ClingManager.getInstance().setSelectedDevice(device);
            }
        }
        assertEquals(name, binder.getSelectedDevice().getDetails().getFriendlyName());
        return renderers.get(name.equals("Living room") ? 0 : 1);
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void castPauseSeekStopThenSwitchRenderer() throws Exception {
        StandInRenderer tv = select("Living room");
        binder.playNew("http://127.0.0.1:8080/music/a%20b.mp3", "a b.mp3", 2);
        waitFor(() -> binder.getState() == 1);
        assertEquals("http://127.0.0.1:8080/music/a%20b.mp3", tv.transport.getUri());
        assertTrue(tv.transport.getMetaData().contains("<dc:title>a b.mp3</dc:title>"));
        assertTrue(broadcast("cn.fentelin.ufile.action.playing") && broadcast("com.zxt.droiddlna.action.play"));
        waitFor(() -> broadcast("com.zxt.droiddlna.action.play.update"));

        binder.seek(65000);
        waitFor(() -> tv.transport.getRelTime().equals("00:01:05"));
        binder.play();
        waitFor(() -> binder.getState() == 2);
        assertEquals("PAUSED_PLAYBACK", tv.transport.getState());
        assertTrue(broadcast("cn.fentelin.ufile.action.paused_playback") && broadcast("com.zxt.droiddlna.action.pause"));
        binder.stop();
        waitFor(() -> binder.getState() == 3);
        assertTrue(broadcast("cn.fentelin.ufile.action.stopped") && broadcast("com.zxt.droiddlna.action.stop"));

        StandInRenderer bedroom = select("Bedroom");
        binder.playNew(binder.getUrl(), "a b.mp3", 2);
        waitFor(() -> "PLAYING".equals(bedroom.transport.getState()));
        assertEquals("http://127.0.0.1:8080/music/a%20b.mp3", bedroom.transport.getUri());
        assertEquals("STOPPED", tv.transport.getState());
    }

    @Test
    public void theRemoteControlAndThePanelPauseSwitchRendererAndStop() throws Exception {
        StandInRenderer tv = select("Living room");
        binder.playNew("http://127.0.0.1:8080/a.mp3", "a.mp3", 2);
        waitFor(() -> binder.getState() == 1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClingUpnpService.class),
                new ComponentName(app, ClingUpnpService.class), binder);
        DesktopContorl control = Robolectric.buildActivity(DesktopContorl.class,
                new Intent().putExtra("fileName", "a.mp3").putExtra("server", "")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Living room", ((TextView) control.findViewById(R.id.desktop_device)).getText().toString());
        control.findViewById(R.id.desktop_play).performClick();
        waitFor(() -> "PAUSED_PLAYBACK".equals(tv.transport.getState()));

        StandInRenderer bedroom = select("Bedroom");
        control.playNewDevice(binder.getSelectedDevice());
        waitFor(() -> "PLAYING".equals(bedroom.transport.getState()) && binder.getState() == 1);
        assertEquals("Bedroom", ((TextView) control.findViewById(R.id.desktop_device)).getText().toString());
        CtrlPanelLayout panel = CtrlPanelLayout.getInstance(control);
        assertTrue(panel.shouldShow());
        panel.showDesk();
        panel.findViewById(R.id.ctrl_panel_play).performClick();
        waitFor(() -> "PAUSED_PLAYBACK".equals(bedroom.transport.getState()));

        control.findViewById(R.id.desktop_stop).performClick();
        waitFor(() -> "STOPPED".equals(bedroom.transport.getState()));
        assertTrue(control.isFinishing());
        assertFalse(panel.shouldShow());
    }

    @Test
    public void thePopupShownBeforeTheServiceIsBoundListsTheRenderers() throws Exception {
        PopSelectPushDevice pop = new PopSelectPushDevice(Robolectric.setupActivity(Activity.class), PopSelectPushDevice.ANCHOR_RIGHT_2);
        pop.show(null);
        waitFor(() -> pop.getCount() == 2);
    }

    @Test
    public void aRendererThatIsGoneGivesThePlayError() throws Exception {
        select("Bedroom");
        renderers.remove(1).shutdown();
        binder.playNew("http://127.0.0.1:8080/v.mp4", "v.mp4", 1);
        waitFor(() -> broadcast("com.zxt.droiddlna.action.video.play.error"));
    }
}
