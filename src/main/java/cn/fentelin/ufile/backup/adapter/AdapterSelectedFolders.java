/*
 * Shows the local folders chosen for backup, one row per key of the pathMap passed in, with the
 * storage root replaced by a readable label. watchFolderList is a copy of the map's keys, and the
 * overridden notifyDataSetChanged rebuilds it before refreshing, so callers only change the map
 * and notify. Long paths are shortened with an ellipsis to fit the row width.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.ufile.util.TextUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterSelectedFolders extends BaseAdapter {
    private HashMap<String, String> pathMap;
    private Context context;
    private List<String> watchFolderList;
    /**
     * Name paths of the internal and SD-card roots. A row path starting with one of them has it
     * replaced by internalStorage or sdCard. sdCardPathPrefix stays null when no card root is
     * reported.
     */
    private String internalPathPrefix;
    private String sdCardPathPrefix;
    private String internalStorage;
    private String sdCard;
    private static final int NAME_TEXT_MARGINS = 70;    // dp


    public AdapterSelectedFolders(Context context, HashMap<String, String> pathMap) {

        this.context = context;
        this.pathMap = pathMap;
        this.watchFolderList = new ArrayList<String>();
        // Internal名字
        internalPathPrefix = MyLocalHostServer.getInstance().getInternalRootDir().namePath();
        SmartPath sdcard = MyLocalHostServer.getInstance().getSdcardRootDir();
        if (sdcard != null) {
            // SdCard名字
            sdCardPathPrefix = sdcard.namePath();
        }
        internalStorage = context.getString(R.string.internal_storage);
        sdCard = context.getString(R.string.sdcard);
        // Builds the row list once so the first draw has data without a notify.
        generateKeyList();
    }


    @Override
    public int getCount() {
        return watchFolderList.size();
    }

    @Override
    public Object getItem(int position) {
        return watchFolderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_backup_selected_folders,
                    null);
            ImageView iv_thumbnail = view.findViewById(R.id.iv_thumbnail);
            TextView tv_file_name = view.findViewById(R.id.tv_file_name);
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_name = tv_file_name;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }


        String path = watchFolderList.get(position);
        // The internal root is checked first. The SD-card branch is skipped when there is no card
        // prefix.
        if (path.startsWith(internalPathPrefix)) {
            // 名字替换
            path = path.replaceFirst(internalPathPrefix, internalStorage);
        } else if (!TextUtils.isEmpty(sdCardPathPrefix) && path.startsWith(sdCardPathPrefix)) {
            path = path.replaceFirst(sdCardPathPrefix, sdCard);
        }
        //自适应textview
        adjustFileName(holder.tv_name, path);
        return view;
    }

    public void generateKeyList() {
        watchFolderList.clear();
        // Row order follows the HashMap's key iteration, not the order of selection. Rows show
        // local paths, not the remote names held as values.
        watchFolderList.addAll(pathMap.keySet());

    }

    private void adjustFileName(TextView textView, String sourceName) {
        // Width left for the name is the screen width minus 70 dp of margins. For example, on a
        // 1080 px screen where 70 dp is 210 px, the text gets 870 px.
        int paddingX = ScreenUtil.getScreenWidth(context) - DensityUtil.dip2px(context,
                NAME_TEXT_MARGINS);
        // 文字处理：过长省略
        String text = TextUtil.getAdjustedEllipsizeText(textView.getPaint(), sourceName, paddingX);
        textView.setText(text);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding first keeps getCount and getView in step with pathMap after any change by the
        // caller.
        generateKeyList();
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_name;
    }


}
