/*
 * Lists UPnP devices found through Cling. Each row is labelled with the friendly name from the
 * device details, or with the device's display string when the details or the friendly name are
 * missing. The row whose label equals the name given at construction is colored blue. Taps on the
 * label reach the base adapter's child click listener.
 */
package cn.fentelin.ufile.adapter;

import cn.fentelin.ufile.R;
import cn.fentelin.upnp.entity.ClingDevice;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import android.content.res.ColorStateList;
import android.widget.TextView;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class AdapterDeviceList extends BaseQuickAdapter<ClingDevice, BaseViewHolder> {
    private List<Device> list;
    private String friendName = "";
    private String curname = "";
    private ColorStateList defaultColors;

    public AdapterDeviceList(List<ClingDevice> list, String curname) {
        super(R.layout.dialog_item_device_list, list);
        this.curname = curname;
    }

    @Override
    protected void convert(BaseViewHolder helper, ClingDevice item) {

        if (item.getDevice().getDetails() != null) {
            // friendName is a field shared by all rows, so it is reassigned on every bind. Missing
            // details and a missing friendly name both fall back to getDisplayString.
            friendName = item.getDevice().getDetails().getFriendlyName();
        } else {
            friendName = null;
        }
        if (friendName == null) {
            friendName = item.getDevice().getDisplayString();
        }
        TextView label = helper.getView(R.id.select_device);
        // The colors are captured from the first label ever bound, before any label is recolored.
        // Later rows can then be restored to the layout's own colors, which matters because a
        // recycled label may still be blue.
        if (defaultColors == null) {
            defaultColors = label.getTextColors();
        }
        // curname must be non-null. Matching is by exact label text, so two devices with the same
        // name are both highlighted.
        if (curname.equals(friendName)) {
            helper.setTextColor(R.id.select_device, mContext.getResources().getColor(R.color.blue));

        } else {
            label.setTextColor(defaultColors);
        }
        helper.setText(R.id.select_device, friendName)
                .addOnClickListener(R.id.select_device);
    }

}
