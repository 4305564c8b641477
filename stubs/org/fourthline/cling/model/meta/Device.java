package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.DeviceDetails;

/**
 * Stand-in for Cling's Device (Cling is not on Maven Central): wraps a device found by jUPnP,
 * which does the UPnP work, and hands the calls the app makes on to it.
 */
public class Device<DI, D, S> {
    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    public Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    public org.jupnp.model.meta.Device<?, ?, ?> getJupnpDevice() {
        return device;
    }

    public DeviceDetails getDetails() {
        return device.getDetails();
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && device.equals(((Device<?, ?, ?>) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
