/*
 * Lists local folders that hold videos, keyed by absolute folder path, and lets the user pick
 * which ones to back up and under which remote folder name. The caller passes in two maps. One
 * maps each folder path to its video paths. The other, pathMap, records each picked local path
 * against its remote name. Both maps are changed in place, so the caller sees every change. The
 * constructor adds empty entries for the camera albums, and generateKeyList must then run before
 * rows are drawn, because getView reads keyList by position. Picking a folder whose name clashes
 * with a remote name already chosen opens a merge-or-rename dialog chain.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterSelectLocalVideoFolder extends BaseAdapter {
    private Context context;

    class ViewHolder {
        ImageView iv_thumbnail;
        ImageView iv_select;
        TextView tv_count;
        TextView tv_name;
    }

    private List<String> keyList = new ArrayList<>();   // 保存在keyList中的字符串是文件夹绝对路径
    private Map<String, List<String>> albumsAndVideos;
    /**
     * Selected folders: the key is the local absolute path and the value is the remote folder name
     * it will be backed up into. Keys drive the check marks and values drive the duplicate-name
     * check.
     */
    private HashMap<String,String> pathMap;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * The constructor replaces this with the display width, which is then used as both width and
     * height of each requested thumbnail.
     */
    private int imageViewWidth = 100;
    private ImageLoader mLoader;
    private String systemAlbumPath;
    private String sdCardAlbumPath;
    private static final String TAG = "VideoFolder";
    private boolean isGridViewIdle = true;  // 当前是否处于空闲状态

    public AdapterSelectLocalVideoFolder(Context context, Map<String, List<String>> albumsAndVideos, HashMap<String, String> pathMap) {
        this.context = context;
        this.albumsAndVideos = albumsAndVideos;
        this.pathMap = pathMap;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        imageViewWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        mLoader = ImageLoader.getInstance(context);

        systemAlbumPath = getSystemAlbumPath();
        sdCardAlbumPath = getSdCardAlbumPath();
        // Camera albums are added with an empty list when no videos were found, so they still
        // appear as rows, showing a count of 0.
        if (!this.albumsAndVideos.containsKey(systemAlbumPath))
            this.albumsAndVideos.put(systemAlbumPath, new ArrayList<>());
        // The SD-card album is added only when a card is present and its DCIM/Camera directory
        // exists; otherwise getSdCardAlbumPath returned null.
        if (!TextUtils.isEmpty(sdCardAlbumPath) && !this.albumsAndVideos.containsKey(sdCardAlbumPath))
            this.albumsAndVideos.put(sdCardAlbumPath,new ArrayList<>());
    }

    // 获取系统相册绝对路径（无分隔符）
    private String getSystemAlbumPath() {
        String resultPath;
        String parentDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();
        // getAbsolutePath gives the path without a trailing separator, which the checkIs*Album
        // comparisons rely on.
        resultPath = new File(parentDir, "Camera").getAbsolutePath();
        return resultPath;
    }

    // 获取SD卡相册绝对路径（无分隔符）
    private String getSdCardAlbumPath(){
        String resultPath;
        // Returns null when no card is present or the directory is missing, and then
        // checkIsSdCardAlbum returns false for every path.
        if (MyLocalHostServer.getInstance().isHasSdcard()) {
            String sdFoler = MyLocalHostServer.getInstance().getSdcardRootDir().appendPath(
                    "DCIM/Camera");
            File dir = new File(sdFoler);
            if (dir.exists()) {
                resultPath = dir.getAbsolutePath();

                return resultPath;
            }
        }
        return null;
    }


    @Override
    public int getCount() {
        // Counts map entries, while getView and getItem index keyList. The two agree only after
        // generateKeyList has run since the map's keys last changed.
        return albumsAndVideos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the list of video paths for the folder at this position.
        return albumsAndVideos.get(keyList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_backup_select_video_folder,
                    null);
            ImageView imageView = view.findViewById(R.id.imageView);
            ImageView iv_select = view.findViewById(R.id.iv_select);
            TextView tv_name = view.findViewById(R.id.tv_folder_name);
            TextView tv_count = view.findViewById(R.id.tv_count);
            holder.iv_thumbnail = imageView;
            holder.iv_select = iv_select;
            holder.tv_name = tv_name;
            holder.tv_count = tv_count;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        String path = keyList.get(position);

        //设置是否选中
        holder.iv_select.setSelected(checkIsInSelectedSet(path));
        //设置显示的文件夹名
        holder.tv_name.setText(FileUtil.getFolderName(path));
        // Both camera albums get a distinct name colour from ordinary folders.
        if (checkIsSystemAlbum(path) || checkIsSdCardAlbum(path)){
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.backup_folder_name_txt_system_album));
        }else{
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.backup_folder_name_txt));
        }


        List<String> paths = albumsAndVideos.get(path);
        // Empty folders, such as a camera album added by the constructor, clear the thumbnail and
        // its tag so a recycled row does not keep another folder's image.
        if (paths == null || paths.size() == 0) {
            holder.tv_count.setText("0");
            holder.iv_thumbnail.setImageBitmap(null);
            holder.iv_thumbnail.setTag(null);
        } else {
            holder.tv_count.setText(String.valueOf(paths.size()));
            // The first video in the folder's list supplies the thumbnail.
            String uri = paths.get(0);
            // iv_thumbnail原来已经加载了视频帧，需要先保存imageView中的tag(实际为bitmap对应的路径)
            // 用于比较是否需要加载bitmap
            String tag = (String) holder.iv_thumbnail.getTag();
            // When the tag already equals this uri, the row already shows this thumbnail and
            // nothing is reloaded.
            if (!uri.equals(tag)) {
                Log.i(TAG, "uri = " + uri + "; tag = " + tag);
                holder.iv_thumbnail.setImageBitmap(null);
                holder.iv_thumbnail.setTag(null);
                Bitmap bitmap = mLoader.loadBitmapFromMemCache(uri, imageViewWidth, imageViewWidth);
                if (bitmap != null) {
                    Log.i(TAG, "found in memory cache");
                    holder.iv_thumbnail.setImageBitmap(bitmap);
                } else {
                    // While the grid is scrolling, no load starts and the thumbnail stays blank
                    // until getView runs again with the flag true. Bitmaps already in the memory
                    // cache are still shown above.
                    if (isGridViewIdle) {
                        ImageLoader mImageLoader = ImageLoader.getInstance(context);
                        mImageLoader.bindLocalVideoThumbnail(uri, holder.iv_thumbnail, imageViewWidth, imageViewWidth);
                    }
                }
            }
        }
        return view;
    }


    /**
     * Decides whether getView may start thumbnail loads for images missing from the memory cache.
     */
    public void setGridViewIdle(boolean isGridViewIdle) {
        this.isGridViewIdle = isGridViewIdle;
    }

    /**
     * Camera album keys are inserted at index 0 so they lead the list, and the rest follow in the
     * map's iteration order. If both albums exist, whichever the map yields later ends up first.
     */
    public void generateKeyList() {
        keyList.clear();
        for (String key:albumsAndVideos.keySet()){
            if (checkIsSdCardAlbum(key) || checkIsSystemAlbum(key)){
                keyList.add(0,key);
            }else{
                keyList.add(key);
            }
        }
    }

    //检查当前路径是否是系统默认相册路径
    private boolean checkIsSystemAlbum(String path){
        if (TextUtils.isEmpty(path))    return false;
        String temp = path;
        // Strips one trailing separator, so ".../DCIM/Camera/" matches the stored path that has
        // none.
        if (temp.endsWith(File.separator)){
            temp = temp.substring(0,temp.length() - 1);
        }
        if (systemAlbumPath.equals(temp)){
            return true;
        }else{
            return false;
        }
    }

    //检查当前SD卡路径是否是系统默认相册路径(无SD卡返回false)
    private boolean checkIsSdCardAlbum(String path){
        // Without an SD-card album, no path matches.
        if (TextUtils.isEmpty(sdCardAlbumPath))    return false;
        if (TextUtils.isEmpty(path))    return false;
        String temp = path;
        if (temp.endsWith(File.separator)){
            temp = temp.substring(0,temp.length() - 1);
        }
        if (sdCardAlbumPath.equals(temp)){
            return true;
        }else{
            return false;
        }
    }

    //判断当前文件夹（绝对路径）是否被选中
    private boolean checkIsInSelectedSet(String path){
        return pathMap.keySet().contains(path);
    }

    //判断远程主机是否已经存在当前路径下重名文件夹
    private boolean checkIsRemoteFolderExists(String folderPath){
        // Checks remote names, which are the values, not local paths. Two different local folders
        // with the same last path segment therefore collide here.
        return pathMap.values().contains(folderPath);
    }

    /**
     * Tapping a row removes its selection, adds it under its own folder name, or, on a name clash,
     * defers the decision to dialogs.
     */
    public void toggleSelection(int position){
        String path = keyList.get(position);
        //若当前文件夹已选中，点击后取消选中
        if(checkIsInSelectedSet(path)){
            pathMap.remove(path);
        }else{//若当前文件夹未被选中，点击后检测远程路径是否存在同名文件夹
            String folderName = FileUtil.getFolderName(path);
            if (checkIsRemoteFolderExists(folderName)){
                promptReduplicatedFolder(path,folderName);
            }else{//没有重名文件夹，直接加入
                pathMap.put(path,folderName);
            }
        }
        // Runs right away. When a dialog is shown, the selection is added later by the dialog
        // callbacks, which refresh the list themselves.
        notifyDataSetChanged();
    }

    /**
     * Confirm maps the path to the existing remote name, so both folders back up into it. Cancel
     * opens promptNewDir to type a different name.
     */
    private void promptReduplicatedFolder(String path,String folder){
        DialogAlert.CancelCallback lc = new DialogAlert.CancelCallback() {
            @Override
            public void cancel() {
                promptNewDir(path,folder);
            }
        };

        DialogAlert.ConfirmCallback l = new DialogAlert.ConfirmCallback() {
            @Override
            public void confirm() {
                pathMap.put(path,folder);
                notifyDataSetChanged();
            }
        };
        new DialogAlert.Builder(context)
                .setTitle(context.getString(R.string.backup_select_prompt_dir_exists, folder))
                .showSubTitle(R.string.backup_select_prompt_whether_merge)
                .showBoldText(false)
                .setCancelPrompt(R.string.backup_select_prompt_customized_dir_name)
                .setConfirmPrompt(R.string.backup_select_prompt_merge)
                .setCancelCallback(lc)
                .setConfirmCallback(l)
                .show();
    }

    private void promptNewDir(String path,String folder){
        DialogEditText.ConfirmCallback l = new DialogEditText.ConfirmCallback() {
            @Override
            public void confirm(CharSequence newPath) {
                // An illegal name only shows a toast and leaves the folder unselected.
                if (!FileUtil.isFolderLegal(newPath)) {
                    Toast.makeText(context, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
                } else {
                    // A typed name that is also taken loops back to the merge dialog, still
                    // offering the original folder name. The user can repeat until a free name is
                    // given or they choose to merge.
                    if (checkIsRemoteFolderExists(newPath.toString())){
                        promptReduplicatedFolder(path,folder);
                    }else{
                        pathMap.put(path,newPath.toString());
                        notifyDataSetChanged();
                    }
                }
            }
        };
        // The edit box starts filled with the folder's own name.
        new DialogEditText.Builder(context)
                .setTitle(R.string.backup_select_prompt_set_new_dir)
                .showBoldText(false)
                .setContentText(folder)
                .setConfirmCallback(l)
                .show();
    }

    //检查文件夹列表是否已经全部被选中
    public boolean isAllSelected(){
        // With an empty keyList the loop does nothing and this returns true.
        if (keyList == null) return  false;
        for (int i = 0; i < keyList.size(); i ++){
            if (!checkIsInSelectedSet(keyList.get(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike toggleSelection, this shows no dialog. Each unselected folder is mapped to its own
     * folder name, even when another selection already uses that name.
     */
    public void selectAll(){
        if (keyList == null)    return;
        for (int i = 0; i < keyList.size(); i++) {
            String path = keyList.get(i);
            if (!checkIsInSelectedSet(path)){
                String folderName = FileUtil.getFolderName(path);
                pathMap.put(path,folderName);
            }

        }
        notifyDataSetChanged();
    }

    public void unSelectAll(){
        if (pathMap == null)    return;
        // Clears the caller's map as well, since the adapter holds the same instance.
        pathMap.clear();
        notifyDataSetChanged();
    }



}
