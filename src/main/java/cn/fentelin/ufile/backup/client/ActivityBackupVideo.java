/*
 * Video variant of the backup screen: it supplies video-specific pieces to ActivityBackupBase.
 * getType returns 1, and that number picks the video entry when saving watched folders, reading
 * the remote category path, and telling the backup service which directories to monitor. Folder
 * choice goes to ActivitySelectVideoFolders and comes back through onActivityResult, which saves
 * the map, updates the count label and sends it to the service. During a backup each progress
 * report moves a circular progress ring, and the thumbnail is reloaded only when the reported file
 * changes. The backed-up count stored in Backupnum chooses the finish message.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.widgets.controls.CircleProgressImageView;

import java.util.HashMap;

public class ActivityBackupVideo extends ActivityBackupBase {
	private static final String TAG = "ActivityBackupVideo";

	/**
	 * Writes a static field shared through Backupnum, which getfinishtext reads later to choose
	 * its message.
	 */
	@Override
	protected void setbackupednum(int langvalue){
		Backupnum.LOCAL_VIDEOS_backuped = langvalue;
	}
	
	/**
	 * Request code for the folder picker; onActivityResult processes only the reply that carries
	 * it.
	 */
	private static final int REQUEST_CODE = 2340;

	protected CircleProgressImageView civ;
	/**
	 * Path whose thumbnail is currently bound, so progress events for the same file do not reload
	 * the image.
	 */
	protected String currentVideoPath;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_backup_video);
		civ = (CircleProgressImageView) findViewById(R.id.iv_thumbnail);
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi,
					new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			((TextView) customView.findViewById(R.id.tv_title)).setText(R.string.backup_videos);
			ImageView ivAction = (ImageView) customView.findViewById(R.id.iv_action);
			ivAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}});
		}
	}

	protected void onFoldersSelected(HashMap<String, String> folders) {
		// A null map, meaning the picker returned nothing under its key, changes nothing and
		// contacts no service.
		if(folders == null)
			return;

		// Saved before the service call, so the stored folders are kept even if the remote call
		// throws; a RemoteException is only printed.
		saveBackupFolders(folders);

		item_select_folder.setContent(getString(R.string.backup_video_folder_count, folders.size()));
		try {
			backupService.modifyMonitorDirectories(getType(), folders);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void showBackupFolders() {
		HashMap<String, String> folders = Configurations.getBackupVideoFolders(this);
		// The count label changes only when at least one folder is stored; otherwise the layout's
		// default text stays.
		if(folders != null && folders.size() > 0) {
			item_select_folder.setContent(getString(R.string.backup_video_folder_count, folders.size()));
		}
	}

	@Override
	protected void saveBackupFolders(HashMap<String, String> folders) {
		Configurations.setBackupMonitorPath(this, folders, getType());
	}

	@Override
	int getType() {
		return 1;
	}


	@Override
	protected void inspectRemoteFolders() {
		BackupPathEntity pathEntity = Configurations.getBackupPathEntity(this);
		// The video category path and the server come from the saved backup destination, and
		// findServerIndex turns its id into the list index ActivityMain expects.
		SmartPath path = pathEntity.getCategoryPath(getType());
		int serverIndex = ServerContainer.getInstance().findServerIndex(pathEntity.serverId);
		Intent intent = new Intent(this, ActivityMain.class);
		// SINGLE_TOP together with CLEAR_TOP brings back an existing ActivityMain in the task and
		// removes the screens above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ActivityMain.KEY_SERVER_INDEX, serverIndex);
		intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, path.namePath());
		intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, path.idPath());
		categoryToReopen = 2;
		startActivity(intent);
	}

	@Override
	protected void selectFolders() {
		startActivityForResult(new Intent(this, ActivitySelectVideoFolders.class), REQUEST_CODE);
	}

	@Override
	protected String getfinishtext() {
		// Worked cases: 5 gives the video count message with 5, 0 gives the all-success message,
		// and -1 gives the server-not-found message.
		if (Backupnum.LOCAL_VIDEOS_backuped != -1) {
			if (Backupnum.LOCAL_VIDEOS_backuped > 0){
				return getString(R.string.backup_videos_count, Backupnum.LOCAL_VIDEOS_backuped);
			} else {
				return getString(R.string.backup_all_success);
			}
		} else {
			return getString(R.string.task_error_server_not_found);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the folder picker's result code with its INTENT_NAME map is handled here.
		// Everything else is left to super.
		if (requestCode == REQUEST_CODE
				&& resultCode == ActivitySelectAlbum.RESULT_FOLDERS_SELECTED && data != null) {
			HashMap<String, String> folders =
					(HashMap<String, String>) data.getSerializableExtra(ActivitySelectAlbum.INTENT_NAME);
			onFoldersSelected(folders);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onReceiveProgress(int result, int totalImagesLeft,
                           String imgPath, int encodingNodeStatus) {
		super.onReceiveProgress(result, totalImagesLeft, imgPath, encodingNodeStatus);
		// A new file path rebinds the thumbnail, decoded at twice the view's current size, e.g.
		// 200 by 200 for a 100 by 100 view.
		if(TextUtils.isEmpty(currentVideoPath) || !imgPath.equals(currentVideoPath)){
			currentVideoPath = imgPath;
			ImageLoader.getInstance(this).bindLocalVideoThumbnail(imgPath, civ, civ.getWidth() * 2 , civ.getHeight() * 2);
		}

		// Progress is updated on every report, whether or not the file changed.
		civ.setProgress(encodingNodeStatus);
	}

	@Override
	protected boolean checkBackupFolders() {
		HashMap<String, String> backupFolders = Configurations.getBackupVideoFolders(this);
		// No stored video folders shows a toast and returns false; one or more returns true.
		if (backupFolders == null || backupFolders.size() <= 0){
			Toast.makeText(this,R.string.backup_watch_video_folder_not_set,Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
