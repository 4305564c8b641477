/*
 * Binds a list of AbsFile entries to reusable rows, each with a thumbnail, a name clipped to two
 * lines, a modification time and a selection marker. getView inflates a row once and caches its
 * child views in a ViewHolder stored as the row's tag. On reuse it rebinds every field, so nothing
 * from the previous file stays on the row. Thumbnails come from a fixed drawable, from ImageUtils
 * for remote .gif files, or from ImageLoader through a RequestImageEntity. Selection is read from
 * and written to the shared MySubjects singleton, whose mode decides which marker a row shows.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ImageUtils;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.ufile.util.TextUtil;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.List;

public class AdapterFile extends BaseAdapter implements View.OnClickListener {
    /**
     * adjustText subtracts this many dp from the screen width to get the pixel cap for the name
     * text.
     */
    private static final int DP_TEXT_FILE_NAME_WIDTH = 110;	// 文件名文本控件距离右边的距离
    private Context context;
    /**
     * The list is held by reference, so getCount and getItem see the caller's changes once the
     * adapter is refreshed.
     */
    private List<AbsFile> files;
    /**
     * Pixel cap for the name, computed on the first adjustText call and reused after that; -1
     * means it has not been computed yet.
     */
    private int fileNameMaxWidth = -1;

    public AdapterFile(Context context, List<AbsFile> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id only identifies the same file while the list order
        // stays unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is offered for reuse, so one is inflated and its
        // children are looked up once; later binds of that row skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_list, null);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_name = convertView.findViewById(R.id.tv_file_name);
            TextView tv_time = convertView.findViewById(R.id.tv_file_time);
            ImageView iv_select_small = convertView.findViewById(R.id.iv_select_small);
            ImageView iv_select_big = convertView.findViewById(R.id.iv_select_big);

            holder = new ViewHolder();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_name = tv_name;
            holder.tv_time = tv_time;
            holder.iv_select_small = iv_select_small;
            holder.iv_select_big = iv_select_big;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AbsFile file = files.get(position);
        // Drops an identifier left by an earlier file, because only the ImageLoader branch below
        // sets a new one.
        holder.iv_thumbnail.setTag(null);
        if (file.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if (file.isFile()) {
            // Extension code 11 takes the thumbnail path, and every other code gets a fixed icon
            // chosen by FileUtil.
            if (FileUtil.getFileExtension(file) == 11) {
                // Remote .gif files get the photo drawable first and are then bound through
                // ImageUtils; every other code-11 file is loaded through ImageLoader.
                if (file.getAttachedServer() instanceof AbsRemoteServer
                        && FileUtil.getFileExtensionChar(file).equals(".gif")) {
                    holder.iv_thumbnail.setImageResource(R.drawable.list_file_photo);
                    ImageUtils.getInstance().bind(context, file, holder.iv_thumbnail);
                }else{
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.imageView = holder.iv_thumbnail;
                    entity.server = file.getAttachedServer();
                    entity.path = file.getFullPath();
                    // Asks for twice the pixel size of 40 dp in each dimension.
                    entity.reqHeight = DensityUtil.dip2px(context, 40f) * 2;
                    entity.reqWidth = DensityUtil.dip2px(context, 40f) * 2;
                    entity.loadingResId = R.drawable.list_file_photo;
                    entity.fileName = file.getFileName();
                    entity.fileTime = file.getFileTime();
                    // The same identifier is stored both as the plain tag and under the
                    // R.id.imageView key before the loader is called.
                    holder.iv_thumbnail.setTag(entity.getIdentifier());
                    holder.iv_thumbnail.setTag(R.id.imageView, entity.getIdentifier());
                    ImageLoader.getInstance().bindBitmap(entity);
                }


            } else {
                holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file));
            }
        } else {
            // An entry that is neither a directory nor a regular file gets the generic file icon.
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }
        String fileString;
        // A null name is shown as the literal text "null". A trailing separator is dropped, so
        // "photos/" is shown as "photos".
        if (file.getFileName() != null) {
            fileString = file.getFileName();
        } else {
            fileString = "null";
        }
        if (fileString.endsWith(File.separator)) {
            fileString = fileString.substring(0, fileString.length() - 1);
        }
        adjustText(holder.tv_name, fileString);

        // A time of 0 leaves the label empty instead of being formatted.
        if (file.getFileTime() == 0) {
            holder.tv_time.setText("");
        } else {
            holder.tv_time.setText(TimeUtil.getModifyTimeFormat(file.getFileTime()));
        }
        // only one file can be selected
        holder.iv_select_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is switched and the selection cleared before the mode notification, so
                // mode observers see an empty selection; the tapped file is added and announced
                // afterwards.
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_OPERATE);
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                MySubjects.getInstance().getModeSubject().Notify();

                // Looks up the file by the position captured at bind time, at the moment the tap
                // happens.
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(files.get(position));
                MySubjects.getInstance().getSelectFileSubject().Notify();
            }
        });
        // View mode shows the small marker, and any other mode shows the big one. setSelected runs on
        // both paths, so a recycled row never keeps another file's state.
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
            holder.iv_select_big.setVisibility(View.GONE);
            holder.iv_select_small.setVisibility(View.VISIBLE);
        } else {
            holder.iv_select_big.setVisibility(View.VISIBLE);
            holder.iv_select_small.setVisibility(View.GONE);
            if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(files.get(position))) {
                holder.iv_select_big.setSelected(true);
            } else {
                holder.iv_select_big.setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * 调整文件名的文本显示
     * 限制最大宽度，最多显示两行
     */
    private void adjustText(TextView param, String text) {
        // Example: on a 1080 px screen where 110 dp converts to 330 px, the cap is 750 px, and
        // every later row reuses it.
        if (fileNameMaxWidth < 0) {
            int screenWidth = ScreenUtil.getScreenWidth(context);
            fileNameMaxWidth = screenWidth - DensityUtil.dip2px(context, DP_TEXT_FILE_NAME_WIDTH);
        }
        String adjustedText = TextUtil.getAdjustedMultiLineText(param.getPaint(), text, fileNameMaxWidth,
                2);
        param.setText(adjustedText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Holds one row's child views; getView stores it as the row's tag so a recycled row can be
     * rebound without new lookups.
     */
    class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_name;
        TextView tv_time;
        ImageView iv_select_small;
        ImageView iv_select_big;
    }
}
