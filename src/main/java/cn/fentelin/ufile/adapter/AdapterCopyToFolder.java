/*
 * Fills a list of files and folders, each shown as an icon and a name. Folders get the folder
 * drawable, photo files get a thumbnail requested from ImageLoader, other files get an icon by
 * extension, and entries that are neither file nor directory get a generic file icon. Rows are
 * recycled through a ViewHolder kept in each row's tag. Each name loses one trailing separator
 * before it is shown.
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

public class AdapterCopyToFolder extends BaseAdapter {
	private Context context;
	private List<AbsFile> files;

	/**
	 * files is stored by reference and must be non-null, because getCount and getView read it with
	 * no check.
	 */
	public AdapterCopyToFolder(Context context, List<AbsFile> files) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_folder, null);
			ImageView iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_folder_name);
			holder = new ViewHolder();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_name = tv_name;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		//设置数据
		AbsFile absFile = files.get(position);
		// The tag is cleared first so that a recycled thumbnail no longer carries the identifier
		// of an earlier photo request. Rows that are not photos keep a null tag.
		holder.iv_thumbnail.setTag(null);
		if (absFile.isDirectory()) {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
		} else if (absFile.isFile()) {
			// 11: photo extension type
			if (FileUtil.getFileExtension(absFile) == 11) {
				// Only files whose extension type is 11 reach the thumbnail request. Every other
				// file takes the extension icon below.
				RequestImageEntity entity = new RequestImageEntity();
				entity.imageView = holder.iv_thumbnail;
				entity.server = absFile.getAttachedServer();
				entity.path = absFile.getFullPath();
				// The request asks for twice the view's measured size. On a freshly inflated row
				// that has not been measured yet, both values are 0.
				entity.reqHeight = holder.iv_thumbnail.getMeasuredHeight() * 2;
				entity.reqWidth = holder.iv_thumbnail.getMeasuredWidth() * 2;
				entity.loadingResId = R.drawable.list_file_photo;
				holder.iv_thumbnail.setTag(entity.getIdentifier());
				ImageLoader.getInstance().bindBitmapImmediately(entity);
			} else {
				holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(absFile));
			}
		} else {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
		}
		String fileName = files.get(position).getFileName();
		// Only one trailing separator is removed: "Music/" becomes "Music", and "a//" becomes
		// "a/".
		if (fileName.endsWith(File.separator)) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		holder.tv_name.setText(fileName);
		return convertView;
	}
	class ViewHolder {
		ImageView iv_thumbnail;
		TextView tv_name;
	}
}
