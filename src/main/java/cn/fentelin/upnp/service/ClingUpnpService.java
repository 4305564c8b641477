/*
 * The jupnp UpnpService lives exactly as long as this service. onCreate starts it, hands it to
 * ClingManager for ClingPlayControl to use, attaches BrowseRegistryListener, searches, and starts
 * a one-second poll loop on a main-looper Handler. State and position answers arrive on UPnP
 * worker threads and are posted back as messages, so state, transportState and the broadcasts
 * change on the main thread. LocalBinder exposes the device list, selection and playback commands;
 * playNew records url, which enables the polling, and kind, which picks the error broadcast.
 * onDestroy ends the loop, detaches the stack from ClingManager and shuts it down.
 */
package cn.fentelin.upnp.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import cn.fentelin.upnp.control.ClingPlayControl;
import cn.fentelin.upnp.control.callback.ControlCallback;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IResponse;
import cn.fentelin.upnp.listener.BrowseRegistryListener;
import cn.fentelin.upnp.service.manager.ClingManager;

import java.util.List;
import java.util.Locale;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.meta.Device;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;

/**
 * Runs the UPnP stack that finds renderers and casts to the one selected in ClingManager. The
 * casting screens bind it; playNew also starts it, so it goes on after they unbind (for the
 * floating panel) until the renderer reports STOPPED. Once a second it asks the renderer for its
 * transport state and broadcasts each change (cn.fentelin.ufile.action.playing|paused_playback|
 * stopped|transitioning and com.zxt.droiddlna.action.play|pause|stop), and while playing the
 * position (com.zxt.droiddlna.action.play.update with TrackDuration and RelTime, hh:mm:ss).
 */
public class ClingUpnpService extends Service {
    /**
     * MSG_POLL drives the loop; the other three codes carry results or errors posted from callback
     * threads.
     */
    private static final int MSG_POLL = 1;
    private static final int MSG_STATE = 2;
    private static final int MSG_POSITION = 3;
    private static final int MSG_ERROR = 4;

    /**
     * Used for user commands whose outcome is discarded; the next poll picks up any resulting
     * state change.
     */
    private static final ControlCallback IGNORE = new ControlCallback() {
        @Override
        public void success(IResponse response) {
        }

        @Override
        public void fail(IResponse response) {
        }
    };

