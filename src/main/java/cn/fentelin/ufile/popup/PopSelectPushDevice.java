/*
 * Popup for choosing a playback device. The constructor picks a layout, size, background and
 * animation from the anchor code. `show(LocalBinder)` starts a poll that runs every second on
 * `mHandler`. Each poll toggles the empty-list text, then adds any device from the binder or
 * `ClingManager` that the adapter does not yet hold. `dismiss` cancels the poll. Tapping a row
 * passes that device to the listener without closing the popup.
 */
package cn.fentelin.ufile.popup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.Adapter_DMR;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * 选择设备弹窗
 */
public class PopSelectPushDevice extends PopupWindow {
    private Activity activity;
    private View contentView;

    private Adapter_DMR adapter;

    private TextView tv_device;
    private ListView lv_device;

    /**
     * Anchor codes. They choose the layout and size in the constructor and the gravity and offset
     * in `show`.
     */
    public static final int ANCHOR_RIGHT = 1111;

    public static final int ANCHOR_TOP = 2222;
    public static final int ANCHOR_BOTTOM = 3333;
    public static final int ANCHOR_LEFT = 4444;
    public static final int TEXT_RIGHT_TOP = 5555;
    public static final int ANCHOR_RIGHT_1 = 1120; //横向窗口
    public static final int ANCHOR_RIGHT_2 = 1130; //横向窗口

    /**
     * Message code for the repeating device poll.
     */
    private static final int MSG_SEACH = 110;
    private int ancher;

    private OnDeviceSelectListener listener;

