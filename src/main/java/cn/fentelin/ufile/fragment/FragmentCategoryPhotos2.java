/*
 * Shows the image files found by a category search in a sticky-header grid, with two buttons that
 * switch ListType between 0 and 1. Results arrive in batches through onFoundClassifiedPhoto, which
 * adds them to photos, sorts by descending id while ListType is 0 and refreshes the adapter.
 * onSearchEnd stores a copy in photos_in and clears isinsearch, which unlocks the buttons. The
 * time button reloads through the inherited refreshData, while the gps button empties the grid and
 * replays photos_in through internalTraverse on a worker thread. A tap opens ActivityPhotoSlide
 * through static lists or toggles the shared selection in MySubjects, and firstScrollFlag ties
 * each adapter refresh to one thumbnail load.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityPhotoSlide;
import cn.fentelin.ufile.adapter.AdapterCategoryPhoto;
import cn.fentelin.ufile.model.ClassifiedPhoto;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentCategoryPhotos2 extends FragmentCategoryBase {

    StickyGridHeadersGridView gv_photos;
    /**
     * Order buttons, looked up in initView; each click handler restyles both buttons.
     */
    TextView changeorderbytime;
    TextView changeorderbygps;
    /**
     * A quarter of the screen width in pixels; thumbnail requests use double this value.
     */
    int requiredPicWidth;

    /**
     * True from clearData until onSearchEnd; while it is true, both order buttons only show a
     * toast.
     */
    Boolean isinsearch = true;

    /**
     * Items behind the adapter, in display order; the grid's item positions index this list.
     */
    List<ClassifiedPhoto> photos = new ArrayList<>();

    /**
     * Copy of photos made at onSearchEnd and replayed by startTraverseGps; it is empty before the
     * first search finishes.
     */
    List<ClassifiedPhoto> photos_in = new ArrayList<>();

    /**
     * Re-armed by every adapter refresh and cleared once onScroll has loaded the visible cells.
     */
    boolean firstScrollFlag = true;

    /**
     * Accepts regular files only, and only those whose names pass FileUtil.checkImageName.
     */
    final AbsFileFilter fileFilter = new AbsFileFilter() {

        @Override
        public boolean accept(AbsFile file) {
            return file.isFile() && FileUtil.checkImageName(file.getFileName());
        }
    };

    final Comparator<ClassifiedPhoto> comparator = new Comparator<ClassifiedPhoto>() {

        @Override
        public int compare(ClassifiedPhoto lhs, ClassifiedPhoto rhs) {
            // Descending by id: compare(3, 7) returns 1, so 7 is placed before 3. Ties return 0
            // and keep arrival order under the stable Collections.sort.
            return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() < rhs.getId() ? 1 : -1);
        }
    };

    @Override
    public List<AbsFile> getCurrentFiles() {
        ArrayList<AbsFile> files = new ArrayList<>();
        for (ClassifiedPhoto photo : photos) {
            files.add(photo.getAbsFile());
        }

        return files;
    }

    @Override
    protected void initView() {

        changeorderbytime = (TextView) contentView.findViewById(R.id.changeorderbytime);
        // This listener reads changeorderbygps, which is assigned a few lines below; initView
        // finishes before any click can arrive, so the field is set by then.
        changeorderbytime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a reorder until the current search has ended, and tells the user why.
                if (isinsearch) {
                    Toast.makeText(getContext(), R.string.search_server_btn_scanning, Toast.LENGTH_SHORT).show();
                    return;
                }
                // ListType is inherited; 0 makes later batches sort by descending id.
                ListType = 0;
                // The chosen button gets the pressed drawable and white text, and the other gets
                // the disabled drawable and blue text.
                changeorderbytime.setBackground(getActivity().getResources().getDrawable(R.drawable.by_time_pressed));
                changeorderbygps.setBackground(getActivity().getResources().getDrawable(R.drawable.by_gps_disable));
                changeorderbytime.setTextColor(getActivity().getResources().getColor(R.color.white));
                changeorderbygps.setTextColor(getActivity().getResources().getColor(R.color.action_bar_blue));
                ((AdapterCategoryPhoto) adapterFile).setListtype(ListType);
                // Calls the inherited reload, with ListType and the adapter already switched to 0.
                refreshData();

            }
        });
        changeorderbygps = (TextView) contentView.findViewById(R.id.changeorderbygps);
        changeorderbygps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getGPS calls clearData, which sets isinsearch to true, so the buttons stay
                // locked until that replay's search end clears it.
                if (isinsearch) {
                    Toast.makeText(getContext(), R.string.search_server_btn_scanning, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With ListType 1, incoming batches are not sorted and keep the order in which the
                // replay delivers them.
                ListType = 1;
                changeorderbygps.setBackground(getActivity().getResources().getDrawable(R.drawable.by_gps_pressed));
                changeorderbytime.setBackground(getActivity().getResources().getDrawable(R.drawable.by_time_disable));
                changeorderbygps.setTextColor(getActivity().getResources().getColor(R.color.white));
                changeorderbytime.setTextColor(getActivity().getResources().getColor(R.color.action_bar_blue));
                ((AdapterCategoryPhoto) adapterFile).setListtype(ListType);
                // Rebuilds from photos_in, the snapshot of the last finished search, instead of
                // starting a new search.
                getGPS();
            }
        });
        // For example, a 720-pixel screen gives 180, so thumbnails are requested at 360 by 360.
        requiredPicWidth = ScreenUtil.getScreenWidth(getContext()) / 4;

        // Starts in time order, matching the value given to the adapter below.
        ListType = 0;
        gv_photos = (StickyGridHeadersGridView) contentView.findViewById(R.id.gv_photos);
        // Re-arms firstScrollFlag on every refresh, so the next onScroll loads the cells now
        // visible.
        adapterFile = new AdapterCategoryPhoto(getContext(), photos, ListType) {

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };

        gv_photos.setAdapter(adapterFile);

        gv_photos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the click position directly as an index into photos.
                AbsFile selected = photos.get(position).getAbsFile();


                // 进入多选模式
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_OPERATE);

                MySubjects.getInstance().getModeSubject().Notify();

                // 添加选中的文件
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(selected);

                MySubjects.getInstance().getSelectFileSubject().Notify();
                // Consuming the long press keeps the grid from also firing a normal click.
                return true;
            }
        });

        gv_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbsFile item = photos.get(position).getAbsFile();

                int mode = MySubjects.getInstance().getModeSubject().getMode();
                if (mode == MySubjects.ModeSubject.MODE_VIEW) {
                    boolean currentIsShareServer = MySubjects.getInstance().getServerSubject().isCurrentLocal();
                    // 1 for a local current server and 0 otherwise; passed as TAG_TYPE.
                    int type = currentIsShareServer ? 1 : 0;

                    // The static isShowOne stops a second preview from opening; nothing in this
                    // class sets it back to true.
                    if (FileUtil.checkImageName(item.getFileName()) && isShowOne) {
                        isShowOne = false;
                        Log.e("TAG", "onItemClick:1111 ");
                        previewImage(item, type);
                    }
                } else {
                    MySubjects.getInstance().getSelectFileSubject().toggle(item);


                    boolean isAllSelect = false;
                    // With 8 photos and 8 selected, the flag is true; any toggle that drops the
                    // count below 8 makes it false.
                    if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == photos.size()) {
                        isAllSelect = true;
                    }

                    MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(isAllSelect);

                    MySubjects.getInstance().getSelectFileSubject().Notify();

                    // Redraws cells so their selection state matches MySubjects.
                    adapterFile.notifyDataSetChanged();
                }
            }
        });

        gv_photos.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Visible range from the last onScroll, used when scrolling goes idle.
            int imgStart;
            int imgEnd;


            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                switch (scrollState) {
                    // 空闲状态
                    case SCROLL_STATE_IDLE:
                        // 加载可见项
                        loadImages(imgStart, imgEnd);

                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                //记录可见Item的范围
                imgStart = firstVisibleItem;
                // With firstVisibleItem 0 and visibleItemCount 10, this stores 0 and 10;
                // loadImages covers 0 through 10.
                imgEnd = firstVisibleItem + visibleItemCount;
                Log.i("category scroll", "---->" + firstVisibleItem + "----" + visibleItemCount);
                // 第一次执行时加载所有可见项
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });

    }

    /**
     * Clears the grid on the caller's thread, then replays the cached files on a new thread.
     */
    private void getGPS() {
        clearData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTraverseGps();
            }
        }).start();


    }

    /**
     * Runs on the worker thread and hands each file in photos_in to the inherited
     * internalTraverse, between begin and end.
     */
    private void startTraverseGps() {
        internalTraverse.onTraverseBegin();

        List<ClassifiedPhoto> list_gps = new ArrayList<>();
        List<ClassifiedPhoto> list_nogps = new ArrayList<>();
        for (ClassifiedPhoto classifiedFile : photos_in
                ) {


            internalTraverse.onTraversedAbsFile(classifiedFile.getAbsFile());
            try {
                // 10 ms per file; an interrupt is only printed, and the loop continues.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        internalTraverse.onTraverseEnd();
    }

    /**
     * Translates each grid index, headers included, to an item position and skips header cells.
     */
    private void loadImages(int start, int end) {
        for (int i = start; i <= end; i++) {
            StickyGridHeadersBaseAdapterWrapper.Position p = gv_photos.translatePosition(i);
            if (p.isViewTypeItem()) {
                int position = p.mPosition;

                // Skips item positions outside photos, since the scroll range can reach past the
                // last item.
                if (position < 0 || position >= photos.size()) {
                    continue;
                }

                Log.i("category adapter", "------->" + position);
                AbsFile file = photos.get(position).getAbsFile();
                RequestImageEntity entity = new RequestImageEntity();
                entity.server = file.getAttachedServer();
                entity.path = file.getFullPath();

                String identifier = entity.getIdentifier();
                // The request is made only if a view tagged with this identifier is currently in
                // the grid.
                ImageView imageView = (ImageView) gv_photos.findViewWithTag(identifier);

                if (imageView != null) {
                    entity.imageView = imageView;
                    entity.reqHeight = requiredPicWidth * 2;
                    entity.reqWidth = requiredPicWidth * 2;
                    entity.loadingResId = R.drawable.loading_small;

                    ImageLoader.getInstance().bindBitmap(entity);
                }
            }
        }
    }

    @Override
    void clearData() {
        // Marks a search as running, which also locks the order buttons, and shows an empty grid.
        isinsearch = true;
        photos.clear();
        adapterFile.notifyDataSetChanged();
    }

    @Override
    AbsFileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    public void onFoundClassifiedPhoto(List<ClassifiedPhoto> photos_) {
        photos.addAll(photos_);
        // Sorts only in time mode; with ListType 1, batches are simply added in arrival order.
        if (ListType == 0) {
            Collections.sort(photos, comparator);
        }
        adapterFile.notifyDataSetChanged();
    }

    @Override
    void onSearchEnd() {
        Toast.makeText(getContext(), R.string.search_server_search_finished, Toast.LENGTH_SHORT).show();
        // Unlocks the order buttons and keeps this result in photos_in for later gps replays.
        isinsearch = false;
        photos_in.clear();
        photos_in.addAll(photos);
    }

    @Override
    public void notifyDataSetChanged() {
        adapterFile.notifyDataSetChanged();
    }

    /**
     * Public and static, shared by all instances; it gates opening the slide preview.
     */
    public static boolean isShowOne = true;

    public void previewImage(AbsFile item, int type) {
        ArrayList<PhotoThumbnail> thumbnailList = new ArrayList<>();
        // Uses FragmentFiles' static list for staging, so whatever it held before is discarded
        // here; it is copied into ActivityPhotoSlide below.
        FragmentFiles.imageShowModels.clear();

        // An index into the filtered slide list; it stays 0 when no file matches the tapped one by
        // name and id.
        int selectIndex = 0;
        for (ClassifiedPhoto classifiedFile : photos
                ) {
            AbsFile file = classifiedFile.getAbsFile();
            if (FileUtil.getFileExtension(file) == 11) {
                thumbnailList.add(new PhotoThumbnail(file.getFullPath()));
                FragmentFiles.imageShowModels.add(new ImageShowModel(file.getFileName(), file.getFileTime()));
                // For example, with photos [x, y, z] where only x and z pass the extension check,
                // tapping z gives thumbnails [x, z] and index 1.
                if (item.getFileName().equals(file.getFileName()) &&
                        item.getFileId().equals(file.getFileId())) {
                    selectIndex = thumbnailList.size() - 1;
                }
            }
        }
        // ActivityPhotoSlide reads these static lists, so they are refilled before the intent
        // starts it.
        ActivityPhotoSlide.thumbnailList.clear();
        ActivityPhotoSlide.thumbnailList.addAll(thumbnailList);


        ActivityPhotoSlide.imageShowModels.clear();
        ActivityPhotoSlide.imageShowModels.
                addAll(FragmentFiles.imageShowModels);


        Intent intent = new Intent(getContext(), ActivityPhotoSlide.class);
        // server is inherited and travels to the activity as its saved string.
        intent.putExtra(ActivityPhotoSlide.SERVER_STR, server.saveToString());
        intent.putExtra(ActivityPhotoSlide.THUMBNAIL_INDEX, selectIndex);
        intent.putExtra(ActivityPhotoSlide.SHOULD_SHOW_ICON, true);
        intent.putExtra(ActivityPhotoSlide.TAG_TYPE, type);
        startActivity(intent);

    }


    @Override
    void locateFile(String namePath, String idPath) {
        // The item position of the entry whose name path and id path both match.
        int pos = 0;
        for (ClassifiedPhoto classifiedFile : photos
                ) {


            String namePathTemp = classifiedFile.getAbsFile().getFullPath().namePath();
            String idPathTemp = classifiedFile.getAbsFile().getFullPath().idPath();

            if (namePathTemp.equals(namePath) && idPathTemp.equals(idPath)) {
                // Finds the grid index that maps back to pos, since scrolling uses grid indices
                // that include headers; if no entry matches, nothing scrolls.
                for (int i = 0; i < gv_photos.getCount(); i++) {
                    StickyGridHeadersBaseAdapterWrapper.Position p = gv_photos.translatePosition(i);
                    if (p.isViewTypeItem() && p.mPosition == pos) {
                        gv_photos.smoothScrollToPosition(i);
                        break;
                    }
                }

                break;
            }
            pos++;
        }
    }

    @Override
    protected int getContentViewResId() {
        // The layout must contain changeorderbytime, changeorderbygps and gv_photos, which
        // initView looks up and casts.
        return R.layout.fragment_category_photos;
    }
}
