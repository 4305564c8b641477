/*
 * Base fragment for browsing one folder's entries in mFileList, shown either as a list (lv_files
 * with adapterFile) or as a grid (lv_files_r with adapterFile_r). Both click listeners follow the
 * same rule. In view mode, folders go to the subclass's openFolder. Other files go to the video,
 * audio or image preview, or to previewFile. In every other mode a click toggles the item in the
 * shared selection held by MySubjects. The previews hand their sibling files to the next activity
 * through shared singletons or static lists, so those must be filled before startActivity. A pinch
 * on the grid changes its column count.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityPhotoSlide;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.adapter.AdapterFile_r;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.model.VideoHistoryItem;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.ufile.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FragmentFiles extends Fragment {

    private static final String TAG = "FRAGMENT_FILES";
    /**
     * Static, so every instance shares these two lists; previewImage clears and refills both
     * together, so index i in one matches index i in the other.
     */
    public static ArrayList<PhotoThumbnail> photoThumbnails = new ArrayList<>();
    public static ArrayList<ImageShowModel> imageShowModels = new ArrayList<>();
    /**
     * List-mode view and adapter; the grid-mode pair follows, and refreshData notifies both
     * adapters.
     */
    protected SwipeMenuAutoRefreshListView lv_files;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView lv_files_r;
    protected AdapterFile adapterFile;
    protected AdapterFile_r adapterFile_r;
    protected AbsServer mServer;
    protected SmartPath mDirs;
    protected FileOpen fileOpen=null;
    /**
     * Column count given to GridLayoutManager; realSpancount, passed to the adapter, starts one
     * lower, and the pinch handler changes both together so that gap of one is kept.
     */
    protected int spancount = 3;
    protected int realSpancount = spancount - 1;
    protected int showmode=0;


    /**
     * Replaces the shared selection with every video file in mFileList, in list order, then looks
     * up saved playback history for the clicked file and starts VideoPreview.
     */
    public void previewVideo(AbsFile videoModel, int type) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i).isFile()&&FileUtil.checkVideoName(mFileList.get(i).getFileName()))
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(mFileList.get(i));
        }
        VideoHistoryItem tag_video = null;
        // Type 0 matches history by name plus a catalog key; every other type matches by name
        // alone.
        if(type==0){
            // The catalog key joins the current remote server's saved string, a fresh SmartPath's
            // name path and its id path, with single spaces between them.
            String catalog = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().saveToString() + " " +new SmartPath().namePath()+' '+ new SmartPath().idPath();
            Log.e(TAG, "VideoHistoryItem01: "+videoModel.getFullPath().nameString() +"||"+ MySubjects.getInstance().getUserFileSubject().getUserFiles().size());
            tag_video = VideoHistoryContainer.getInstance().findhistory(videoModel.getFullPath().nameString(),catalog);
        }else{
            tag_video = VideoHistoryContainer.getInstance().findhistory(videoModel.getFullPath().nameString());
        }
        Intent intent = new Intent(getActivity(), VideoPreview.class);
        intent.putExtra("name", videoModel.getFileName());
        // The tag_position extra is added only when history was found; otherwise the intent
        // carries no position at all.
        if (tag_video != null) {
            Log.e(TAG, "onDestroy: "+tag_video.toString() );
            intent.putExtra("tag_position", tag_video.getCurrPosition());
        }
        intent.putExtra("type", type);
        this.startActivity(intent);
    }

    /**
     * Unlike previewVideo, this copies all of mFileList into the selection, including folders and
     * non-audio files.
     */
    public void previewAudio(AbsFile file, int type) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(mFileList);
        Intent intent = new Intent(getActivity(), AudioPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", type);
        this.startActivity(intent);
    }

    /**
     * Builds parallel thumbnail and display lists from every entry whose extension code is 11, and
     * finds the clicked file's index among those entries only.
     */
    public void previewImage(AbsFile file, int type) {
        photoThumbnails.clear();
        imageShowModels.clear();
        // Stays 0 when no entry matches; when several entries share the clicked file's name and
        // id, the last one wins, because each match overwrites it.
        int currentIndex = 0;
        for (AbsFile currFile : mFileList) {
            if (FileUtil.getFileExtension(currFile) == 11) {
                photoThumbnails.add(new PhotoThumbnail(currFile.getFullPath()));
                imageShowModels.add(new ImageShowModel(currFile.getFileName(),currFile.getFileTime()));
                // 同名同ID的文件视为当前预览的文件
                if (file.getFileName().equals(currFile.getFileName())
                        && file.getFileId().equals(currFile.getFileId()))
                    currentIndex = photoThumbnails.size() - 1;
            }
        }
        // The slide activity is given the lists through its static fields, while only the index
        // and flags travel in the intent.
        ActivityPhotoSlide.thumbnailList.clear();
        ActivityPhotoSlide.thumbnailList.addAll(photoThumbnails);
        ActivityPhotoSlide.imageShowModels.clear();
        ActivityPhotoSlide.imageShowModels.addAll(imageShowModels);
        Intent intent = new Intent(getContext(), ActivityPhotoSlide.class);
        // mServer must be set before an image preview, since its saved string is read here.
        intent.putExtra(ActivityPhotoSlide.SERVER_STR, mServer.saveToString());
        intent.putExtra(ActivityPhotoSlide.THUMBNAIL_INDEX, currentIndex);
        intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, true);
        intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, false);
        intent.putExtra(ActivityPhotoSlide.TAG_TYPE, type);
        this.startActivity(intent);
    }


    /**
     * Entries of the current folder, read by the previews, the all-selected check and the image
     * loaders; getCurrentFiles returns this same list, not a copy.
     */
    protected List<AbsFile> mFileList = new ArrayList<>();

    /**
     * Grid click handler. In view mode a click opens the item; in any other mode it toggles
     * selection.
     */
    AdapterFile_r.OnItemClickListener_r itemClickListener_r = new AdapterFile_r.OnItemClickListener_r() {
        @Override
        public void onItemClick(View view, int position, AbsFile selectedFile, int from) {
            if (null == selectedFile)
                return;
            if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                if (selectedFile.isDirectory())
                    openFolder(selectedFile);
                else if (null == FileUtil.hasAlways(FileUtil.getFileExtensionChar(selectedFile.getFileName()), getContext())) {
                    // Video is checked before audio, and audio before image, so a name matching
                    // more than one check goes to the first.
                    if (FileUtil.checkVideoName(selectedFile.getFileName()))
                        previewVideo(selectedFile, from);
                    else if (FileUtil.checkAudioName(selectedFile.getFileName()))
                        previewAudio(selectedFile, from);
                    else if (FileUtil.checkImageName(selectedFile.getFileName()))
                        previewImage(selectedFile, from);
                    else
                        previewFile(selectedFile);
                } else
                    previewFile(selectedFile);
            } else {
                MySubjects.getInstance().getSelectFileSubject().toggle(selectedFile);
                // Compares counts only: with 5 entries and 4 selected, toggling the fifth gives 5
                // == 5, so the flag becomes true.
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                // Notify runs after the flag is set, so observers see the toggled item and the
                // flag together.
                MySubjects.getInstance().getSelectFileSubject().Notify();
                adapterFile_r.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemLongClick(View view, int position, AbsFile selectedFile, int from) {
            // A long press opens the detail dialog in any mode, without changing the selection.
            new DialogFileDetail(getActivity(), selectedFile, R.style.customizedDialog).show();
        }
    };

    /**
     * RecyclerView throws if its adapter is notified while it computes layout. In that case both
     * notifications are posted 500 ms later, and the delayed task does not check again.
     */
    public void refreshData() {
        if (lv_files_r.isComputingLayout()){
            lv_files_r.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapterFile.notifyDataSetChanged();
                    adapterFile_r.notifyDataSetChanged();
                }
            },500);
        }else{
            adapterFile.notifyDataSetChanged();
            adapterFile_r.notifyDataSetChanged();
        }

    }

    public List<AbsFile> getCurrentFiles() {
        return mFileList;
    }

    /**
     * Walks the half-open range [start, end) and skips indexes outside mFileList, so callers may
     * pass raw visible positions without clamping them.
     */
    protected void loadImages(int start, int end) {
        for (int i = start; i <= end - 1; i++) {

            if (i < 0 || i >= mFileList.size())
                continue;

            AbsFile currFile = mFileList.get(i);
            if (FileUtil.getFileExtension(currFile) != 11)
                continue;

            RequestImageEntity entity = new RequestImageEntity();
            entity.server = currFile.getAttachedServer();
            entity.path = currFile.getFullPath();
            // Only an ImageView currently tagged with this file's identifier gets a load; rows
            // that are not on screen are skipped.
            ImageView imageView = lv_files.findViewWithTag(entity.getIdentifier());
            if (imageView == null)
                continue;

            entity.imageView = imageView;
            // Requested size is twice 40 dp per side; at density 3, for example, 40 dp is 120 px,
            // so 240 px is requested.
            entity.reqHeight = DensityUtil.dip2px(getContext(), 40) * 2;
            entity.reqWidth = DensityUtil.dip2px(getContext(), 40) * 2;
            entity.loadingResId = R.drawable.list_file_photo;
            ImageLoader.getInstance().bindBitmap(entity);
        }
    }
    /**
     * Grid version of loadImages: it searches lv_files_r, asks for twice 200 dp per side (800 px
     * at density 2) and passes true to bindBitmap.
     */
    protected void loadImages_r(int start, int end) {
        for (int i = start; i <= end - 1; i++) {

            if (i < 0 || i >= mFileList.size())
                continue;

            AbsFile currFile = mFileList.get(i);
            if (FileUtil.getFileExtension(currFile) != 11)
                continue;

            RequestImageEntity entity = new RequestImageEntity();
            entity.server = currFile.getAttachedServer();
            entity.path = currFile.getFullPath();
            ImageView imageView = lv_files_r.findViewWithTag(entity.getIdentifier());
            if (imageView == null)
                continue;

            entity.imageView = imageView;
            entity.reqHeight = DensityUtil.dip2px(getContext(), 200) * 2;
            entity.reqWidth = DensityUtil.dip2px(getContext(), 200) * 2;
            entity.loadingResId = R.drawable.list_file_photo;
            ImageLoader.getInstance().bindBitmap(entity,true);
        }
    }


    /**
     * List-mode click handler; from is handed to the previews as their type argument.
     */
    class SimpleItemClickListener implements AdapterView.OnItemClickListener {

        int from;

        public SimpleItemClickListener(int from) {
            this.from = from;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions at or past the adapter's count are ignored before getItem is called.
            if (parent.getAdapter().getCount() <= position) {
                return;
            }

            AbsFile selectedFile = (AbsFile) parent.getAdapter().getItem(position);
            if (null == selectedFile)
                return;
            Log.e(TAG, "mdoe:::" + MySubjects.getInstance().getModeSubject().getMode());
            if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                if (selectedFile.isDirectory())
                    openFolder(selectedFile);
                else if (null == FileUtil.hasAlways(FileUtil.getFileExtensionChar(selectedFile.getFileName()), getContext())) {
                    if (FileUtil.checkVideoName(selectedFile.getFileName()))
                        previewVideo(selectedFile, from);//from是所属页的
                    else if (FileUtil.checkAudioName(selectedFile.getFileName()))
                        previewAudio(selectedFile, from);
                    else if (FileUtil.checkImageName(selectedFile.getFileName()))
                        previewImage(selectedFile, from);
                    else
                        previewFile(selectedFile);
                } else
                    previewFile(selectedFile);
            } else {
                MySubjects.getInstance().getSelectFileSubject().toggle(selectedFile);
                MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == mFileList.size());
                MySubjects.getInstance().getSelectFileSubject().Notify();
                // Only the list adapter is refreshed here, while the grid handler refreshes only
                // the grid adapter.
                adapterFile.notifyDataSetChanged();
            }
        }
    }
    /**
     * Pinch handler for the grid. nLenStart holds the finger distance at the last step, and
     * path_move is the change in pixels needed to move one step.
     */
    protected View.OnTouchListener lv_files_r_t = new View.OnTouchListener() {

        private double nLenStart = 0;
        double path_move = 100;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int m_nPointerCount = event.getPointerCount();
            int nAction = event.getAction();
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && m_nPointerCount == 2) {

                for (int i = 0; i < m_nPointerCount; i++) {
                    float x = event.getX(i);
                    float y = event.getY(i);

                    Point point = new Point((int) x, (int) y);
                }
                int nLenSqrX = (int) event.getX(0) - (int) event.getX(1);
                int nLenSqrY = (int) event.getY(0) - (int) event.getY(1);
                nLenSqrX = Math.abs(nLenSqrX);
                nLenSqrY = Math.abs(nLenSqrY);

                // The distance uses coordinates truncated to int, so it is in whole pixels.
                nLenStart = Math.sqrt((double) nLenSqrX * nLenSqrX + (double) nLenSqrY * nLenSqrY);
            } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && m_nPointerCount == 2) {
                // Lifting one of two fingers clears the baseline, so the next two-finger move
                // starts from its own distance.
                nLenStart = 0;
            } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && m_nPointerCount == 2) {
                for (int i = 0; i < m_nPointerCount; i++) {
                    float x = event.getX(i);
                    float y = event.getY(i);

                    Point point = new Point((int) x, (int) y);
                }
                int nLenSqrX = (int) event.getX(0) - (int) event.getX(1);
                int nLenSqrY = (int) event.getY(0) - (int) event.getY(1);

                nLenSqrX = Math.abs(nLenSqrX);
                nLenSqrY = Math.abs(nLenSqrY);

                double nLenEnd = Math.sqrt((double) nLenSqrX * nLenSqrX + (double) nLenSqrY * nLenSqrY);
                // A zero baseline, such as one just cleared, takes the current distance, so that
                // move measures 0 and changes nothing.
                if (nLenStart == 0) {
                    nLenStart = nLenEnd;
                }
                double path = nLenEnd - nLenStart;

                // Spreading the fingers: for example, a start of 300 and an end of 420 gives a
                // path of 120, which is over 100, so there is one column fewer. The baseline
                // resets after each step, so one long gesture can step several times.
                if (path > path_move) {
                    nLenStart = nLenEnd;
                    // realSpancount cannot go below 1, so spancount stays at 2 or more.
                    if (realSpancount > 1) {
                        realSpancount--;
                        spancount--;
                        adapterFile_r.setSpancount(realSpancount);
                        // A new GridLayoutManager is set, because the column count is passed only
                        // through its constructor here.
                        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spancount);
                        lv_files_r.setLayoutManager(layoutManager);
                        Log.e(TAG, "onTouch111: " + realSpancount + "||" + spancount);
                    }
                } else if (path < -path_move) {
                    nLenStart = nLenEnd;
                    // Pinching in: the integer division comes first, so on a 1080 px screen with 2
                    // columns, 540 * 0.576 gives 311. A column is added only while that width
                    // exceeds 20 dp and realSpancount is below 3, which caps spancount at 4.
                    int width = (int) (ScreenUtil.getScreenWidth(getContext()) / realSpancount * 0.576);
                    if (width > ScreenUtil.dip2px(getContext(), 20) && realSpancount < 3) {
                        Log.e(TAG, "onTouch222: " + realSpancount + "||" + spancount);
                        realSpancount++;
                        spancount++;
                        adapterFile_r.setSpancount(realSpancount);
                        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spancount);
                        lv_files_r.setLayoutManager(layoutManager);
                    }
                }
            }
            // Returning false leaves the event to the grid, so scrolling and clicks still work
            // during a pinch.
            return false;
        }
    };



    /**
     * Called by both click handlers for folders in view mode.
     */
    public abstract void openFolder(AbsFile selectedFile);


    /**
     * Finds the apps that can view this file type. It creates an empty file named mytext plus the
     * extension in the UFile folder of external storage, or reuses it if it exists. It then
     * queries ACTION_VIEW activities for that file's URI. If creation fails, the stack trace is
     * printed and the query still runs.
     */
    public List<ResolveInfo> getOpenApps(AbsFile selectedFile) {
        String extension = FileUtil.getFileExtensionChar(selectedFile);
        String filePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile" + File.separator + "mytext"+extension;
        //第一步，创建文件
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();//创建文件
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //2、获取临时文件的uri
        File file2 = new File(filePath);
        Uri uri = null;
        // A content URI from FileProvider is used on API 24 and above, and a plain file URI below;
        // getUriForFile throws if the path is not one the provider declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getActivity(), "cn.fentelin.ufile.provider", file2);
        } else {
            uri = Uri.fromFile(file2);
        }

        List<ResolveInfo> apps = new ArrayList<>();
        Intent viewTextIntent = new Intent(Intent.ACTION_VIEW);
        viewTextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        viewTextIntent.setData(uri);
        apps = getContext().getPackageManager().queryIntentActivities(viewTextIntent, 8192);
        return apps;
    }

    /**
     * Does nothing here, so the fallback branches of both click handlers have no effect unless a
     * subclass overrides this method.
     */
    public void previewFile(AbsFile selectedFile) {
    }


}
