/*
 * Shows category search results as a plain list. Each batch is appended to fileList, which the
 * adapter reads directly, so notifyDataSetChanged is enough to display it. Long-pressing a row
 * opens a detail dialog for that file.
 */
package cn.fentelin.ufile.activity.category;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityCategoryFiles extends ActivityCategoryBase
{
	/**
	 * The same list object adapterFile was built with; both result hooks append to it and never
	 * replace it.
	 */
	List<AbsFile> fileList = new ArrayList<>();
	private ArrayList<AbsFile> tempFileList = new ArrayList<>();
	AdapterFile adapterFile;
	ListView lv_files;

	/**
	 * 主线程
	 * <p/>
	 * 查找到新的包含指定分类文件后主线程调用此方法，此方法默认行为是添加到列表并更新列表。子类可重写该方法实现其他行为。
	 * 子类也可以直接调用父类此方法。
	 */
	@Override void onFoundFiles(List<AbsFile> files)
	{
		fileList.addAll(files);
		adapterFile.notifyDataSetChanged();
	}

	/**
	 * 主线程
	 * <p/>
	 * 查找完毕时主线程调用此方法，默认行为是将files添加到adapterFile的数据源并更新列表。
	 * 子类可重写该方法实现其他行为。子类也可以直接调用父类此方法。
	 */
	@Override void onSearchEnd(List<AbsFile> files)
	{
		fileList.addAll(files);
		adapterFile.notifyDataSetChanged();
	}

	@Override void initView()
	{
		lv_files = (ListView) findViewById(R.id.lv_files);
		adapterFile = new AdapterFile(this, fileList);
		lv_files.setAdapter(adapterFile);
		lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Index i lines up with fileList because the adapter was built on that list;
				// returning false leaves the event unconsumed.
				new DialogFileDetail(ActivityCategoryFiles.this, fileList.get(i)).show();
				return false;
			}
		});
	}

	@Override int getContentViewResId()
	{
		return R.layout.activity_category_files;
	}
}
