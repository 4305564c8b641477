/*
 * BrowseRegistryListener calls these after a renderer joins or leaves ClingManager's device list.
 */
package cn.fentelin.upnp.listener;

import cn.fentelin.upnp.entity.IDevice;

/**
 * 设备列表变化
 */
public interface DeviceListChangedListener {
    void onDeviceAdded(IDevice device);

    void onDeviceRemoved(IDevice device);
}
