package cn.fentelin.upnp.control.callback;

import cn.fentelin.upnp.entity.IResponse;

/**
 * Result of a control command sent to the renderer; called on a UPnP worker thread.
 */
public interface ControlCallback {
    void success(IResponse response);

    void fail(IResponse response);
}
