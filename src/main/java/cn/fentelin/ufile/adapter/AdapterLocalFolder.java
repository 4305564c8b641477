/*
 * Supplies an AdapterView with rows made of a thumbnail and a name for each AbsFile. getView
 * reuses rows through a ViewHolder stored as the row tag, then picks the thumbnail: a folder
 * drawable for directories, an ImageLoader request bound immediately for files with extension code
 * 11, a FileUtil icon for other files, or a generic icon otherwise. The name is shown without a
 * trailing separator.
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

public class AdapterLocalFolder extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so the caller's edits appear once the adapter is refreshed.
     */
    private List<AbsFile> files;


    public AdapterLocalFolder(Context context, List<AbsFile> files) {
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
        // Row ids are list positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are inflated and looked up only when no row is offered for reuse; a
            // reused row takes them from its tag.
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

        // Removes a tag left by an earlier file, because only the code-11 branch sets a new one.
        holder.iv_thumbnail.setTag(null);
        if (file.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if (file.isFile()) {
            if (FileUtil.getFileExtension(file) == 11) {
                RequestImageEntity entity = new RequestImageEntity();
                entity.imageView = holder.iv_thumbnail;
                entity.server = file.getAttachedServer();
                entity.path = file.getFullPath();
                // The requested size is twice the view's measured size, read when getView runs.
                entity.reqHeight = holder.iv_thumbnail.getMeasuredHeight() * 2;
                entity.reqWidth = holder.iv_thumbnail.getMeasuredWidth() * 2;
                entity.loadingResId = R.drawable.list_file_photo;
                holder.iv_thumbnail.setTag(entity.getIdentifier());
                // The image is bound through bindBitmapImmediately, where AdapterFile calls
                // bindBitmap instead.
                ImageLoader.getInstance().bindBitmapImmediately(entity);
            } else {
                holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file));
            }

        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }

        String fileString = files.get(position).getFileName();
        // A trailing separator is removed, so "music/" is shown as "music".
        if (fileString.endsWith(File.separator)) {
            fileString = fileString.substring(0, fileString.length() - 1);
        }
        holder.tv_name.setText(fileString);

        return convertView;
    }

    class ViewHolder{
        ImageView iv_thumbnail;
        TextView tv_name;

    }
}
