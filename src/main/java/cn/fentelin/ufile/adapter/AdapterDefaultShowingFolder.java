/*
 * Lists files and folders as an icon plus a name, without thumbnails. Folders use the folder
 * drawable, files use an icon chosen by extension, and anything else uses a generic file icon. Row
 * views are recycled through a ViewHolder stored in each row's tag, and a single trailing
 * separator is removed from each name before display.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.List;

public class AdapterDefaultShowingFolder extends BaseAdapter {
	private Context context;
	private List<AbsFile> files;

	/**
	 * The list is stored by reference and must be non-null, because getCount and getView read it
	 * with no check.
	 */
	public AdapterDefaultShowingFolder(Context context, List<AbsFile> files) {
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
		if (files.get(position).isDirectory()) {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
		} else if (files.get(position).isFile()) {
			// isDirectory is checked first, so an entry that also reports isFile still gets the
			// folder icon.
			holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(files.get(position)));
		} else {
			// This branch is reached only when both isDirectory and isFile are false.
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
		}
		String fileName = files.get(position).getFileName();
		// Only one trailing separator goes, so "Documents/" becomes "Documents".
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
