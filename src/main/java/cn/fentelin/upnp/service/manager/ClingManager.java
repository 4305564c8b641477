package cn.fentelin.upnp.service.manager;

import cn.fentelin.upnp.entity.ClingDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.UpnpService;

/**
 * Holds the running UPnP stack, the renderers found so far and the one casting goes to.
 */
public class ClingManager {
    private static ClingManager INSTANCE;
    private UpnpService mUpnpService;
    private ClingDevice mSelectedDevice;
    // Filled on UPnP worker threads and read on the main thread.
    private final List<ClingDevice> mDmrDevices = new CopyOnWriteArrayList<>();

    public static synchronized ClingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClingManager();
        }
        return INSTANCE;
    }

    public UpnpService getUpnpService() {
        return mUpnpService;
    }

    public void setUpnpService(UpnpService upnpService) {
        mUpnpService = upnpService;
    }

    public List<ClingDevice> getDmrDevices() {
        return mDmrDevices;
    }

    public ClingDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public void setSelectedDevice(ClingDevice device) {
        if (mSelectedDevice != null) {
            mSelectedDevice.setSelected(false);
        }
        device.setSelected(true);
        mSelectedDevice = device;
    }
}
