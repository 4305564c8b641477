/*
 * Wraps a device object of type T and hands it out through getDevice.
 */
package cn.fentelin.upnp.entity;

/**
 * 设备
 */
public interface IDevice<T> {
    T getDevice();
}
