/*
 * Shows a top-anchored list of UPnP devices taken from the service binder and lets the user move
 * playback to another device. initView reads the devices from the binder and the current choice
 * from ClingManager, and passes the current device's friendly name to AdapterDeviceList. It also
 * registers a child-click listener on the list. A tap always closes the dialog; if the device was
 * not already selected, it becomes ClingManager's selected device and DesktopContorl.playNewDevice
 * receives it. All settings arrive through a Builder whose values the constructors copy in
 * readValueFromBuilder.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.DesktopContorl;
import cn.fentelin.ufile.adapter.AdapterDeviceList;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class DialogControlDeviceList extends Dialog {
    private SelectOpenFileCallback CallBack;
    private Context context;
    private CharSequence nowFilePath;
    private List<ClingDevice> list = new ArrayList<>();
    private AdapterDeviceList adapterDeviceList;
    private RecyclerView recyclerView;
    private int width;//宽度
    private int height;//高度
    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    /**
     * Must be set, because initView asks it for the device list as soon as the dialog is created.
     */
    private ClingUpnpService.LocalBinder localBinder;
    /**
     * Receives the newly chosen device, so it must be set before a row that is not selected can be
     * tapped.
     */
    private DesktopContorl desktopContorl;

    public DialogControlDeviceList(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }


    public DialogControlDeviceList(Context context, Builder builder) {
        super(context, R.style.common_dialog_style1);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_list);
        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recycle);
        // This raw list from the binder is both the adapter's data and the source for the tap
        // lookup, so a position maps to the same entry in both.
        List devices = localBinder.getDevices();
        // Expects ClingManager to already hold a selected entry whose underlying device is not
        // null. The cast gives access to the Cling device details.
        Device<?, ?, ?> device = (Device<?, ?, ?>) ClingManager.getInstance().getSelectedDevice().getDevice();

        // Stays empty when the device has no details, and the adapter then gets an empty name in
        // place of a friendly name.
        String name = "";
        if (device.getDetails() != null) {
            name = device.getDetails().getFriendlyName();
        }
        adapterDeviceList = new AdapterDeviceList(devices, name);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterDeviceList);
        // The quick-adapter listener is attached as an item touch listener on the RecyclerView and
        // reports clicks on a row's child views together with the row position.
        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ClingDevice device = (ClingDevice) devices.get(position);
                // The dialog is dismissed first in both branches. For an already selected device
                // nothing else happens; otherwise the entry is stored in ClingManager before
                // playNewDevice gets the Cling device it wraps.
                if (device.isSelected()) {
                    dismiss();
                } else {
                    dismiss();
                    ClingManager.getInstance().setSelectedDevice(device);
                    desktopContorl.playNewDevice(device.getDevice());
                }

            }
        });
    }

    private void readValueFromBuilder(Builder builder) {
        this.CallBack = builder.callback;
        this.nowFilePath = builder.nowFilePath;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.localBinder = builder.localBinder;
        this.desktopContorl = builder.desktopContorl;
    }


    /**
     * Applied after super.show, which creates the window on first show. Width and height both come
     * from the Builder, each WRAP_CONTENT unless set, and the dialog sits at the top of the
     * screen.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        lp.width = width;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.TOP);
    }


    public static class Builder {
        private Context context;
        private String nowFilePath;
        private SelectOpenFileCallback callback;//回调
        /**
         * -1 stands for no theme, so show then uses the constructor with the default style.
         */
        private int themeResId = -1;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        private ClingUpnpService.LocalBinder localBinder;
        private DesktopContorl desktopContorl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public DesktopContorl getDesktopContorl() {
            return desktopContorl;
        }

        public Builder setDesktopContorl(DesktopContorl desktopContorl) {
            this.desktopContorl = desktopContorl;
            return this;
        }

        public ClingUpnpService.LocalBinder getLocalBinder() {
            return localBinder;
        }

        public Builder setLocalBinder(ClingUpnpService.LocalBinder localBinder) {
            this.localBinder = localBinder;
            return this;
        }

        public String getNowFilePath() {
            return nowFilePath;
        }

        public Builder setNowFilePath(String nowFilePath) {
            this.nowFilePath = nowFilePath;
            return this;
        }

        public SelectOpenFileCallback getCallback() {
            return callback;
        }

        public Builder setCallback(SelectOpenFileCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }


        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }


        /**
         * Creates and shows a new dialog on each call, and uses the themed constructor only for a
         * positive theme id.
         */
        public void show() {
            if (themeResId > 0) {
                new DialogControlDeviceList(context, themeResId, this).show();
            } else {
                new DialogControlDeviceList(context, this).show();
            }
        }
    }

    /**
     * 修改回调
     */
    public void setContactBackupCallBack(SelectOpenFileCallback CallBack) {
        this.CallBack = CallBack;
    }

    public interface SelectOpenFileCallback {

        void start(String yyyyMMddHHmmss, String zzzzz);

        void finash();
    }

    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }


}
