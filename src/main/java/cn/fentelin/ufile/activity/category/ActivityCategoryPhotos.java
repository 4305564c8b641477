/*
 * Shows image matches as a grid. Each batch of found files becomes ClassifiedPhoto items, which
 * are merged into photos and re-sorted by id before the adapter refreshes. Long-pressing a cell
 * opens the detail dialog for that photo's file. The scroll listener lets the adapter load bitmaps
 * asynchronously only while the grid is at rest.
 */
package cn.fentelin.ufile.activity.category;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterCategoryPhoto;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.model.ClassifiedPhoto;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityCategoryPhotos extends ActivityCategoryBase
{

	GridView gv_photos;
	List<ClassifiedPhoto> photos = new ArrayList<>();
	AdapterCategoryPhoto adapterCategoryPhoto;

	/**
	 * Built once and returned on every getFileFilter call, so the local search over two roots uses
	 * one instance.
	 */
	final AbsFileFilter fileFilter = new AbsFileFilter()
	{
		@Override public boolean accept(AbsFile absFile)
		{
			return FileUtil.checkImageName(absFile.getFileName());
		}
	};

	/**
	 * Sorts by ascending getId. For ids 3 and 7, 3-7 gives -4, so id 3 comes first.
	 */
	final Comparator<ClassifiedPhoto> comparator = new Comparator<ClassifiedPhoto>()
	{
		@Override public int compare(ClassifiedPhoto lhs, ClassifiedPhoto rhs)
		{
			return lhs.getId() - rhs.getId();
		}
	};

	@Override AbsFileFilter getFileFilter()
	{
		return fileFilter;
	}

	@Override void onFoundFiles(List<AbsFile> files)
	{
		photos.addAll(ClassifiedPhoto.generate(files));
		// The whole list is re-sorted after each batch, so earlier and newer photos interleave by
		// id rather than by arrival order.
		Collections.sort(photos, comparator);
		adapterCategoryPhoto.notifyDataSetChanged();
	}

	@Override void onSearchEnd(List<AbsFile> files)
	{
		photos.addAll(ClassifiedPhoto.generate(files));
		Collections.sort(photos, comparator);
		adapterCategoryPhoto.notifyDataSetChanged();
	}

	@Override void initView()
	{
		gv_photos = (GridView) findViewById(R.id.gv_photos);
		adapterCategoryPhoto = new AdapterCategoryPhoto(this, photos);
		gv_photos.setAdapter(adapterCategoryPhoto);
		gv_photos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Position i indexes the sorted photos list, which is the same list the adapter
				// was given.
				new DialogFileDetail(ActivityCategoryPhotos.this, photos.get(i).getAbsFile()).show();
				return false;
			}
		});
		gv_photos.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override public void onScrollStateChanged(AbsListView absListView, int scrollEnum)
			{
				// Idle means the grid has stopped scrolling; any other state, touch scrolling or a
				// fling, turns asynchronous bitmap loading off.
				if (scrollEnum == SCROLL_STATE_IDLE)
				{
					adapterCategoryPhoto.setShouldLoadBitmapAsync(true);
				}
				else
				{
					adapterCategoryPhoto.setShouldLoadBitmapAsync(false);
				}
			}

			@Override public void onScroll(AbsListView absListView, int i, int i1, int i2)
			{

			}
		});
	}

	@Override int getContentViewResId()
	{
		return R.layout.fragment_category_photos;
	}

	@Override int getTitleResId()
	{
		return R.string.classify_photos;
	}
}