    private UpnpService upnpService;
    private final BrowseRegistryListener registryListener = new BrowseRegistryListener();
    private final ClingPlayControl playControl = new ClingPlayControl();
    private final LocalBinder binder = new LocalBinder();
    /**
     * An empty url means nothing has been cast yet, and the poll then sends no requests.
     */
    private String url = "";
    /**
     * Decides whether a cast failure is broadcast as an audio error or a video error.
     */
    private int kind;
    /**
     * 0 idle, 1 playing, 2 paused, 3 stopped.
     */
    private int state = 0;
    /**
     * The last CurrentTransportState text received; it lets onTransportState broadcast changes
     * only.
     */
    private String transportState;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POLL:
                    // Until the first playNew, each poll only reschedules itself.
                    if (!"".equals(url)) {
                        playControl.getTransportInfo(stateCallback);
                        // Position is asked for only while state is 1 (playing), so no position
                        // updates are broadcast while paused or stopped.
                        if (state == 1) {
                            playControl.getPositionInfo(positionCallback);
                        }
                    }
                    // Rescheduling happens whatever the requests return, so the loop keeps going
                    // until onDestroy removes the pending message.
                    sendEmptyMessageDelayed(MSG_POLL, 1000);
                    break;
                case MSG_STATE:
                    onTransportState((String) msg.obj);
                    break;
                case MSG_POSITION:
                    // The extras are the TrackDuration and RelTime strings bundled by
                    // positionCallback.
                    send(new Intent("com.zxt.droiddlna.action.play.update").putExtras(msg.getData()));
                    break;
                case MSG_ERROR:
                    // kind 2 gives the audio error; 1, 3 and 0 give the video error.
                    send(new Intent(kind == 2 ? "com.zxt.droiddlna.action.audio.play.error"
                            : "com.zxt.droiddlna.action.video.play.error"));
                    break;
            }
        }
    };

    private final ControlCallback stateCallback = new ControlCallback() {
        @Override
        public void success(IResponse response) {
            // String.valueOf turns the output value into its text and a missing output into
            // "null", so onTransportState never receives null.
            Object s = ((ActionInvocation) response.getResponse()).getOutput("CurrentTransportState");
            mHandler.obtainMessage(MSG_STATE, String.valueOf(s)).sendToTarget();
        }

        // A failed poll is dropped; the next one follows a second later.
        @Override
        public void fail(IResponse response) {
        }
    };

    private final ControlCallback positionCallback = new ControlCallback() {
        @Override
        public void success(IResponse response) {
            ActionInvocation invocation = (ActionInvocation) response.getResponse();
            // Both values must be time text, e.g. "00:03:20" plus "00:01:05" concatenate to
            // "00:03:2000:01:05", which matches the pattern.
            String duration = String.valueOf(invocation.getOutput("TrackDuration"));
            String relTime = String.valueOf(invocation.getOutput("RelTime"));
            // A renderer that does not know them answers e.g. NOT_IMPLEMENTED.
            if (!(duration + relTime).matches("[0-9:.]+")) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_POSITION);
            Bundle bundle = new Bundle();
            bundle.putString("TrackDuration", duration);
            bundle.putString("RelTime", relTime);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        @Override
        public void fail(IResponse response) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnpService.startup();
        ClingManager.getInstance().setUpnpService(upnpService);
        // The listener is attached before search so that devices answering the search reach the
        // list.
        upnpService.getRegistry().addListener(registryListener);
        upnpService.getControlPoint().search();
        // The first poll runs at once, and later polls repeat every second while the service
        // lives.
        mHandler.sendEmptyMessage(MSG_POLL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removes the pending poll and any posted results, so nothing is handled after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        // With no stack in ClingManager, later ClingPlayControl commands fail at once.
        ClingManager.getInstance().setUpnpService(null);
        ClingManager.getInstance().getDmrDevices().clear();
        final UpnpService service = upnpService;
        // Stopping the HTTP server and the sockets blocks, so it is done off the main thread.
        new Thread(service::shutdown).start();
        super.onDestroy();
    }

    private void onTransportState(String s) {
        // The poll reports the same state every second; only a change goes any further.
        if (s.equals(transportState)) {
            return;
        }
        transportState = s;
        switch (s) {
            case "PLAYING":
                state = 1;
                send(new Intent("com.zxt.droiddlna.action.play"));
                break;
            case "PAUSED_PLAYBACK":
                state = 2;
                send(new Intent("com.zxt.droiddlna.action.pause"));
                break;
            case "STOPPED":
                state = 3;
                send(new Intent("com.zxt.droiddlna.action.stop"));
                // This stops the service that playNew started; Android still keeps it until every
                // bound client has unbound.
                stopSelf();
                break;
        }
        // Sent for every new state, TRANSITIONING and unknown states included, e.g.
        // "PAUSED_PLAYBACK" becomes "cn.fentelin.ufile.action.paused_playback". Locale.US keeps
        // the lowercasing independent of the device locale.
        send(new Intent("cn.fentelin.ufile.action." + s.toLowerCase(Locale.US)));
    }

    /**
     * The renderer's play, pause, stop and position broadcasts.
     */
    public static IntentFilter playFilter() {
        // Receivers of the casting screens register with this filter.
        IntentFilter filter = new IntentFilter("com.zxt.droiddlna.action.play");
        filter.addAction("com.zxt.droiddlna.action.pause");
        filter.addAction("com.zxt.droiddlna.action.stop");
        filter.addAction("com.zxt.droiddlna.action.play.update");
        return filter;
    }

    private void send(Intent intent) {
        // setPackage restricts delivery to this app's receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /**
     * Handed to clients in the same process; its methods run on the caller's thread.
     */
    public class LocalBinder extends Binder {

        public List<ClingDevice> getDevices() {
            return ClingManager.getInstance().getDmrDevices();
        }

        /**
         * The URI last cast, "" before the first.
         */
        public String getUrl() {
            return url;
        }

        /**
         * 0 idle, 1 playing, 2 paused, 3 stopped.
         */
        public int getState() {
            return state;
        }

        /**
         * Casts url to the selected renderer; kind 1 video, 2 audio, 3 image.
         */
        public void playNew(String url, String title, int kind) {
            // url is set before the commands go out, so the next poll begins querying the
            // renderer.
            ClingUpnpService.this.url = url;
            ClingUpnpService.this.kind = kind;
            // The next state the renderer reports is broadcast even if it is the same as before.
            transportState = null;
            // Starting the service as well as binding it keeps it alive after the screens unbind;
            // a repeated start reuses the running instance.
            startService(new Intent(ClingUpnpService.this, ClingUpnpService.class));
            playControl.playNew(url, title, kind, new ControlCallback() {
                @Override
                public void success(IResponse response) {
                }

                @Override
                public void fail(IResponse response) {
                    // fail may run on a worker thread or synchronously, so the error broadcast is
                    // routed through the main-thread handler.
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            });
        }

        /**
         * Pauses while playing, plays otherwise.
         */
        public void play() {
            // The decision rests on the last polled state, which can lag the renderer by up to a
            // second.
            if (state == 1) {
                playControl.pause(IGNORE);
            } else {
                playControl.play(IGNORE);
            }
        }

        public void pause() {
            playControl.pause(IGNORE);
        }

        public void seek(int ms) {
            playControl.seek(ms, IGNORE);
        }

        public void stop() {
            playControl.stop(IGNORE);
        }

        public Device getSelectedDevice() {
            ClingDevice device = ClingManager.getInstance().getSelectedDevice();
            return device == null ? null : device.getDevice();
        }

        /**
         * Matching uses Device.equals across the whole list, with the last match winning; an
         * unknown device leaves the selection unchanged.
         */
        public void setSelectedDevice(Device device) {
            for (ClingDevice clingDevice : getDevices()) {
                if (clingDevice.getDevice().equals(device)) {
                    ClingManager.getInstance().setSelectedDevice(clingDevice);
                }
            }
        }
    }
}
