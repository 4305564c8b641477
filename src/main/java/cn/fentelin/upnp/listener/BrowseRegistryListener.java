/*
 * Registry events are turned into changes to the shared list returned by
 * ClingManager.getDmrDevices. An addition wraps the jupnp RemoteDevice in a ClingDevice and
 * appends it. A removal drops every entry whose wrapped jupnp device equals the removed one. The
 * optional DeviceListChangedListener hears each change only after the list has been updated.
 */
package cn.fentelin.upnp.listener;

import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.manager.ClingManager;

import org.fourthline.cling.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Keeps ClingManager's list of renderers (devices with an AVTransport service) in step with the
 * UPnP registry. Called on UPnP worker threads.
 */
public class BrowseRegistryListener extends DefaultRegistryListener {
    private DeviceListChangedListener mOnDeviceListChangedListener;

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Devices without AVTransport never enter the list, so a later removal of such a device
        // finds nothing to drop.
        if (device.findService(new UDAServiceType("AVTransport")) == null) {
            return;
        }
        ClingDevice clingDevice = new ClingDevice(new Device(device));
        ClingManager.getInstance().getDmrDevices().add(clingDevice);
        if (mOnDeviceListChangedListener != null) {
            mOnDeviceListChangedListener.onDeviceAdded(clingDevice);
        }
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        for (ClingDevice clingDevice : ClingManager.getInstance().getDmrDevices()) {
            // Entries are matched by the wrapped jupnp device, because every addition creates a
            // new ClingDevice wrapper.
            if (clingDevice.getDevice().getJupnpDevice().equals(device)) {
                ClingManager.getInstance().getDmrDevices().remove(clingDevice);
                if (mOnDeviceListChangedListener != null) {
                    mOnDeviceListChangedListener.onDeviceRemoved(clingDevice);
                }
            }
        }
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one, and null stops the
     * notifications.
     */
    public void setOnDeviceListChangedListener(DeviceListChangedListener listener) {
        mOnDeviceListChangedListener = listener;
    }
}
