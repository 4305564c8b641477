/*
 * Supplies an AdapterView with one row per AbsFile, showing a thumbnail and a name and binding
 * them the same way AdapterLocalFolder does. Rows are reused through a ViewHolder kept in the row
 * tag. Directories get the folder drawable, code-11 files are loaded at once by ImageLoader, other
 * files get a FileUtil icon, and anything else gets a generic icon.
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
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.List;

public class AdapterMoveToFolder extends BaseAdapter {
    private Context context;
    /**
     * Held by reference; edits made by the caller show after the adapter is refreshed.
     */
    private List<AbsFile> files;

    public AdapterMoveToFolder(Context context, List<AbsFile> files) {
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
        // Ids are positions, so they only match a file while the order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a missing convertView leads to inflation; recycled rows reuse the cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_folder, null);
            ImageView iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView tv_name = convertView.findViewById(R.id.tv_folder_name);

            holder = new ViewHolder();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_name = tv_name;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final AbsFile file = files.get(position);

        // Clears any earlier identifier, since only the code-11 path tags the view again.
        holder.iv_thumbnail.setTag(null);
        if (file.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if (file.isFile()) {
            if (FileUtil.getFileExtension(file) == 11) {
                RequestImageEntity entity = new RequestImageEntity();
                entity.imageView = holder.iv_thumbnail;
                entity.server = file.getAttachedServer();
                entity.path = file.getFullPath();
                // Requests twice the size the view measures at bind time.
                entity.reqHeight = holder.iv_thumbnail.getMeasuredHeight() * 2;
                entity.reqWidth = holder.iv_thumbnail.getMeasuredWidth() * 2;
                entity.loadingResId = R.drawable.list_file_photo;
                holder.iv_thumbnail.setTag(entity.getIdentifier());
                // The identifier is set as the tag before the immediate bind.
                ImageLoader.getInstance().bindBitmapImmediately(entity);
            } else {
                holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file));
            }

        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }

        String fileString = files.get(position).getFileName();
        // Drops a trailing separator, so "docs/" shows as "docs".
        if (fileString.endsWith(File.separator)) {
            fileString = fileString.substring(0, fileString.length() - 1);
        }
        holder.tv_name.setText(fileString);

        return convertView;
    }

    class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_name;
    }
}
