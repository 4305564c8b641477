/*
 * Lists files whose names FileUtil.checkDocumentName accepts, reusing the list screen and result
 * handling of ActivityCategoryFiles; it supplies only the filter and the title.
 */
package cn.fentelin.ufile.activity.category;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

public class ActivityCategoryDocuments extends ActivityCategoryFiles
{

	@Override AbsFileFilter getFileFilter()
	{
		return new AbsFileFilter()
		{
			@Override public boolean accept(AbsFile absFile)
			{
				return FileUtil.checkDocumentName(absFile.getFileName());
			}
		};
	}

	@Override int getTitleResId()
	{
		return R.string.classify_documents;
	}
}
