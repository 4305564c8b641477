/*
 * Lists entries that are not directories and whose names pass none of the video, audio, image or
 * document checks, that is, whatever the other category filters reject. It reuses the list screen
 * of ActivityCategoryFiles.
 */
package cn.fentelin.ufile.activity.category;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

public class ActivityCategoryOthers extends ActivityCategoryFiles
{

	@Override AbsFileFilter getFileFilter()
	{
		return new AbsFileFilter()
		{
			@Override public boolean accept(AbsFile absFile)
			{
				if (absFile.isDirectory()) return false;
				if (FileUtil.checkVideoName(absFile.getFileName())) return false;
				if (FileUtil.checkAudioName(absFile.getFileName())) return false;
				if (FileUtil.checkImageName(absFile.getFileName())) return false;
				return !FileUtil.checkDocumentName(absFile.getFileName());
			}
		};
	}

	@Override int getTitleResId()
	{
		return R.string.classify_others;
	}
}
