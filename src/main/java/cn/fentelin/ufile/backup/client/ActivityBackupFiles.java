/*
 * Backs up chosen local folders as category type 2, one of the category screens built on
 * ActivityBackupBase. Folder choices come back from ActivitySelectedLocalFolders. They are saved
 * in Configurations under type 2 and pushed to the bound backup service as monitor directories.
 * Progress events update a round progress view with the current file's icon, name and percentage,
 * and the finish text is built from the static count in Backupnum. Viewing the remote copy jumps
 * to ActivityMain at the destination's folder for this type and sets categoryToReopen so the entry
 * screen reopens this one.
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

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.util.Backupnum;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.widgets.controls.CircleProgressFrameLayout;

import java.io.File;
import java.util.HashMap;

/**
 * @describe 备份文件夹界面
 *
 */
public class ActivityBackupFiles extends ActivityBackupBase{

    /**
     * Checked in onActivityResult to tell the folder picker's result apart from any other.
     */
    private static final int REQUEST_CODE=2340;

    protected CircleProgressFrameLayout cfl;
    /**
     * Path of the file the view currently shows. It is compared on each progress event so the file
     * is looked up only when the path changes.
     */
    protected String currentFilePath;

    @Override
    protected void setbackupednum(int i) {
        // Stored statically in Backupnum, where getfinishtext reads it back.
        Backupnum.LOCAL_FILES_backuped=i;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_backup_folder);
        cfl=(CircleProgressFrameLayout)findViewById(R.id.iv_thumbnail);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            View v=LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi,new LinearLayout(this),false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            TextView tv_title=(TextView)v.findViewById(R.id.tv_title);
            tv_title.setText(R.string.backup_folders);
            ImageView iv_back=(ImageView)v.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * A null map is ignored. Otherwise the map is saved first, then its size is shown, then the
     * service gets the same map. A failing remote call is only logged, and the saved folders stay.
     */
    protected void onFoldersSelected(HashMap<String, String> folderPaths) {
        if(folderPaths==null){
            return;
        }
        saveBackupFolders(folderPaths);
        item_select_folder.setContent(getString(R.string.backup_folder_count, folderPaths.size()));
        try {
            backupService.modifyMonitorDirectories(getType(), folderPaths);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showBackupFolders(){
        // When no folders are saved, the row text is left as it is.
        HashMap<String, String> folderPaths=Configurations.getBackupMonitorPath(this,getType());
        if(folderPaths!=null && folderPaths.size()>0){
            item_select_folder.setContent(getString(R.string.backup_folder_count, folderPaths.size()));

        }
    }

    @Override
    protected void saveBackupFolders(HashMap<String, String> folderPaths) {
        Configurations.setBackupMonitorPath(this, folderPaths, getType());
    }

    @Override
    protected void inspectRemoteFolders() {
        BackupPathEntity pathEntity=Configurations.getBackupPathEntity(this);
        SmartPath folderPath=pathEntity.getCategoryPath(getType());
        // The server index is looked up from the saved server identifier on each call.
        int serverIndex=ServerContainer.getInstance().findServerIndex(pathEntity.serverId);
        Intent intent =new Intent(this,ActivityMain.class);
        // SINGLE_TOP with CLEAR_TOP reuses an ActivityMain already in the task and closes the
        // screens above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ActivityMain.KEY_SERVER_INDEX, serverIndex);
        intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, folderPath.namePath());
        intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, folderPath.idPath());
        // Must be set before startActivity so the entry screen, when created again, reopens this
        // folder screen.
        categoryToReopen=3;
        startActivity(intent);
    }

    @Override
    protected void selectFolders() {
        Intent intent=new Intent(this,ActivitySelectedLocalFolders.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected String getfinishtext() {
        // -1 gives the server-not-found text and 0 gives the all-done text. A positive count fills
        // the count string: 5 gives backup_files_count with 5.
        if(Backupnum.LOCAL_FILES_backuped!=-1){
            return Backupnum.LOCAL_FILES_backuped>0?getString(R.string.backup_files_count, Backupnum.LOCAL_FILES_backuped)
                    :getString(R.string.backup_all_success);
        }else{
            return getString(R.string.task_error_server_not_found);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_CODE){
            // Only RESULT_FOLDERS_SELECTED with a map under INTENT_NAME changes the folders. Any
            // other result leaves the settings as they were.
            if(resultCode==ActivitySelectedLocalFolders.RESULT_FOLDERS_SELECTED && data!=null){
                onFoldersSelected((HashMap<String, String>) data.getSerializableExtra(ActivitySelectAlbum.INTENT_NAME));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onReceiveProgress(int event, int stage, String filePath,
                                     int progress) {
        // The base class handles the event first; this override only updates the view.
        super.onReceiveProgress(event, stage, filePath, progress);

        // Icon and name change only when a new path arrives. currentFilePath is set even when the
        // file does not exist, so a missing file is checked once per path and not on every event.
        if(TextUtils.isEmpty(currentFilePath) || !filePath.equals(currentFilePath)){
            currentFilePath=filePath;
            File file=new File(filePath);
            if(file.exists()){
                cfl.setDrawableId(FileUtil.getResIdForExtension(filePath, file.isDirectory()));
                cfl.setText(FileUtil.getFileNameFromPath(filePath));
            }

        }
        // Progress is applied on every event, whether or not the path changed.
        cfl.setProgress(progress);

    }    	

    @Override
    protected boolean checkBackupFolders(){
        HashMap<String, String> folderPaths=Configurations.getBackupMonitorPath(this,getType());
        // A null map and an empty map both block the backup with a toast and a false result.
        if(folderPaths==null || folderPaths.size()==0){
            Toast.makeText(this, R.string.backup_watch_folder_not_set, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }



    @Override
    int getType() {
        // 2 selects this category for Configurations' monitor paths, for the service and for the
        // destination's category path.
        return 2;
    }
}