    /**
     * This stays null until `show(LocalBinder)` stores a binder. While it is null, `handleMessage`
     * reads `ClingManager` instead.
     */
    private ClingUpnpService.LocalBinder localBinder = null;
    /**
     * Created with the no-argument `Handler`, it uses the `Looper` of the thread that builds the
     * popup.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEACH:
                    // The empty text is set before this pass adds anything, so it reflects the
                    // list as it was one second earlier.
                    if (adapter.getDmrList().size() == 0) {
                        tv_device.setVisibility(View.VISIBLE);
                    } else {
                        tv_device.setVisibility(View.GONE);
                    }
                    // localBinder is null when show(LocalBinder) came before the service was
                    // bound; the devices are then read from ClingManager, which the service fills.
                    for (ClingDevice clingDevice : localBinder != null ? localBinder.getDevices() : ClingManager.getInstance().getDmrDevices()) {
                        // Deduplication uses `contains` on the adapter list, which goes by
                        // `ClingDevice` equality.
                        if (!adapter.getDmrList().contains(clingDevice)) {
                            addDevice(clingDevice);
                        }
                    }
                    // The poll reschedules itself, so it keeps running until `dismiss` removes the
                    // pending message.
                    sendEmptyMessageDelayed(MSG_SEACH, 1000);
                    break;
            }
        }
    };


    public PopSelectPushDevice(Activity activity) {
        this(activity, ANCHOR_RIGHT);
    }

    public PopSelectPushDevice(Activity activity, int ancher) {
        super(activity);
        this.activity = activity;
        this.ancher = ancher;

        // Default background; `ANCHOR_RIGHT_1` and `TEXT_RIGHT_TOP` replace it below.
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_lightdark));
        // `ANCHOR_LEFT` or an unknown code matches no case, so `contentView` stays null and
        // `findViewById` below throws `NullPointerException`.
        switch (ancher) {
            case ANCHOR_BOTTOM:
                contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_vertical, null);
                setContentView(contentView);
                setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimBottom);
                break;
            case ANCHOR_RIGHT:
                contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_horizontal, null);
                setContentView(contentView);
                setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                setAnimationStyle(R.style.AnimRight);
                break;
            case ANCHOR_RIGHT_1:
                setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_grey));
                // falls through to the shared horizontal layout
            case ANCHOR_RIGHT_2:
                contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_horizontal, null);
                setContentView(contentView);
                // The size is fixed at 500 by 700 pixels, with no dp conversion.
                setWidth(500);
                setHeight(700);
                setAnimationStyle(R.style.AnimRight);
                break;
            case ANCHOR_TOP:
                contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_vertical, null);
                setContentView(contentView);
                setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimTop);
                break;
            case TEXT_RIGHT_TOP:
                setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_grey));
                // The adapter setup below expects this layout to contain `lv_device` and
                // `tv_device`.
                contentView = LayoutInflater.from(activity).inflate(R.layout.action_audio_push, null);
                setContentView(contentView);
                setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimRight);
                break;
        }

        setFocusable(true);
        adapter = new Adapter_DMR(activity);
        lv_device = (ListView) contentView.findViewById(R.id.lv_device);
        tv_device = (TextView) contentView.findViewById(R.id.tv_device);
        lv_device.setAdapter(adapter);
        // The row's item from the adapter is cast to `ClingDevice`. The popup stays open after the
        // callback.
        lv_device.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.select((ClingDevice) adapter.getItem(position));
                }
            }
        });
    }

    /**
     * Only `TEXT_RIGHT_TOP` sets up content here, and `s` is not read. The adapter and both views
     * stay null, so `show()` is the only display method usable with this instance.
     */
    public PopSelectPushDevice(Activity activity, int ancher, int s) {
        super(activity);
        this.activity = activity;
        this.ancher = ancher;

        if (ancher == TEXT_RIGHT_TOP) {
            setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.backup_desktop_audiopreview));
            contentView = LayoutInflater.from(activity).inflate(R.layout.action_audio_push, null);
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setAnimationStyle(R.style.AnimRight);
        }
    }


    /**
     * Only `TEXT_RIGHT_TOP` is displayed here; other anchors show nothing.
     */
    public void show() {
        /** 位置不在中央 **/
        if (ancher == TEXT_RIGHT_TOP) {
            showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 150);
        }
    }

    /**
     * The binder may be null when the service is not bound yet.
     */
    public void show(ClingUpnpService.LocalBinder localBinder) {
        // The binder is stored before the first poll, which runs one second later.
        this.localBinder = localBinder;
        //搜索DLNA DMR设备
        if (adapter.getDmrList().size() != 0) {
            tv_device.setVisibility(View.GONE);
        }
        mHandler.sendEmptyMessageDelayed(MSG_SEACH, 1000);
        /** 位置不在中央 **/
        switch (ancher) {
            case ANCHOR_BOTTOM:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case ANCHOR_TOP:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                break;
            case ANCHOR_RIGHT:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.RIGHT, 0, 200);
                break;
            // This case falls through. `PopupWindow.showAtLocation` returns without effect when
            // the window is already showing, so the second call leaves it at offset 20, 100.
            case ANCHOR_RIGHT_1:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 100);
            case ANCHOR_RIGHT_2:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 200);
                break;
            case TEXT_RIGHT_TOP:
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 150);
                break;
        }
    }

    /**
     * The device is only passed to the adapter; the log text repeats the tag of `addDevice`.
     */
    public void setPlayingDevice(Device device) {
        Log.e("TAG", "addDevice: " );
        adapter.setPlayingDevice(device);
    }

    public void addDevice(ClingDevice device) {
        Log.e("TAG", "addDevice: " );
        adapter.addDevice(device);
    }

    public void addDevices(List<ClingDevice> clingDeviceList) {
        Log.e("TAG", "addDevices: " );
        adapter.addDevices(clingDeviceList);
    }

    /**
     * A device still reported by the binder or `ClingManager` is added again by the next poll.
     */
    public void removeDevice(ClingDevice device) {
        adapter.removeDevice(device);
    }

    public int getCount() {
        return adapter.getCount();
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // The poll is stopped before closing; otherwise the handler would keep rescheduling itself
        // after the popup is gone.
        mHandler.removeMessages(MSG_SEACH);
        super.dismiss();
    }

    public interface OnDeviceSelectListener {
        void select(ClingDevice dmrDevice);
    }


}
