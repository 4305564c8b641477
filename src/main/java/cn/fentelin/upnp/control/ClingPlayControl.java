/*
 * Each command builds an AVTransport ActionInvocation and runs it through the control point of the
 * UpnpService kept in ClingManager, then reports to a ControlCallback. Every public method funnels
 * into execute, which resolves the selected device and its service, always sets InstanceID 0, and
 * then appends the caller's inputs as name/value pairs. playNew chains two actions: it sets the
 * URI along with DIDL-Lite metadata built by metadata and escape, and only after that succeeds
 * does it send Play.
 */
package cn.fentelin.upnp.control;

import cn.fentelin.upnp.control.callback.ControlCallback;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IResponse;
import cn.fentelin.upnp.service.manager.ClingManager;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

/**
 * Sends AVTransport commands to the renderer selected in ClingManager. Without a selected
 * renderer, or one without AVTransport, the callback fails at once.
 */
public class ClingPlayControl {
    /**
     * 0 idle, 1 playing, 2 paused, 3 stopped, as the screens set it from the state broadcasts.
     */
    private int mCurrentState = 0;

    /**
     * kind: 1 video, 2 audio, 3 image. Sets the URI with DIDL-Lite metadata, then plays it.
     */
    public void playNew(String url, String title, int kind, final ControlCallback callback) {
        // Play is sent only after the renderer accepts the new URI; a SetAVTransportURI failure
        // goes straight to the caller, and Play is never sent.
        execute("SetAVTransportURI", new ControlCallback() {
            @Override
            public void success(IResponse response) {
                play(callback);
            }

            @Override
            public void fail(IResponse response) {
                callback.fail(response);
            }
        }, "CurrentURI", url, "CurrentURIMetaData", metadata(url, title, kind));
    }

    public void play(ControlCallback callback) {
        // Speed is a required argument of the AVTransport Play action, and "1" means normal rate.
        execute("Play", callback, "Speed", "1");
    }

    public void pause(ControlCallback callback) {
        execute("Pause", callback);
    }

    public void stop(ControlCallback callback) {
        execute("Stop", callback);
    }

    /**
     * Seeks to ms milliseconds from the start of the track.
     */
    public void seek(int ms, ControlCallback callback) {
        // Milliseconds are truncated to whole seconds and formatted as hh:mm:ss, e.g. 3725500 ms
        // gives s = 3725, so 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, giving
        // "01:02:05".
        int s = ms / 1000;
        execute("Seek", callback, "Unit", "REL_TIME", "Target",
                String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    /**
     * The response is the ActionInvocation; its output CurrentTransportState is the state.
     */
    public void getTransportInfo(ControlCallback callback) {
        execute("GetTransportInfo", callback);
    }

    /**
     * The response is the ActionInvocation; its outputs TrackDuration and RelTime are hh:mm:ss.
     */
    public void getPositionInfo(ControlCallback callback) {
        execute("GetPositionInfo", callback);
    }

    public void setCurrentState(int currentState) {
        mCurrentState = currentState;
    }

    /**
     * inputs must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
     * when the last name has no value after it.
     */
    private void execute(String action, final ControlCallback callback, String... inputs) {
        ClingDevice device = ClingManager.getInstance().getSelectedDevice();
        UpnpService upnpService = ClingManager.getInstance().getUpnpService();
        Service service = device == null || upnpService == null ? null
                : device.getDevice().getJupnpDevice().findService(new UDAServiceType("AVTransport"));
        if (service == null || service.getAction(action) == null) {
            // On this path fail runs synchronously on the calling thread, and the response's
            // getResponse returns null, so callers cannot count on getting an invocation.
            callback.fail(() -> null);
            return;
        }
        ActionInvocation invocation = new ActionInvocation(service.getAction(action));
        // InstanceID 0 is the default AVTransport instance, and it is set before the caller's
        // inputs.
        invocation.setInput("InstanceID", "0");
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput(inputs[i], inputs[i + 1]);
        }
        // The control point runs the action asynchronously, so execute returns at once and the
        // callback fires later on a jupnp worker thread.
        upnpService.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                // The response wraps the invocation itself, so callers read its outputs with
                // getOutput.
                callback.success(() -> invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.fail(() -> invocation);
            }
        });
    }

    private static String metadata(String url, String title, int kind) {
        // kind 3 maps to a photo, kind 2 to a music track, and every other value, 1 included, to a
        // video item.
        String upnpClass = kind == 3 ? "object.item.imageItem.photo"
                : kind == 2 ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
        // protocolInfo uses wildcards and leaves the MIME type open. title and url are escaped
        // because they are embedded as XML text.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + escape(url) + "</res></item></DIDL-Lite>";
    }

    private static String escape(String s) {
        // "&" is replaced first, so the entities added afterwards are not escaped again, e.g.
        // "a<b&c" gives "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
