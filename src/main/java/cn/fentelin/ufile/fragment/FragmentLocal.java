/*
 * Runs a browser for local storage with two roots: internal storage and, when one is present, an
 * SD card. A root chooser (ll_root) and a file panel (layout_files) take turns on screen, and
 * mDirs holds the folders below the chosen root. getLocalServerPath joins that root with mDirs,
 * and showFileList lists the result, filters and sorts it into mFileList, then refreshes a
 * swipe-menu list and a grid that share it. openFolder, openUpperDirectory and locateFile change
 * mDirs; delete, rename, move and copy act on the files in the selection subject. The fragment
 * attaches to the sort subject when its view is created and detaches when the view is destroyed.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivitySearchResult;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.adapter.AdapterFile_r;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.popup.PopWindowOrderFile;
import cn.fentelin.ufile.subject.IObserver;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileOpen;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.OnMenuItemClickListener;
import cn.fentelin.widgets.swipelistview.OnSwipeListener;
import cn.fentelin.widgets.swipelistview.SwipeMenu;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.SwipeMenuCreator;
import cn.fentelin.widgets.swipelistview.SwipeMenuItem;

import java.util.Collections;
import java.util.List;

public class FragmentLocal extends FragmentFiles implements View.OnClickListener, IObserver {

    private final static String TAG = "FragmentLocal";
    /**
     * Request code for both search screens; onActivityResult checks only the result code, not this
     * value.
     */
    private static final int REQUEST_SEARCH = 9876;
    private ImageView iv_create_folder;
    private ImageView iv_classify;
    private ImageView iv_order;
    private ImageView iv_top;
    private ImageView iv_home_dir;
    private LinearLayout iv_search;
    private ImageView iv_change_show;
    private LinearLayout ll_root;
    private LinearLayout ll_internal_storage;
    private LinearLayout ll_sdcard;
    private FrameLayout layout_files;
    private FrameLayout layout_list;
    private FrameLayout layout_empty;
    private LinearLayout iv_search_global;
    /**
     * Set again by each notifyDataSetChanged on the list adapter and cleared by the first scroll
     * callback with visible rows. This makes a fresh listing load its first screen of images
     * without waiting for the scroll to go idle; the list and the grid listeners share it.
     */
    private boolean firstScrollFlag = true;
    /**
     * Message id that mHandler treats as a request to hide the floating top and home buttons.
     */
    private static final int HIDE_POP_BUTTONS = 9898;
    /**
     * Delay in milliseconds between the latest showPopButtons call and the automatic hide.
     */
    private static final int HIDE_BUTTON_DELAY = 2000;
    /**
     * Chooses the root that getLocalServerPath starts from; set by the two root buttons and by
     * locateFile when a path matches a root.
     */
    private boolean isInternalStorage = true;

    /**
     * Receives true when a root's file panel is entered or located, and false when back leaves the
     * top folder for the root chooser.
     */
    public interface BackImgCallback {
        public void showBackImg(boolean flag);
    }

    /**
     * May stay null; every call site checks it before use. It can also be set through
     * setBackImgCallback.
     */
    public BackImgCallback backImgCallback;

    /**
     * Order matters here: mServer and mDirs must exist before initListView, because it calls
     * showFileList. initListView_r must also run first, because showFileList notifies
     * adapterFile_r. Once both views are built, the default root path is located, which lists it
     * again and shows the file panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local, container, false);
        iv_search_global = (LinearLayout) rootView.findViewById(R.id.iv_search_global);
        iv_search_global.setOnClickListener(this);
        iv_create_folder = (ImageView) rootView.findViewById(R.id.iv_create_folder);
        iv_create_folder.setOnClickListener(this);
        iv_classify = (ImageView) rootView.findViewById(R.id.iv_classify);
        iv_classify.setOnClickListener(this);
        iv_order = (ImageView) rootView.findViewById(R.id.iv_order);
        iv_order.setOnClickListener(this);
        iv_search = (LinearLayout) rootView.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        iv_change_show = (ImageView) rootView.findViewById(R.id.iv_change_show);
        iv_change_show.setOnClickListener(this);
        ll_root = (LinearLayout) rootView.findViewById(R.id.ll_root);
        ll_internal_storage = (LinearLayout) rootView.findViewById(R.id.ll_internal_storage);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard = (LinearLayout) rootView.findViewById(R.id.ll_sdcard);
        ll_sdcard.setOnClickListener(this);

        layout_files = (FrameLayout) rootView.findViewById(R.id.layout_files);
        layout_list = (FrameLayout) rootView.findViewById(R.id.layout_list);
        layout_empty = (FrameLayout) rootView.findViewById(R.id.layout_empty);

        iv_top = (ImageView) rootView.findViewById(R.id.iv_top);
        iv_home_dir = (ImageView) rootView.findViewById(R.id.iv_home_dir);

        iv_top.setOnClickListener(this);
        iv_home_dir.setOnClickListener(this);

        iv_top.setVisibility(View.GONE);

        // Starts empty, so the first listing is the chosen root itself.
        mDirs = new SmartPath();
        mServer = MyLocalHostServer.getInstance();
        // Without a card only the internal root can be chosen, and locateFile also skips the SD
        // card branch.
        if(!((MyLocalHostServer) mServer).isHasSdcard()){
            ll_sdcard.setVisibility(View.GONE);
        }

        initListView_r(rootView);
        initListView(rootView);
        // Starts with the swipe list shown and the grid hidden, the same state as the
        // iv_change_show branch that sets showmode to 0.
        lv_files.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        // Update re-sorts mFileList whenever the sort subject notifies; this pairs with the Detach
        // in onDestroyView.
        MySubjects.getInstance().getSortSubject().Attach(this);

        // locate default root path
        locateFile(Configurations.getDefaultLocalRootPath(), null);
        return rootView;
    }

    /**
     * Builds the grid mode: a RecyclerView with a GridLayoutManager inside a SwipeRefreshLayout,
     * whose pull-to-refresh reloads the folder.
     */
    private void initListView_r(View rootView){
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_recyclerview);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    // showFileList lists the folder synchronously, so the spinner can be stopped
                    // right after it returns.
                    @Override
                    public void onRefresh() {
                        showFileList();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        lv_files_r = (RecyclerView) rootView.findViewById(R.id.lv_files_recyclerview);
        // GridLayoutManager extends LinearLayoutManager, which is why the scroll listener below
        // can cast the layout manager to LinearLayoutManager.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spancount);
        lv_files_r.setLayoutManager(layoutManager);

        // The adapter is given the same mFileList that fillInFileArray refills, so a
        // notifyDataSetChanged is enough to show a new listing.
        adapterFile_r = new AdapterFile_r(getContext(), mFileList, 1);
        adapterFile_r.setOnItemClickListener(itemClickListener_r);
        lv_files_r.setAdapter(adapterFile_r);
        lv_files_r.setOnTouchListener(lv_files_r_t);

        // Tracks the visible range [imgStart, imgEnd), with the end excluded, and asks for images
        // only in that range. For example, first visible position 12 with 8 children loads
        // positions 12 to 19.
        lv_files_r.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int imgStart;
            int imgEnd;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                imgStart = layoutManager.findFirstVisibleItemPosition();
                // Pop buttons react to scrolling only in view mode; images load in every mode.
                if(MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW){
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        // The top button appears only when the grid is scrolled past its first
                        // item; the home button always appears.
                        showPopButtons(imgStart > 0);
                    }
                    else {
                        hidePopButtons();
                    }
                }
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // getChildCount counts the item views attached right now, so the range covers
                    // about one screen.
                    int visibleItemCount = layoutManager.getChildCount();
                    imgEnd = imgStart + visibleItemCount;
                    loadImages_r(imgStart, imgEnd);
                }
            }

            // A scroll right after a new listing loads the first screen once. This covers the case
            // where no idle state change happens, such as a listing that fits on screen.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                imgStart = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                imgEnd = imgStart + visibleItemCount;

                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages_r(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
    }

    /**
     * Detaches from the sort subject so that later sort changes do not reach this fragment once
     * its views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MySubjects.getInstance().getSortSubject().Detach(this);
    }

    /**
     * Joins the server's general root directory with mDirs and returns null before mServer is set.
     * It uses getRootDir, not the internal or SD root that getLocalServerPath chooses.
     */
    public SmartPath getTempRemoteServerPath() {
        if (mServer == null)
            return null;
        // The root is copied so that appendSelf grows the copy and leaves the server's own root
        // path unchanged.
        SmartPath path = mServer.getRootDir().copy();
        path.appendSelf(mDirs);
        return path;
    }

    /**
     * Builds the list mode: a swipe-menu list with pull-to-refresh, a delete menu, long-press
     * details and image loading on scroll. It then fills in the first listing.
     */
    private void initListView(View rootView) {
        lv_files = (SwipeMenuAutoRefreshListView) rootView.findViewById(R.id.lv_files);
        // Each data change re-arms firstScrollFlag, so the images of the new rows load on the next
        // scroll callback.
        adapterFile = new AdapterFile(getActivity(), mFileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_files.setAdapter(adapterFile);
        showFileList();

        // when ListView's item is clicked, detect whether it is a file or a
        // directory
        lv_files.setOnItemClickListener(new SimpleItemClickListener(1));

        // Every row gets a menu with one item, delete, 55 dp wide; it arrives as index 0 in
        // onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());

                // set item background
                deleteItem.setBackground(R.color.main_delete_file_bg);
                // set width of "delete" item
                deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 55.0F));

                // set icon of "delete" item
                deleteItem.setIcon(R.drawable.list_file_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        lv_files.setMenuCreator(creator);

        // handle "delete" event
        lv_files.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            // Index 0 is the only menu item, delete. It asks for confirmation in a full-width
            // popup anchored to the window's decor view before anything is removed.
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu,
                                        int index) {
                switch (index) {
                    case 0:
                        // delete
                        String promptMsg = String.format(
                                getActivity().getString(
                                        R.string.delete_confirm), mFileList
                                        .get(position).getFileName());
                        PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(
                                getActivity(), getActivity().getWindow().getDecorView());
                        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                        builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        builder.setFocusable(true);
                        PopWindowConfirmPrompt promptDialog = new PopWindowConfirmPrompt(builder);
                        promptDialog.setTitle(promptMsg);
                        promptDialog.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {

                            // delete() returns 1 on success and anything else counts as failure.
                            // The folder is re-listed only on success, so a failed delete leaves
                            // the rows as they were.
                            @Override
                            public void onConfirm() {
                                int result = mFileList.get(position).delete();
                                if (result == 1) {
                                    Toast.makeText(getActivity(),
                                            R.string.delete_success,
                                            Toast.LENGTH_SHORT).show();
                                    showFileList();
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.delete_failed, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                        promptDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });

        // add the swipe listener
        lv_files.setOnSwipeListener(new OnSwipeListener() {

            // Swipe start and end are only logged; nothing else depends on them.
            @Override
            public void onSwipeStart(int position) {
                // swipe start
                Log.i(TAG, "swipe start");
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
                Log.i(TAG, "swipe end");
            }
        });

        // The swipe menu opens and closes with a bounce.
        lv_files.setOpenInterpolator(new BounceInterpolator());
        lv_files.setCloseInterpolator(new BounceInterpolator());

        // for load images
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Holds the range from the latest onScroll call, [imgStart, imgEnd) with the end
            // excluded, which is read again when the scroll goes idle.
            int imgStart;
            int imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // onScroll always forwards to lv_files.myOnScrollListener; the state change is
                // forwarded only in view mode.
                if(MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW){
                    lv_files.myOnScrollListener
                            .onScrollStateChanged(view, scrollState);
                    if(scrollState == SCROLL_STATE_IDLE){
                        showPopButtons(lv_files.getFirstVisiblePosition() > 0);
                    }
                    else {
                        hidePopButtons();
                    }
                }
                // Uses the range saved by the last onScroll. For example, first visible row 5 with
                // 10 rows visible loads rows 5 to 14 once the list stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadImages(imgStart, imgEnd); // only load when scrolling
                    // stop
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lv_files.myOnScrollListener.onScroll(view, firstVisibleItem,
                        visibleItemCount, totalItemCount);
                // The range is updated on every scroll but used only at idle or on the first
                // scroll of a new listing.
                imgStart = firstVisibleItem;
                imgEnd = imgStart + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        // A long press opens the detail dialog for that row. Returning true consumes the press, so
        // the item click listener does not fire as well.
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The file is read through the list's own adapter at the clicked position, not
                // from mFileList directly.
                final AbsFile currentFile = (AbsFile) parent
                        .getAdapter().getItem(position);
                DialogFileDetail dialogFD = new DialogFileDetail(getActivity(), currentFile,
                        R.style.customizedDialog);
                dialogFD.show();
                return true;
            }
        });

        // on refresh
        lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener() {
            // The listing is synchronous, so the refresh header is closed as soon as showFileList
            // returns.
            @Override
            public void onRefresh() {
                showFileList();
                lv_files.onRefreshComplete();
            }
        });
    }

    /**
     * Deletes every file in the selection subject and counts the calls that return 1. An empty
     * selection returns with no message. The message depends on how many files were selected, not
     * how many were deleted. For example, with 3 selected and 2 deleted the multi-file text is
     * formatted with 2. With one selected folder deleted, the folder text is used. The folder is
     * re-listed only when at least one delete worked.
     */
    public void deleteFiles() {

        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();

        if (files.size() == 0) {
            return;
        }
        // Only the first selected file is checked, and this flag matters only in the single-file
        // branch.
        boolean isFolder = files.get(0).isDirectory();

        int count = 0;
        for (AbsFile tempFile : files) {
            if (tempFile.delete() == 1) {
                count++;
            }
        }
        if (count > 0) {
            if (files.size() > 1) {
                String msg = getActivity().getString(
                        R.string.delete_multi_file_success);
                Toast.makeText(getActivity(), String.format(msg, count),
                        Toast.LENGTH_SHORT).show();
                showFileList();
            } else {
                if (isFolder) {
                    Toast.makeText(getActivity(),
                            R.string.delete_single_folder_success,
                            Toast.LENGTH_SHORT).show();
                    showFileList();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.delete_single_file_success,
                            Toast.LENGTH_SHORT).show();
                    showFileList();
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.delete_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renames the first selected file and expects the selection to hold at least one file. A
     * result of 1 means success and re-lists the folder; anything else shows a failure message and
     * leaves the list as it was.
     */
    public void renameFile(String newName) {
        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject()
                .getSelectedFiles();
        AbsFile oldFile = files.get(0);
        int result = oldFile.renameTo(newName);
        if (result == 1) {
            Toast.makeText(getActivity(), R.string.rename_success,
                    Toast.LENGTH_SHORT).show();
            showFileList();
        } else {
            Toast.makeText(getActivity(), R.string.rename_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves each selected file to targetPath and counts results, where 1 means success. When all
     * succeed, or only some do, the view jumps to the target folder and scrolls to the first
     * selected file's name. For example, 3 moved and 1 failed formats the partial text with 3 and
     * 1. When every move fails, the view stays where it is.
     */
    public void moveFile(SmartPath targetPath) {
        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject()
                .getSelectedFiles();
        int fail = 0, success = 0;
        for (AbsFile tempFile : files) {
            int result = tempFile.moveTo(targetPath);
            if (result != 1) {
                fail++;
            } else {
                success++;
            }
        }
        if (fail == 0) {
            Toast.makeText(getActivity(), R.string.move_success,
                    Toast.LENGTH_SHORT).show();
            // Expects a non-empty selection, since the first file's name is used to scroll to it
            // in the target folder.
            locateFile(targetPath.namePath(), files.get(0).getFileName());
        } else {
            if (success == 0) {
                Toast.makeText(getActivity(), R.string.move_failed,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                String info = getActivity().getString(R.string.move_partial_success);
                Toast.makeText(getActivity(), String.format(info, success, fail),
                        Toast.LENGTH_SHORT).show();
                locateFile(targetPath.namePath(), files.get(0).getFileName());
            }

        }
    }

    /**
     * Copies each selected file to targetPath, with the same counting and messages as moveFile. It
     * returns at once when the fragment is not attached, because every message needs the activity.
     */
    public void copyFile(SmartPath targetPath) {
        if (getActivity() == null) {
            return;
        }
        List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject()
                .getSelectedFiles();
        int fail = 0, success = 0;
        for (AbsFile tempFile : files) {
            int result = tempFile.copyTo(targetPath);
            if (result != 1) {
                fail++;
            } else {
                success++;
            }
        }
        if (fail == 0) {
            Toast.makeText(getActivity(), R.string.copy_success,
                    Toast.LENGTH_SHORT).show();
            // Shows the target folder and scrolls to the first copied name; locateFile keeps the
            // current view when the target lies under neither root.
            locateFile(targetPath.namePath(), files.get(0).getFileName());
        } else {
            if (success == 0) {
                Toast.makeText(getActivity(), R.string.copy_failed,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                String info = getActivity().getString(R.string.copy_partial_success);
                Toast.makeText(getActivity(), String.format(info, success, fail),
                        Toast.LENGTH_SHORT).show();
                locateFile(targetPath.namePath(), files.get(0).getFileName());
            }
        }
    }

    /**
     * Routes every toolbar and root-chooser click. The two search buttons share intentSearch, and
     * the two root buttons differ only in the value of isInternalStorage.
     */
    @Override
    public void onClick(View v) {
        Intent intentSearch;
        switch (v.getId()) {
            case R.id.iv_change_show:
                // showmode 0 means the swipe list is shown and 1 means the grid is shown. Each
                // click switches between them, and the icon shows the image for the mode the next
                // click will switch to.
                if(showmode == 0){
                    // change the display mode to short listview: recycler
                    iv_change_show.setImageResource(R.drawable.tool_bar_list);
                    lv_files.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);

                    showmode = 1;
                }
                else {
                    // change the display mode to long listview: swipe-menu-listview
                    iv_change_show.setImageResource(R.drawable.tool_bar_grid);
                    lv_files.setVisibility(View.VISIBLE);
                    lv_files.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);

                    showmode = 0;
                }

                break;
            case R.id.iv_classify:
                ((ActivityMain) getActivity()).showPopWindowCategories(iv_classify);
                break;
            case R.id.iv_order:
                // The sort options open in a popup under the order button.
                View sortView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.popup_order, null);
                PopWindowOrderFile sortWindow = new PopWindowOrderFile(getActivity(),
                        iv_order, sortView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                sortWindow.show();

                break;
            case R.id.iv_search:
                // Searches from the current folder (IS_ROOT false). Both path extras carry the
                // name path of the current folder.
                intentSearch = new Intent(getActivity(),
                        ActivitySearchResult.class);
                intentSearch.putExtra("IS_LOCAL_SERVER", true);
                intentSearch.putExtra("IS_ROOT", false);
                intentSearch.putExtra("KEY_NAME_PATH",
                        getLocalServerPath().namePath());
                intentSearch.putExtra("KEY_ID_PATH",
                        getLocalServerPath().namePath());
                startActivityForResult(intentSearch, REQUEST_SEARCH);
                break;
            case R.id.iv_search_global:
                // Same extras as the local search, except IS_ROOT is true.
                intentSearch = new Intent(getActivity(),
                        ActivitySearchResult.class);
                intentSearch.putExtra("IS_LOCAL_SERVER", true);
                intentSearch.putExtra("IS_ROOT", true);
                intentSearch.putExtra("KEY_NAME_PATH",
                        getLocalServerPath().namePath());
                intentSearch.putExtra("KEY_ID_PATH",
                        getLocalServerPath().namePath());
                startActivityForResult(intentSearch, REQUEST_SEARCH);
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            // Returns to the root chooser and clears mDirs, so the next root that is entered
            // starts at its top.
            case R.id.iv_home_dir:
                ll_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                mDirs.clear();
                if(getActivity() != null) {
                    ((ActivityMain)getActivity()).switchActionBar();
                }
                break;
            case R.id.iv_create_folder:
                // Asks for a folder name in a dialog, where -2 equals
                // ViewGroup.LayoutParams.WRAP_CONTENT for width and height; ConfirmCreateCallback
                // does the work.
                new DialogEditText.Builder(getActivity(), R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(-2)
                        .setHeight(-2)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new ConfirmCreateCallback()).show();
                break;
            // Internal storage is chosen before showFileList so that getLocalServerPath starts
            // from the internal root.
            case R.id.ll_internal_storage:
                ll_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                if(backImgCallback != null) {
                    backImgCallback.showBackImg(true);
                }
                break;
            // Same as the internal branch, with the SD card root.
            case R.id.ll_sdcard:
                ll_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                if(backImgCallback != null) {
                    backImgCallback.showBackImg(true);
                }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_LOCATE means the search returned an item; navigation happens only
        // when both the folder path and the file name are present.
        if (resultCode == ActivitySearchResult.RESULT_LOCATE) {
            // The panel is shown before the extras are checked, so a result without a path or a
            // name still leaves the file panel visible.
            ll_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
            String namePath = data.getStringExtra("RESULT_FOLDER_NAME_PATH");
            String fileName = data.getStringExtra("RESULT_FILE_NAME");
            if (!TextUtils.isEmpty(namePath) && !TextUtils.isEmpty(fileName))
                locateFile(namePath, fileName);
        }
    }

    /**
     * Checks a typed folder name and asks the server to create it in the current folder; only
     * success re-lists. A null or blank entry such as "   " shows an error and creates nothing.
     */
    class ConfirmCreateCallback implements DialogEditText.ConfirmCallback{

        @Override
        public void confirm(CharSequence text) {
            if (text == null || TextUtils.isEmpty(text.toString().trim())) {
                Toast.makeText(getActivity(), R.string.error_empty_folder_name,
                        Toast.LENGTH_SHORT).show();
            } else {
                CreateFolderCallback cb = new CreateFolderCallback() {

                    // Re-lists before the message so the new folder appears in the rows.
                    @Override
                    public void onSuccess(SmartPath path) {
                        showFileList();
                        Toast.makeText(getActivity(),
                                R.string.create_folder_success,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFolderExists(SmartPath path) {
                        Toast.makeText(getActivity(),
                                R.string.create_folder_exists,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(SmartPath path) {
                        Toast.makeText(getActivity(),
                                R.string.create_folder_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                };
                // The name is passed exactly as typed; only the blank check uses the trimmed text.
                mServer.createFolder(getLocalServerPath(), text.toString(), cb);
            }
        }
    }

    /**
     * Copies the chosen root and appends mDirs, so the result is the current folder and the
     * server's root objects are never changed. With mDirs empty it is the root itself.
     */
    private SmartPath getLocalServerPath() {
        SmartPath path;
        if(isInternalStorage) {
            path = ((MyLocalHostServer) mServer).getInternalRootDir().copy();
        }
        else {
            path = ((MyLocalHostServer) mServer).getSdcardRootDir().copy();
        }
        path.appendSelf(mDirs);
        return path;
    }

    /**
     * Decided by whether the root chooser is visible, not by the depth of mDirs.
     */
    public boolean isCurrentDirRoot() {
        return ll_root.getVisibility() == View.VISIBLE;
    }

    /**
     * Lists the current folder synchronously, refills mFileList and notifies both adapters. It
     * then shows either the rows or the empty view. A non-empty listing goes back to the first row
     * and shows the home button without the top button. It casts the host to ActivityMain to
     * update the action bar.
     */
    public void showFileList() {
        getLocalServerPath();
        fillInFileArray(mServer.listFiles(getLocalServerPath(), null));
        adapterFile.notifyDataSetChanged();
        adapterFile_r.notifyDataSetChanged();
        if (mFileList.size() > 0) {
            layout_list.setVisibility(View.VISIBLE);
            layout_empty.setVisibility(View.GONE);
            lv_files.setSelection(0);
            showPopButtons(false);
        } else {
            layout_list.setVisibility(View.GONE);
            layout_empty.setVisibility(View.VISIBLE);
        }
        ((ActivityMain) getActivity()).switchActionBar();
    }

    /**
     * Hides the file panel first, so a path under neither root leaves the root chooser on screen
     * and returns early. A match sets isInternalStorage, rebuilds mDirs from the rest of the path,
     * shows the panel and lists it. Then, if fileName is not empty, it scrolls to that name.
     */
    public void locateFile(final String namePath, final String fileName) {
        ll_root.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);

        // The root's name path may begin with a doubled slash; it is cut to one slash so the
        // prefix test below compares like with like.
        String internalRootNamePath = ((MyLocalHostServer) mServer).getInternalRootDir().namePath();
        if(internalRootNamePath.startsWith("//")){
            internalRootNamePath = internalRootNamePath.substring(1);
        }
        // Prefix match against the internal root. For a root of "/storage/emulated/0" and namePath
        // "/storage/emulated/0/DCIM/Camera", mDirs is rebuilt from the remainder "/DCIM/Camera" in
        // one appendSelf call. A name path built from the root itself ("//storage/...", as after a
        // copy or move) matches the same way.
        if(namePath.replaceFirst("^//", "/").startsWith(internalRootNamePath)){
            isInternalStorage = true;
            mDirs.clear();
            String appendPath = namePath.replaceFirst(internalRootNamePath, "");
            // The remainder is used as both the name and the id of the appended segment.
            mDirs.appendSelf(appendPath, appendPath, true);
        }
        else if(((MyLocalHostServer) mServer).isHasSdcard()
                && namePath.startsWith(((MyLocalHostServer) mServer).getSdcardRootDir().namePath())){
            isInternalStorage = false;
            mDirs.clear();
            // The SD root's name path is removed from the front of namePath, and the rest becomes
            // the new mDirs.
            String appendPath = namePath.replaceFirst(((MyLocalHostServer) mServer).getSdcardRootDir().namePath(), "");
            mDirs.appendSelf(appendPath, appendPath, true);
        }
        else {
            return;
        }
        if(backImgCallback != null) {
            backImgCallback.showBackImg(true);
        }

        ll_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        // Listing must finish before scrollToFile, because getFileIndex searches the refreshed
        // mFileList.
        showFileList();
        if (!TextUtils.isEmpty(fileName)) {
            scrollToFile(fileName);
        }
    }

    /**
     * Appends the folder's name and id to mDirs, then lists the deeper folder.
     */
    @Override
    public void openFolder(AbsFile folder) {
        mDirs.appendSelf(folder.getFileName(), folder.getFileId(), false);
        showFileList();
    }

    /**
     * Returns false when the root chooser is already showing, so the caller can handle back
     * itself. Below the top it drops the last segment of mDirs, re-lists, and scrolls to the
     * folder just left. For example, backing out of DCIM/Camera lists DCIM with Camera in view. At
     * depth 0 it returns to the chooser and tells the callback false.
     */
    private boolean openUpperDirectory() {
        // top is already root
        if (ll_root.getVisibility() == View.VISIBLE) {
            return false;
        }

        // open upper path, current path is non-root
        if (mDirs.getDepth() > 0) {
            // remove current path
            Pair<String, String> current = mDirs.removeLast();
            showFileList();
            // The pair's first value is the segment name that openFolder appended, which matches
            // the folder's name in the parent listing.
            int index = getFileIndex(current.first);
            scrollToItem(index);
        } else {
            // now is in top directory
            if(backImgCallback != null) {
                backImgCallback.showBackImg(false);
            }
            ll_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * Clears the selection and notifies its subject before refilling, since the selected entries
     * belong to the previous listing. It keeps only readable entries whose names contain no '$',
     * then sorts them with FileSorter.
     */
    private void fillInFileArray(AbsFile fileArray[]) {
        mFileList.clear();
        MySubjects.getInstance().getSelectFileSubject()
                .getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject()
                .setFileAllSelected(false);
        MySubjects.getInstance().getSelectFileSubject().Notify();
        for (int i = 0; i < fileArray.length; i++) {
            if (fileArray[i].isReadable() && !fileArray[i].getFileName().contains("$")) {
                mFileList.add(fileArray[i]);
            }
        }
        Collections.sort(mFileList, new FileSorter());
    }

    /**
     * Hides both floating buttons; mHandler also calls this when the delayed hide message arrives.
     */
    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home_dir.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending hide and schedules a new one, so the buttons stay for 2000 ms after the
     * latest call. For example, two calls 1500 ms apart hide the buttons 2000 ms after the second.
     */
    public void showPopButtons(boolean showTop) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
        iv_home_dir.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, and the
     * hide runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HIDE_POP_BUTTONS) {
                hidePopButtons();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Returns true when back was used to go up a folder or to return to the root chooser, and
     * false when the chooser was already showing.
     */
    public boolean onBackKeyPressed() {
        return openUpperDirectory();
    }

    /**
     * Both views are scrolled because only one is visible at a time, which keeps them in step
     * after a mode switch. The scroll is posted to the list's queue, so it runs after the current
     * event returns.
     */
    public void scrollTop() {
        lv_files.post(new Runnable() {
            @Override
            public void run() {
                lv_files.smoothScrollToPositionFromTop(0, 0, 10);
                lv_files_r.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Scrolls both views to the first entry whose name matches; a null name or no match leaves
     * them where they are.
     */
    public void scrollToFile(String fileName) {
        if (fileName == null)
            return;
        int index = getFileIndex(fileName);
        if (index >= 0) {
            // Puts the row at a 0 px offset from the top with a 10 ms scroll.
            lv_files.smoothScrollToPositionFromTop(index, 0, 10);
            lv_files_r.smoothScrollToPosition(index);
        }
    }

    /**
     * Negative positions are ignored, which covers the -1 that getFileIndex returns for a missing
     * name.
     */
    public void scrollToItem(int position) {
        if(position >= 0) {
            lv_files.smoothScrollToPositionFromTop(position, 0, 10);
            lv_files_r.smoothScrollToPosition(position);
        }
    }

    /**
     * Returns the position of the first exact, case-sensitive name match in mFileList, or -1. For
     * example, with [a, b, c] and "b" it returns 1.
     */
    private int getFileIndex(String fileName) {
        int i = -1;
        for (AbsFile file : mFileList) {
            ++i;
            if (file.getFileName().equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void Update(int subjectId) {
        // Only a sort order change is handled; entries are re-sorted in place without
        // reloading from storage.
        if (subjectId == MySubjects.ID_SORT) {
            Collections.sort(mFileList, new FileSorter());
            adapterFile.notifyDataSetChanged();
            adapterFile_r.notifyDataSetChanged();
        }
    }

    /**
     * Logs the file's name path, then opens it through a new FileOpen stored in the inherited
     * fileOpen field.
     */
    @Override
    public void previewFile(AbsFile file) {
        Log.e(TAG, "previewFile: " + file.getFullPath().namePath());
        fileOpen = new FileOpen(getContext());
        fileOpen.previewFile_Local(file);
    }

    /**
     * Replaces any earlier callback; passing null turns off the back-image updates.
     */
    public void setBackImgCallback(BackImgCallback backImgCallback){
        this.backImgCallback = backImgCallback;
    }

}
