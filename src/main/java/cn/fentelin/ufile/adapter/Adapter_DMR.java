/*
 * Keeps its own list of ClingDevice entries, fed by add and remove calls that each refresh the
 * list view, and renders each entry as one text row.
 */
package cn.fentelin.ufile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.upnp.entity.ClingDevice;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * DLNA renderers (DMR) found so far. A row shows the device's friendly name, or its display
 * string without details; the device now playing is marked.
 */
public class Adapter_DMR extends BaseAdapter {
    private Activity activity;
    /**
     * Starts empty and belongs to the adapter; getDmrList returns the live list, so changes made
     * through it need notifyDataSetChanged.
     */
    private List<ClingDevice> dmrList = new ArrayList<>();
    private Device playingDevice;

    public Adapter_DMR(Activity activity) {
        this.activity = activity;
    }

    public List<ClingDevice> getDmrList() {
        return dmrList;
    }

    public void addDevice(ClingDevice device) {
        // No duplicate check: adding the same device twice shows two rows.
        dmrList.add(device);
        notifyDataSetChanged();
    }

    public void addDevices(List<ClingDevice> devices) {
        dmrList.addAll(devices);
        notifyDataSetChanged();
    }

    public void removeDevice(ClingDevice device) {
        // Removes the first entry equal to the argument; an absent device leaves the list as is.
        dmrList.remove(device);
        notifyDataSetChanged();
    }

    public void setPlayingDevice(Device device) {
        playingDevice = device;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dmrList.size();
    }

    @Override
    public Object getItem(int position) {
        return dmrList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_text_row, parent, false);
        }
        Device device = dmrList.get(position).getDevice();
        String name = device.getDetails() != null ? device.getDetails().getFriendlyName() : null;
        TextView tv_device = (TextView) convertView;
        tv_device.setText(name != null ? name : device.getDisplayString());
        // With no playing device set, equals against null is false and no row is marked.
        tv_device.setSelected(device.equals(playingDevice));
        return convertView;
    }
}
