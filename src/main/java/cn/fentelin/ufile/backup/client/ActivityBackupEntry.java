/*
 * Lets the user pick one remote server folder as the backup destination, shows it, and opens the
 * album, video and folder backup screens once it is set. The destination is stored in
 * Configurations. onActivityResult saves what ActivityBackupServer returns, showBackupPath redraws
 * from the saved value, and removal clears it. After each save or removal, informBackupPathChanged
 * tells BackupService. If the service is not bound yet it binds, and mConnection sends the saved
 * value when the bind completes. The category rows check for a saved destination on each click.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.IBackupService;
import cn.fentelin.ufile.backup.service.BackupService;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

public class ActivityBackupEntry extends BaseActivity implements View.OnClickListener{
	/**
	 * REQUEST_BACKUP_SERVER is used when the destination row itself is tapped. The other three are
	 * passed to promptSetBackupServer from the matching category row when no destination is saved.
	 */
	public static final int REQUEST_BACKUP_SERVER=1000;//选择备份服务器
	public static final int REQUEST_BACKUP_ALBUM=10001;//选择相册
	public static final int REQUEST_BACKUP_VIDEO=10002;//选择视频
	public static final int REQUEST_BACKUP_FOLDER=10003;//选择文件夹
	private static final String TAG="ActivityBackupEntry";

	private ViewGroup 			layout_backup_server;
	private ViewGroup 			layout_album;
	private ViewGroup 			layout_video;
	private ViewGroup 			layout_folder;

	private TextView 			tv_backup_server;
	private TextView 			tv_backup_folder;
	private ImageView 			iv_server;
	private HorizontalScrollView hs_folder;
	private ImageView 			iv_delete;
	private ViewGroup 			layout_backup_folder;

	/**
	 * Stays null until the first bind completes. informBackupPathChanged takes that null as its
	 * signal to bind instead of calling the service.
	 */
	private IBackupService backupService;
	/**
	 * True once any bindService call has succeeded; onDestroy unbinds only then.
	 */
	private boolean isBound;
	/**
	 * Binding is lazy: informBackupPathChanged binds only when no service is held yet. This
	 * callback then sends the saved path, or its removal, so a change made before the bind still
	 * reaches the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG, "onServiceConnected: " );
			// Assigned before the path is sent, so a later informBackupPathChanged calls the
			// service directly instead of binding again.
			backupService = IBackupService.Stub.asInterface(service);
			try {
				// Sends whatever is saved at connect time, which already includes the change that
				// triggered the bind. Unlike the path through an already bound service, no running
				// tasks are stopped here.
				BackupPathEntity pathEntity = getBackupPathEntity();
				if(pathEntity!=null){
					backupService.modifyBackupPath(pathEntity);
				}else{
					backupService.removeBackupPath();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_entry);
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);

		// A category screen sets categoryToReopen just before it jumps to ActivityMain with
		// CLEAR_TOP: 3 from folders, 1 from photos. When this screen is created again it reopens
		// that category once. It then resets categoryToReopen to -1 so later launches stay here.
		switch(ActivityBackupBase.categoryToReopen)
		{
			case 1:
				startActivity(new Intent(ActivityBackupEntry.this,ActivityBackupPhoto.class));
				ActivityBackupBase.categoryToReopen=-1;
				break;
			case 2:
				startActivity(new Intent(ActivityBackupEntry.this,ActivityBackupVideo.class));
				ActivityBackupBase.categoryToReopen=-1;
				break;	
			case 3:
				startActivity(new Intent(ActivityBackupEntry.this,ActivityBackupFiles.class));
				ActivityBackupBase.categoryToReopen=-1;
				break;
		}

		// initView must run before showBackupPath, which writes into the views it looks up.
		initActionBar();
		initView();
		showBackupPath();
	}


	@Override
	protected void onDestroy() {
		// isBound is set when a bind is issued, so this unbinds even if the service has not
		// connected yet.
		if(isBound){
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	private void initActionBar(){
		ActionBar actionBar=getActionBar();
		if(actionBar!=null){
			// Inflating against a throwaway LinearLayout with attachToRoot false gives the custom
			// view layout params without attaching it anywhere.
			View v=LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi,new LinearLayout(this),false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(v);
			ImageView iv_back=(ImageView)v.findViewById(R.id.iv_action);
			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView tv_title=(TextView)v.findViewById(R.id.tv_title);
			tv_title.setText(R.string.backup_server_select);

		}
	}

	/**
	 * Every clickable row, the delete icon included, routes to onClick. The server icon and text
	 * views are looked up here only so showBackupPath can fill them.
	 */
	private void initView(){
		layout_album=(ViewGroup)findViewById(R.id.layout_albums);
		layout_album.setOnClickListener(this);
		layout_video=(ViewGroup)findViewById(R.id.layout_videos);
		layout_video.setOnClickListener(this);
		layout_folder=(ViewGroup)findViewById(R.id.layout_folders);
		layout_folder.setOnClickListener(this);

		iv_delete=(ImageView)findViewById(R.id.iv_delete);
		iv_delete.setOnClickListener(this);

		layout_backup_server=(ViewGroup)findViewById(R.id.layout_backup_server);
		layout_backup_server.setOnClickListener(this);
		iv_server=(ImageView)findViewById(R.id.iv_server);
		tv_backup_server=(TextView)findViewById(R.id.tv_backup_server);
		layout_backup_folder=(ViewGroup)findViewById(R.id.layout_backup_folder);
		layout_backup_folder.setOnClickListener(this);
		hs_folder=(HorizontalScrollView)findViewById(R.id.hs_backup_folder);
		tv_backup_folder=(TextView)findViewById(R.id.tv_backup_folder);
	}

	/**
	 * Reads through Configurations on every call and the activity keeps no copy, so each check
	 * sees the latest save or removal.
	 */
	private BackupPathEntity getBackupPathEntity(){
		return Configurations.getBackupPathEntity(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// The destination row and the folder row both open the picker to change the
			// destination.
			case R.id.layout_backup_folder:
			case R.id.layout_backup_server:
				Intent intent=new Intent(this,ActivityBackupServer.class);
				startActivityForResult(intent, REQUEST_BACKUP_SERVER);
				break;
			// Each category row opens its screen only when a destination is saved. Otherwise it
			// asks to set one first and passes its own request code.
			case R.id.layout_albums:
				if(getBackupPathEntity()!=null){
					startActivity(new Intent(this,ActivityBackupPhoto.class));
				}else{
					promptSetBackupServer(REQUEST_BACKUP_ALBUM);
				}

				break;
			case R.id.layout_videos:
				if(getBackupPathEntity()!=null){
					startActivity(new Intent(this,ActivityBackupVideo.class));
				}else{
					promptSetBackupServer(REQUEST_BACKUP_VIDEO);
				}
				break;
			case R.id.layout_folders:
				if(getBackupPathEntity()!=null){
					startActivity(new Intent(this,ActivityBackupFiles.class));
				}else{
					promptSetBackupServer(REQUEST_BACKUP_FOLDER);
				}
				break;

			// showBackupPath disables this icon whenever no destination is saved.
			case R.id.iv_delete:
				promptRemoveBackupServer();
				break;
		}
	}

	/**
	 * code is used as the request code. onActivityResult treats any request that returns
	 * RESULT_BACKUP_SERVER the same way, so code only labels the request.
	 */
	private void promptSetBackupServer(final int code){
		new DialogAlert.Builder(this).setTitle(R.string.backup_path_not_set_prompt).showSubTitle(R.string.backup_path_set_immediately)
				.setConfirmCallback(new DialogAlert.ConfirmCallback() {

					@Override
					public void confirm() {
						// The picker starts only from the confirm callback.
						Intent mIntent=new Intent(ActivityBackupEntry.this,ActivityBackupServer.class);
						startActivityForResult(mIntent, code);
					}
				}).show();
	}


	private void promptRemoveBackupServer(){

		// Removal happens only on confirm, and removeBackupPath then redraws and informs the
		// service itself.
		new DialogAlert.Builder(this).setTitle(R.string.backup_path_remove_confirm)
				.setConfirmCallback(new DialogAlert.ConfirmCallback() {

					@Override
					public void confirm() {
						removeBackupPath();
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any picker returning RESULT_BACKUP_SERVER updates the path. The save
		// must come before informBackupPathChanged, which reads the path back from Configurations.
		// serverIndex falls back to 0 when the extra is missing.
		if(resultCode==ActivityBackupServer.RESULT_BACKUP_SERVER){
			int serverIndex=data.getIntExtra("KEY_SERVER_INDEX", 0);
			String nameOfPath=data.getStringExtra("KEY_NAME_PATH");
			String pathType=data.getStringExtra("KEY_ID_PATH");
			String modelName=data.getStringExtra("KEY_MODEL_NAME");
			String modelId = data.getStringExtra("KEY_MODEL_ID");
			String amodelID= data.getStringExtra("KEY_PHOTO_ID");
			String vmodelID= data.getStringExtra("KEY_VIDEO_ID");
			String fmodelID=data.getStringExtra("KEY_FOLDER_ID");
			saveBackupPath(serverIndex,nameOfPath,pathType,modelName,modelId,amodelID,vmodelID,fmodelID);
			showBackupPath();
			informBackupPathChanged();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showBackupPath(){
		// Re-reads the saved destination each time, so the same method reflects both saves and
		// removals.
		BackupPathEntity pathEntity=Configurations.getBackupPathEntity(this);
		if(pathEntity!=null){
			AbsRemoteServer server=pathEntity.getServer(this);
			String pathName=pathEntity.namePath;
			String modelName=pathEntity.modelName;
			bindServerIcon(server.getProtocol().getType());
			tv_backup_server.setText(server.getDisplayAddress());
			// The saved name path is passed as both name and id path. The text shown is the result
			// of appending modelName to it.
			SmartPath displayPath=new SmartPath(pathName, pathName, false);
			tv_backup_folder.setText(displayPath.appendPath(modelName));
			// Posted so the scroll runs after the new text is laid out, keeping the start of a
			// long path in view.
			hs_folder.post(new Runnable() {

				@Override
				public void run() {
					hs_folder.fullScroll(View.FOCUS_LEFT);
				}
			});
			// Delete is enabled only while a destination exists. With none, the icon returns to
			// the default and both texts are emptied.
			iv_delete.setEnabled(true);
		}else{
			iv_server.setImageResource(R.drawable.backup_server);
			tv_backup_server.setText("");
			tv_backup_folder.setText("");
			iv_delete.setEnabled(false);
		}
	}

	// Maps the server protocol type code to its icon
	private void bindServerIcon(int type){
		// 1101 and 1102 share one icon. Any code not listed falls back to the same default icon
		// used when no destination is saved.
		switch(type){
			case 1100:
				iv_server.setImageResource(R.drawable.upload_server_ftp);
				break;
			case 1101:
			case 1102:
				iv_server.setImageResource(R.drawable.upload_server_ftps);
				break;
			case 1200:
				iv_server.setImageResource(R.drawable.upload_server_sftp);
				break;
			case 1300:
				iv_server.setImageResource(R.drawable.upload_server_samba);
				break;
			case 1400:
				iv_server.setImageResource(R.drawable.upload_server_webdav);
				break;
			case 1500:
				iv_server.setImageResource(R.drawable.upload_server_nfs);
				break;
		    case 2100:
				iv_server.setImageResource(R.drawable.upload_server_one_drive);
				break;
			case 2200:
				iv_server.setImageResource(R.drawable.upload_server_google_drive);
				break;
			case 2300:
				iv_server.setImageResource(R.drawable.upload_server_dropbox);
				break;
			case 2400:
				iv_server.setImageResource(R.drawable.upload_server_box);
				break;
			case 3100:
				iv_server.setImageResource(R.drawable.upload_server_awss3);
				break;
			case 3200:
				iv_server.setImageResource(R.drawable.upload_server_tengxunyun);
				break;
			case 3300:
				iv_server.setImageResource(R.drawable.upload_server_baiduyun);
				break;
			case 3400:
				iv_server.setImageResource(R.drawable.upload_server_aliyun);
				break;
			case 3500:
				iv_server.setImageResource(R.drawable.upload_server_qiniuyun);
				break;
			case 3600:
				iv_server.setImageResource(R.drawable.upload_server_sugar_sync);
				break;
			default:iv_server.setImageResource(R.drawable.backup_server);
				break;
		}
	}

	private void saveBackupPath(int serverIndex,String pathName,String pathType,String modelName,
			String modelId,String amodelID,String vmodelID,String fmodelID){
		// serverIndex must be a valid index into ServerContainer's list, or get throws
		// IndexOutOfBoundsException. The entity is built from the server's saved string and its
		// identifier together with the picked path and ids.
		AbsRemoteServer server=ServerContainer.getInstance().getServerList().get(serverIndex);
		BackupPathEntity backupPathEntity=new BackupPathEntity(server.saveToString(), server.getServerIdentifier(),
				pathName,pathType,modelName,modelId,amodelID,vmodelID,fmodelID);
		Configurations.setBackupPathEntity(backupPathEntity, this);
	}

	private void removeBackupPath(){
		// Clears the saved value first, so showBackupPath and informBackupPathChanged both read
		// the empty state.
		Configurations.removeBackupPath(this);
		showBackupPath();
		informBackupPathChanged();
	}

	private void informBackupPathChanged(){
		// With a bound service, every auto backup and running task for types 0, 1 and 2 is stopped
		// before the new destination is sent. The category screens return these type values from
		// getType: 2 for folders and 0 for albums.
		if(backupService!=null){
			try {//停止所有任务
				backupService.stopAutoBackup(1);
				backupService.stopAutoBackup(2);
				backupService.stopAutoBackup(0);
				backupService.stopCurrentBackupTask(1);
				backupService.stopCurrentBackupTask(2);
				backupService.stopCurrentBackupTask(0);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			Log.e(TAG, "informBackupPathChanged: backupService not null");
			try {
				BackupPathEntity pathEntity=getBackupPathEntity();
				// After removal the entity is null, so the service drops its path as well.
				if(pathEntity!=null){
					backupService.modifyBackupPath(pathEntity);

				}else{
					backupService.removeBackupPath();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			// The OR keeps isBound true once any bind has succeeded: a true result followed by a
			// false one stays true, so onDestroy still unbinds.
			isBound=bindService(new Intent(this,BackupService.class), mConnection, BIND_AUTO_CREATE) || isBound;
		}
	}
}
