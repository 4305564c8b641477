/*
 * Backs up chosen photo albums as category type 0, a category screen built on ActivityBackupBase.
 * Album choices from ActivitySelectAlbum are saved through Configurations' album setting. They are
 * then handed to the bound backup service as monitor directories for type 0. During a backup,
 * progress events show the current image as a thumbnail inside a round progress ring, and the
 * finish text comes from the static count in Backupnum. Viewing the remote copy opens ActivityMain
 * at the destination's album folder and sets categoryToReopen so the entry screen reopens this
 * one.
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

/**
 * @describe 备份相册界面
 *
 */
public class ActivityBackupPhoto extends ActivityBackupBase{
    private static final String TAG="ActivityBackupPhoto";
    /**
     * Checked in onActivityResult to pick out the album picker's result.
     */
    private static final int REQUEST_CODE=2340;
    protected CircleProgressImageView civ;
    /**
     * Image last loaded into the thumbnail. It is compared on each stage 1 event so a bitmap is
     * loaded only when the image changes.
     */
    protected String currentImagePath;

    @Override
    protected void setbackupednum(int i) {
        // Kept statically in Backupnum for getfinishtext to read.
        Backupnum.LOCAL_PICTURES_backuped=i;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_backup_album);
        civ=(CircleProgressImageView)findViewById(R.id.iv_thumbnail);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            View v=LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi,new LinearLayout(this),false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            TextView tv_title=(TextView)v.findViewById(R.id.tv_title);
            tv_title.setText(R.string.backup_albums);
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
     * A null map is ignored. Otherwise the albums are saved, their count is shown and the same map
     * is sent to the service. A failing remote call is only logged.
     */
    protected void onFoldersSelected(HashMap<String, String> folderPaths) {
        if(folderPaths==null){
            return;
        }
        saveBackupFolders(folderPaths);
        item_select_folder.setContent(getString(R.string.backup_album_count, folderPaths.size()));
        try {
            backupService.modifyMonitorDirectories(getType(), folderPaths);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showBackupFolders(){
        // Albums use their own Configurations setting instead of the type-keyed monitor path the
        // folder screen reads. Nothing is shown when no albums are saved.
        HashMap<String, String> folderPaths=Configurations.getBackupAlbumPaths(this);
        if(folderPaths!=null && folderPaths.size()>0){
            item_select_folder.setContent(getString(R.string.backup_album_count, folderPaths.size()));

        }
    }

    @Override
    protected void saveBackupFolders(HashMap<String, String> folderPaths) {
        Configurations.setBackupAlbumPaths(folderPaths, this);

    }

    @Override
    protected void inspectRemoteFolders() {
        BackupPathEntity pathEntity=Configurations.getBackupPathEntity(this);
        SmartPath folderPath=pathEntity.getCategoryPath(getType());
        // The server index is looked up from the saved server identifier on each call.
        int serverIndex=ServerContainer.getInstance().findServerIndex(pathEntity.serverId);
        Intent intent =new Intent(this,ActivityMain.class);
        // Reuses ActivityMain if it is already in the task and closes the screens above it, this
        // one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ActivityMain.KEY_SERVER_INDEX, serverIndex);
        intent.putExtra(ActivityMain.KEY_FOLDER_NAME_PATH, folderPath.namePath());
        intent.putExtra(ActivityMain.KEY_FOLDER_ID_PATH, folderPath.idPath());

        // Set before startActivity so the recreated entry screen reopens the album screen.
        categoryToReopen=1;
        startActivity(intent);
    }

    @Override
    protected void selectFolders() {
        Intent intent=new Intent(this,ActivitySelectAlbum.class);
        startActivityForResult(intent, REQUEST_CODE);

    }

    @Override
    protected String getfinishtext() {
        // -1 gives the server-not-found text and 0 gives the all-done text. A positive count gives
        // the photo count: 12 gives backup_photos_count with 12.
        if(Backupnum.LOCAL_PICTURES_backuped!=-1){
            return Backupnum.LOCAL_PICTURES_backuped>0?getString(R.string.backup_photos_count, Backupnum.LOCAL_PICTURES_backuped)
                    :getString(R.string.backup_all_success);
        }else{
            return getString(R.string.task_error_server_not_found);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_CODE){
            // Only RESULT_FOLDERS_SELECTED with a map under INTENT_NAME changes the albums. Other
            // results are ignored.
            if(resultCode==ActivitySelectAlbum.RESULT_FOLDERS_SELECTED && data!=null){
                onFoldersSelected((HashMap<String, String>) data.getSerializableExtra(ActivitySelectAlbum.INTENT_NAME));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onReceiveProgress(int event, int stage, String imagePath,
                                     int progress) {
        super.onReceiveProgress(event, stage, imagePath, progress);
        // Only stage 1 events load a changed image and move the ring. The image is requested at
        // twice the view's width and height.
        if(stage==1){
            if(TextUtils.isEmpty(currentImagePath) || !imagePath.equals(currentImagePath)){
                currentImagePath=imagePath;
                ImageLoader.getInstance(this).bindLocalBitmap(imagePath, civ, civ.getWidth()*2, civ.getHeight()*2);
            }
            civ.setProgress(progress);
        }else if(progress==100 && TextUtils.isEmpty(currentImagePath)){
            ImageLoader.getInstance(this).bindLocalBitmap(imagePath, civ, civ.getWidth()*2, civ.getHeight()*2);
        }

    }    	

    @Override
    protected boolean checkBackupFolders(){
        // A null map and an empty map both show a toast and block the backup.
        HashMap<String, String> folderPaths=Configurations.getBackupAlbumPaths(this);
        if(folderPaths==null || folderPaths.size()==0){
            Toast.makeText(this, R.string.backup_watch_album_not_set, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    int getType() {
        // 0 selects the album category for the service and for the destination's category path.
        return 0;

    }

}
