/*
 * Settings screen that shows the size of the image loader's cache and of the UFile folder on
 * external storage, and clears them after a confirmation dialog. Each clear runs inside a confirm
 * callback and calls refreshContent afterwards, so the displayed sizes are read from disk again.
 * Clear-all also empties the videohistory folder in the app's private files directory, which no
 * size line reports. refreshContent writes into the items found by initView, so onCreate must call
 * initView first.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageloader.DiskLruCache;
import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.io.IOException;

public class ActivityClearCache extends BaseActivity implements View.OnClickListener, ViewSettingItemNavigation.OnNavigatedListener {

	private ViewSettingItemNavigation item_cache;
	private Button btn_clear_all;
	private ViewSettingItemNavigation setting_item_file_cache;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_clear_cache);
		StatusBarCompat.setStatusBarColor (this, getResources ().getColor (R.color.action_bar_blue), false);
		initActionBar ();
		initView ();
		refreshContent ();
	}

	private void initActionBar () {
		ActionBar actionBar = getActionBar ();
		if (actionBar != null) {
			LayoutInflater actionBarInflater = LayoutInflater.from (this);
			View layout = actionBarInflater.inflate (R.layout.action_bar_title_navi, new LinearLayout (this), false);
			actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView (layout);
			ImageView ivBack = (ImageView) layout.findViewById (R.id.iv_action);
			ivBack.setOnClickListener (new View.OnClickListener () {

				@Override
				public void onClick (View v) {
					finish ();
				}
			});
			TextView tvTitle = (TextView) layout.findViewById (R.id.tv_title);
			tvTitle.setText (R.string.settings_clear_cache_title);
		}
	}

	private void initView () {
		item_cache = (ViewSettingItemNavigation) findViewById (R.id.setting_item_image_cache);
		btn_clear_all = (Button) findViewById (R.id.btn_clear_all);
		setting_item_file_cache = (ViewSettingItemNavigation) findViewById (R.id.setting_item_file_cache);
		setting_item_file_cache.setTv_img (false);
		item_cache.setTv_img (false);
		item_cache.setOnNavigatedListener (this);
		setting_item_file_cache.setOnNavigatedListener (this);
		btn_clear_all.setOnClickListener (this);
	}

	/**
	 * 更新显示
	 */
	private void refreshContent () {
		ImageLoader mLoader = ImageLoader.getInstance ();
		// The cached byte count is turned into readable text by getSizeFormat before it is shown
		// on the item.
		long cached_size = mLoader.getCachedImageSize ();
		String size_image = FileUtil.getSizeFormat (cached_size);
		item_cache.setContent (size_image);

		// Built the same way as in clearFileCaches, so the size shown is the size of the folder
		// that gets cleared.
		String media_path = Environment.getExternalStorageDirectory ().getAbsolutePath () + "/UFile";
		File directory_media = new File (media_path);

		long folder_size = FileUtil.getFolderSize (directory_media);
		String size_media = FileUtil.getSizeFormat (folder_size);
		setting_item_file_cache.setContent (size_media);
	}

	private boolean clearAllCaches () {
		// Lives under the app's internal files directory, not external storage, and is cleared
		// only by the clear-all path.
		File videocache = new File (this.getFilesDir ().getPath (), "videohistory");
		if (videocache.exists ()) {
			try {
				// A failed delete is ignored so the image cache is still cleared afterwards.
				DiskLruCache.deleteContents (videocache);
			} catch (IOException e) {
			}
		}
		// The returned value reflects only the image cache removal; whether the video history was
		// deleted does not affect it.
		return ImageLoader.getInstance ().removeAllCachedImages ();
	}

	private boolean clearImageCaches () {
		return ImageLoader.getInstance ().removeAllCachedImages ();
	}

	private void clearFileCaches () {
		// Uses the same external storage root plus "/UFile" as refreshContent, so the cleared
		// folder matches the size on display.
		File folder = Environment.getExternalStorageDirectory ();
		String folderPath = folder.getAbsolutePath () + "/UFile";
		// 删除file
		FileUtil.deleteFolderFile (folderPath, false);
	}

	@Override
	public void onNavigated (View v) {
		switch (v.getId ()) {
			case R.id.setting_item_image_cache :
				// Nothing is deleted until the confirm callback runs, so closing the dialog
				// without confirming leaves the cache untouched.
				new DialogAlert.Builder (this).setTitle (getString (R.string.alert_window_tips))
						.showSubTitle (R.string.settings_confirm_clear_image_cache)
						.setConfirmCallback (new DialogAlert.ConfirmCallback () {

							@Override
							public void confirm () {
								clearImageCaches ();
								// Refreshing right after the clear updates both size lines, not
								// only the image one.
								refreshContent ();
							}
						}).show ();
				break;
			case R.id.setting_item_file_cache :
				// This dialog takes its subtitle as a string from getString, while the other two
				// pass a resource id.
				new DialogAlert.Builder (this).setTitle (getString (R.string.alert_window_tips))
						.showSubTitle (getString (R.string.clean_cache_all)).setConfirmCallback (new DialogAlert.ConfirmCallback () {

							@Override
							public void confirm () {
								clearFileCaches ();
								refreshContent ();
							}
						}).show ();
				break;

		}
	}

	@Override
	public void onClick (View v) {
		switch (v.getId ()) {
			case R.id.btn_clear_all :
				new DialogAlert.Builder (this).setTitle (getString (R.string.alert_window_tips))
						.showSubTitle (R.string.settings_confirm_clear_all_caches).setConfirmCallback (new DialogAlert.ConfirmCallback () {

							@Override
							public void confirm () {
								// Both deletions finish before refreshContent, so the sizes are
								// read only after video history, images and the UFile folder are
								// all gone.
								clearAllCaches ();
								clearFileCaches ();
								refreshContent ();
							}
						}).show ();
				break;
		}
	}

}
