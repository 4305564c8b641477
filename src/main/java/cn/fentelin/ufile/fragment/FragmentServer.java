/*
 * Browses the folders of a remote server and runs file commands on them: listing, delete, rename,
 * move, copy, folder creation, search-and-locate, and opening a file by downloading it and
 * offering to upload it back if it changed. Each listing and file command runs on a
 * CancelableThread that posts one Message to mHandler, and the handler updates the views on its
 * own thread. Navigation is staged: tempServer, tempDirs and tempFileList are set first and read
 * by the worker. A listing result then copies them into the inherited mServer, mDirs and
 * mFileList, while a failed login commits only the server and empties the rest. Open and upload
 * tasks are kept in openDownloads and taskRuning and polled every 500 ms against TaskUtil until
 * they report success.
 */
package cn.fentelin.ufile.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivitySearchResult;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.adapter.AdapterFile_r;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.dialog.DialogContactSuccess;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.dialog.DialogOpenFile;
import cn.fentelin.ufile.dialog.DialogOpenLoading;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.popup.PopWindowOrderFile;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.IObserver;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.CancelableThread;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.MyAnimationDrawable;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.wps.WpsUtil;
import cn.fentelin.ufile.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.OnMenuItemClickListener;
import cn.fentelin.widgets.swipelistview.OnSwipeListener;
import cn.fentelin.widgets.swipelistview.SwipeMenu;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.SwipeMenuCreator;
import cn.fentelin.widgets.swipelistview.SwipeMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the click listener for the toolbar and pop buttons, as an IObserver of the sort
 * subject (attached in onCreateView, detached in onDestroyView), and as the WpsUtil callback that
 * reports a saved document back to this fragment.
 */
public class FragmentServer extends FragmentFiles implements View.OnClickListener, IObserver, WpsUtil.WpsInterface {

    private static final String TAG = "FragmentServer";

    /**
     * The CMD_ values are also the Message.what codes that mHandler switches on. They must stay
     * distinct from WHAT_VIDEO_URL, WHAT_AUDIO_URL, PLAY_ANIMATION and HIDE_POP_BUTTONS, because
     * one switch dispatches all of them.
     */
    private static final int CMD_DELETE = 0;
    private static final int CMD_RENAME = 1;
    private static final int CMD_MOVE = 2;
    private static final int CMD_COPY = 3;
    private static final int CMD_LIST = 4;
    private static final int CMD_LOGIN = 5;
    private static final int CMD_LIST_UPPER_FOLDER = 6;
    private static final int CMD_CREATE = 7;
    private static final int CMD_DELETE_SINGLE_FILE = 8;
    private static final int CMD_FULL_PATH_ID = 9;
    private static final int CMD_OPENFILE = 10;
    private static final int CMD_START = 11;
    private static final int CMD_UPLOAD = 12;
    private static final int CMD_OPEN = 13;

    /**
     * mHandler treats these with arg1 as an error flag (non-zero means unsupported) and obj as a
     * map of strings that must hold a non-empty "uri". Every entry of the map is copied into the
     * preview intent as an extra.
     */
    private static final int WHAT_VIDEO_URL = 103;
    private static final int WHAT_AUDIO_URL = 104;

    /**
     * Bundle keys for move and copy results. They carry the destination's full name and id paths
     * and the first moved or copied file, so the handler can open that folder and scroll to the
     * file.
     */
    public static final String KEY_FOLDER_NAME_PATH = "KEY_FOLDER_NAME_PATH";
    public static final String KEY_FOLDER_ID_PATH = "KEY_FOLDER_ID_PATH";
    public static final String KEY_FILE_NAME = "KEY_FILE_NAME";
    public static final String KEY_FILE_ID = "KEY_FILE_ID";

    /**
     * Private bundle keys. KEY_FOLDER_NAME and KEY_FOLDER_ID carry the folder just left by
     * openUpperDirectory, and KEY_CREATE_RESULT carries the boolean outcome of folder creation.
     */
    private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
    private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
    private static final String KEY_CREATE_RESULT = "KEY_CREATE_RESULT";

    /**
     * PLAY_ANIMATION re-posts itself every ANIMATION_DURATION ms for as long as the loading
     * overlay shows. Removing pending PLAY_ANIMATION messages is the only thing that stops the
     * loop.
     */
    private static final int PLAY_ANIMATION = 9999;
    private static final int ANIMATION_DURATION = 1700;

    /**
     * showPopButtons schedules HIDE_POP_BUTTONS HIDE_BUTTON_DELAY ms later and first removes any
     * pending one, so the two pop buttons vanish 2000 ms after the last call.
     */
    private static final int HIDE_POP_BUTTONS = 9898;
    private static final int HIDE_BUTTON_DELAY = 2000;

    /**
     * Request code for the search screen. onActivityResult looks only at the result code, so this
     * value is not checked when the result comes back.
     */
    private static final int REQUEST_SEARCH = 9876;


    private View contentView;
    /**
     * hasSave and lastModified are set by openDownloadedFile after it hands the local copy to an
     * app. openSelect compares the file's timestamp with lastModified on the next resume to decide
     * whether to offer an upload.
     */
    private boolean hasSave = false;
    private long lastModified;
    /**
     * tempServer and tempDirs are the staged server and folder path that worker threads list. They
     * become mServer and mDirs only when the listing result reaches mHandler, so the shown listing
     * stays intact while a load is running or after one is cancelled.
     */
    protected AbsServer tempServer;
    protected SmartPath tempDirs;

    private FrameLayout layout_loading;
    private ImageView iv_loading;
    private FrameLayout layout_files;
    private FrameLayout layout_list;
    private FrameLayout layout_empty;

    private ImageView iv_top;
    private ImageView iv_home_dir;
    private CommonDialog commonDialog;

    private ImageView iv_classify;
    private ImageView iv_order;
    private LinearLayout iv_search;
    private ImageView iv_change_show;
    private ImageView iv_create_folder;

    float disX;
    float disY;
    int layoutX;
    int layoutY;
    float mLayoutStartX;
    float mLayoutStartY;
    float touchDownX;
    float touchDownY;

    //当前要上传的地址
    private String uploadPath = "";
    /**
     * Filled on worker threads by fillInTempFileArray and copied into mFileList on the handler's
     * thread. Callers clear it before staging a new folder.
     */
    protected List<AbsFile> tempFileList = new ArrayList<>();

    /**
     * onBackKeyPressed cancels only the thread held here, which is the one most recently started
     * by any command.
     */
    private CancelableThread cmdThread; //用于中断操作命令的线程

    private LinearLayout ll_none;

    //多任务的部分
    private MyAbsTask task;
    /**
     * The file last passed to previewFile. openDownloadedFile, upload and the open-file dialogs
     * all read it, so it must be set before any of them runs.
     */
    private AbsFile absFile;
    /**
     * chosenPackage and chosenActivityClass name the app that opens the downloaded file. They are
     * set either from the remembered default in chooseAppAndOpen or by the chooser callback.
     */
    private String chosenPackage = "";
    private String chosenActivityClass = "";
    /**
     * Reset to true every time the list adapter is notified. The first scroll event that reports
     * visible items then loads their images once and clears the flag, so a fresh listing gets
     * images without waiting for the user to scroll.
     */
    private boolean firstScrollFlag = true;
    private DialogOpenFile.SelectOpenFileCallback callback;
    private WpsUtil wpsUtil;
    /**
     * Scratch list that CMD_START and CMD_UPLOAD clear at the start of each polling pass. It
     * collects the tasks found finished in that pass so they can be removed from the tracking
     * lists afterwards.
     */
    private ArrayList<MyAbsTask> taskFinish = new ArrayList<>();
    /**
     * taskRuning holds uploads started by upload() and polled by CMD_UPLOAD. openDownloads holds
     * downloads started by download() and polled by CMD_START.
     */
    private ArrayList<MyAbsTask> taskRuning = new ArrayList<>();
    private ArrayList<MyAbsTask> openDownloads = new ArrayList<>();
    /**
     * False from previewFile until the user (or the remembered default) picks an app. Finished
     * downloads are opened only while it is true, otherwise CMD_OPEN keeps waiting.
     */
    private boolean hasSelect = false;
    /**
     * filepathOld is the local copy handed to the viewer app. filepathNew is set only by
     * doRequest. CMD_UPLOAD deletes both paths once the upload succeeds.
     */
    private String filepathOld = "";
    private String filepathNew = "";
    /**
     * Set by doRequest when WPS reports a save. It makes openSelect offer the upload even when the
     * file's timestamp did not change, and is reset on every resume.
     */
    private boolean wpsSaved = false;

    /**
     * Volatile because it is written by showLoading and hideLoading and read by onBackKeyPressed
     * to decide whether the back key cancels a command or goes up a folder.
     */
    private volatile boolean isShowingLoading = false;

    /**
     * A Handler created without a Looper uses the looper of the thread that constructs the
     * fragment. Every worker result and both timer loops (animation and pop-button hiding) pass
     * through this one switch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PLAY_ANIMATION:
                    // Replays the loading drawable on iv_loading and queues the next frame cycle.
                    // hideLoading and onDestroyView remove the queued message to end the loop.
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading,
                            null, null);
                    sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                    break;
                // arg1 is the number of files deleted and arg2 is 1 when the first selected file
                // was a folder. For example, with three files selected and two deleted, the
                // multi-file text is formatted with 2 and the listing is refreshed.
                case CMD_DELETE: {
                    hideLoading();
                    if (FragmentServer.this.getActivity() != null) {
                        int successNum = msg.arg1;
                        boolean isFolder = msg.arg2 > 0;
                        // The selection is read from the subject when the message is handled, not
                        // from the worker's copy, so its size decides between the multi-file and
                        // single-file texts.
                        List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
                        if (successNum > 0) {
                            if (selectedFiles.size() > 1) {
                                String partialSuccessText = FragmentServer.this.getActivity()
                                        .getString(R.string.delete_multi_file_success);
                                Toast.makeText(FragmentServer.this.getActivity(), String.format(partialSuccessText, successNum), Toast.LENGTH_SHORT).show();
                                FragmentServer.this.refreshFileList();
                            } else if (isFolder) {
                                Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_single_folder_success, Toast.LENGTH_SHORT)
                                        .show();
                                FragmentServer.this.refreshFileList();
                            } else {
                                Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_single_file_success, Toast.LENGTH_SHORT)
                                        .show();
                                FragmentServer.this.refreshFileList();
                            }
                        } else {
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                // arg1 comes from AbsFile.renameTo: 1 means success, 2 permission denied, and any
                // other value failure. renameFile also posts 0 directly when the new name already
                // exists, without contacting the server.
                case CMD_RENAME: {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    hideLoading();
                    int renameResult = msg.arg1;
                    if (renameResult == 1) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        FragmentServer.this.refreshFileList();
                    } else if (renameResult == 2) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // arg1 is the number of files moved and arg2 the number of failures, as posted by
                // moveFiles.
                case CMD_MOVE: {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    hideLoading();
                    int moveSuccessNum = msg.arg1;
                    int totalNum = msg.arg2;
                    String moveToNamePath = msg.getData().getString(KEY_FOLDER_NAME_PATH);
                    String moveToIdPath = msg.getData().getString(KEY_FOLDER_ID_PATH);
                    String targetName = msg.getData().getString(KEY_FILE_NAME);
                    String targetId = msg.getData().getString(KEY_FILE_ID);
                    // totalNum holds the failure count, so 0 means every file moved. For example,
                    // with three files where two moved and one failed, arg1 is 2 and arg2 is 1, so
                    // the partial text is formatted with 2 and 1.
                    if (totalNum == 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.move_success, Toast.LENGTH_SHORT)
                                .show();
                        //刷新目录列表；
                        tempServer = mServer;
                        // The staged path is emptied because locateFile rebuilds it from the
                        // destination's full paths relative to the server root.
                        tempDirs.clear();
                        tempFileList.clear();
                        // Lists the destination folder and scrolls to the first moved file. If the
                        // destination paths do not start with the server root, locateFile does
                        // nothing and the current listing stays.
                        locateFile(moveToNamePath, moveToIdPath, targetName, targetId);
                    } else if (moveSuccessNum == 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.move_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        String partialSuccessText = FragmentServer.this.getActivity().getString(R.string.move_partial_success);
                        String partialSuccess = String.format(partialSuccessText, moveSuccessNum, totalNum);
                        Toast.makeText(FragmentServer.this.getActivity(), partialSuccess, Toast.LENGTH_SHORT).show();
                        tempServer = mServer;
                        tempDirs.clear();
                        tempFileList.clear();
                        locateFile(moveToNamePath, moveToIdPath, targetName, targetId);
                    }
                }
                break;
                // Same result layout as CMD_MOVE, with arg1 copies done and arg2 copies failed. On
                // full or partial success the destination folder is opened at the first copied
                // file.
                case CMD_COPY: {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    hideLoading();
                    int copySuccessNum = msg.arg1;
                    int totalNum = msg.arg2;
                    String copyToNamePath = msg.getData().getString(KEY_FOLDER_NAME_PATH);
                    String copyToIdPath = msg.getData().getString(KEY_FOLDER_ID_PATH);
                    String targetName = msg.getData().getString(KEY_FILE_NAME);
                    String targetId = msg.getData().getString(KEY_FILE_ID);
                    if (totalNum == 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                        tempServer = mServer;
                        tempDirs.clear();
                        tempFileList.clear();
                        locateFile(copyToNamePath, copyToIdPath, targetName, targetId);
                    } else if (copySuccessNum == 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        String partialSuccessText = FragmentServer.this.getActivity().getString(R.string.copy_partial_success);
                        String partialSuccess = String.format(partialSuccessText, copySuccessNum, totalNum);
                        Toast.makeText(FragmentServer.this.getActivity(), partialSuccess, Toast.LENGTH_SHORT).show();
                        tempServer = mServer;
                        tempDirs.clear();
                        tempFileList.clear();
                        locateFile(copyToNamePath, copyToIdPath, targetName, targetId);
                    }
                }
                break;
                // Commits a staged listing: the staged server, path and files become the shown
                // ones. Both the list adapter and the grid adapter share mFileList, so both are
                // notified.
                case CMD_LIST: {
                    // Ends the pull-to-refresh indicator in case this listing was started by a
                    // pull on the list.
                    lv_files.onRefreshComplete();
                    hideLoading();
                    mServer = tempServer;
                    mFileList.clear();
                    mFileList.addAll(tempFileList);
                    // Sorted with FileSorter, the same comparator Update uses, so a listing and a
                    // later sort change give the same order.
                    Collections.sort(mFileList, new FileSorter());
                    adapterFile.notifyDataSetChanged();
                    adapterFile_r.notifyDataSetChanged();
                    mDirs.clear();
                    mDirs.appendSelf(tempDirs);
                    if (mFileList.size() > 0) {
                        layout_list.setVisibility(View.VISIBLE);
                        layout_empty.setVisibility(View.GONE);
                        Pair<String, String> nameAndId = null;
                        // Only locateFile attaches a name and id Pair. Plain listings leave obj
                        // null and fall into the scroll-to-top branch.
                        if (msg.obj != null && msg.obj instanceof Pair) {
                            nameAndId = (Pair<String, String>) msg.obj;
                        }
                        if (nameAndId == null) {
                            // A plain listing starts at the top with the scroll-to-top button
                            // hidden. The home button still shows when the folder is below the
                            // root.
                            lv_files.setSelection(0);
                            showPopButtons(false);
                        } else {
                            scrollToFile(nameAndId.first, nameAndId.second);
                        }
                    } else {
                        layout_list.setVisibility(View.GONE);
                        layout_empty.setVisibility(View.VISIBLE);

                    }
                    // The host activity is cast to ActivityMain, so this fragment must be hosted
                    // by that activity.
                    if (FragmentServer.this.getActivity() != null) {
                        ((ActivityMain) FragmentServer.this.getActivity()).switchActionBar();
                    }
                    // The selection is emptied after every listing because the selected AbsFile
                    // objects belong to the previous folder. Observers are notified so selection
                    // views reset.
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                    MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                    MySubjects.getInstance().getSelectFileSubject().Notify();
                }
                break;
                // arg1 is 1 when verifyAccount succeeded, which starts a listing of the staged
                // root. Any other value, including the IOException case, shows an empty server
                // view.
                case CMD_LOGIN: {
                    int loginResult = msg.arg1;
                    if (loginResult == 1) {
                        FragmentServer.this.showFileList();
                    } else {
                        if (FragmentServer.this.getActivity() != null) {
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                        lv_files.onRefreshComplete();
                        hideLoading();
                        // A failed login still commits tempServer as mServer, so toolbar clicks
                        // act on that server while the folder path and listing stay empty.
                        mServer = tempServer;
                        mFileList.clear();
                        adapterFile.notifyDataSetChanged();
                        adapterFile_r.notifyDataSetChanged();
                        mDirs.clear();
                        layout_list.setVisibility(View.GONE);
                        layout_empty.setVisibility(View.VISIBLE);
                        if (FragmentServer.this.getActivity() != null) {
                            ((ActivityMain) FragmentServer.this.getActivity()).switchActionBar();
                        }

                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    }
                }
                break;
                // Like CMD_LIST, but the bundle names the folder that was just left. The list
                // scrolls to that folder so the user sees where they came from.
                case CMD_LIST_UPPER_FOLDER: {
                    hideLoading();
                    mServer = tempServer;
                    mFileList.clear();
                    mFileList.addAll(tempFileList);
                    Collections.sort(mFileList, new FileSorter());
                    adapterFile.notifyDataSetChanged();
                    adapterFile_r.notifyDataSetChanged();
                    mDirs.clear();
                    mDirs.appendSelf(tempDirs);
                    if (mFileList.size() > 0) {
                        layout_list.setVisibility(View.VISIBLE);
                        layout_empty.setVisibility(View.GONE);
                        String uprFolderName = msg.getData().getString(KEY_FOLDER_NAME);
                        String uprFolderID = msg.getData().getString(KEY_FOLDER_ID);
                        // getFileIndex returns 0 when no entry matches, so a folder missing from
                        // the new listing leaves the list at the top. The scroll-to-top button
                        // shows only for an index above 0.
                        int lastIdx = getFileIndex(uprFolderName, uprFolderID);
                        scrollToItem(lastIdx);
                        showPopButtons(lastIdx > 0);
                    } else {
                        layout_list.setVisibility(View.GONE);
                        layout_empty.setVisibility(View.VISIBLE);
                    }
                    // Here the selection is cleared only when the fragment is still attached to an
                    // activity.
                    if (FragmentServer.this.getActivity() != null) {
                        ((ActivityMain) FragmentServer.this.getActivity()).switchActionBar();
                        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
                        MySubjects.getInstance().getSelectFileSubject().Notify();
                    }

                }
                break;
                // KEY_CREATE_RESULT is true only from CreateFolderCallback.onSuccess. Duplicate
                // names, existing folders and failures all arrive as false.
                case CMD_CREATE: {
                    hideLoading();
                    Bundle bundle = msg.getData();
                    boolean createResult = bundle.getBoolean(KEY_CREATE_RESULT);
                    if (FragmentServer.this.getActivity() != null) {
                        if (createResult) {
                            FragmentServer.this.refreshFileList();
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
                break;
                // arg1 is the raw code from AbsFile.delete for the swiped file: 1 success, 2
                // permission denied, and anything else failure.
                case CMD_DELETE_SINGLE_FILE: {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    hideLoading();
                    int deleteResult = msg.arg1;
                    if (deleteResult == 1) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                        FragmentServer.this.refreshFileList();
                    } else if (deleteResult == 2) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // The preview activity is started only when the map's "uri" entry is non-empty. A
                // non-zero arg1 shows the unsupported text instead.
                case (WHAT_VIDEO_URL): {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    int error = msg.arg1;
                    if (error != 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                    } else {
                        Map map = (Map) msg.obj;
                        Set<String> sets = map.keySet();
                        Intent intent = new Intent(FragmentServer.this.getActivity(), VideoPreview.class);
                        if (TextUtils.isEmpty((String) map.get("uri"))) {
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.preview_not_supported, Toast.LENGTH_SHORT).show();
                        } else {
                            for (String key : sets) {
                                intent.putExtra(key, (String) map.get(key));
                            }
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Same handling as WHAT_VIDEO_URL but launches AudioPreview. The unsupported case
                // reuses the video text.
                case (WHAT_AUDIO_URL): {
                    if (FragmentServer.this.getActivity() == null) {
                        return;
                    }
                    int error = msg.arg1;
                    if (error != 0) {
                        Toast.makeText(FragmentServer.this.getActivity(), R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                    } else {
                        Map map = (Map) msg.obj;
                        Set<String> sets = map.keySet();
                        Intent intent = new Intent(FragmentServer.this.getActivity(), AudioPreview.class);
                        if (TextUtils.isEmpty((String) map.get("uri"))) {
                            Toast.makeText(FragmentServer.this.getActivity(), R.string.preview_not_supported, Toast.LENGTH_SHORT).show();
                        } else {
                            for (String key : sets) {
                                intent.putExtra(key, (String) map.get(key));
                            }
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Posted by showPopButtons after HIDE_BUTTON_DELAY.
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
                case CMD_OPENFILE:
                    // After closing the loading dialog this case falls through into CMD_START and
                    // runs one polling pass.
                    commonDialog.dismissLoadingDialog();
                    // 继续检查待打开的下载任务
                case CMD_START: {
                    // Polls the open-task list for the downloads this fragment started
                    // (openDownloads). Tasks are matched by file name and size, not by identity.
                    List<MyAbsTask> openTaskList = TaskUtil.getInstance().getOpenTaskList();
                    Log.e(TAG, "handleMessage: downloadingTaskList" + openTaskList.size() + "||" + openDownloads.size());
                    // Each pass starts with an empty finished list so only tasks found done in
                    // this pass are removed below.
                    taskFinish.clear();
                    // For each tracked download, the live task with the same name and size is
                    // looked up. Unfinished means poll again in 500 ms, finished with an app
                    // chosen means open now, and finished without a choice hands over to CMD_OPEN.
                    if (openTaskList.size() > 0 && openDownloads.size() > 0) {
                        for (MyAbsTask myAbsTask : openDownloads) {
                            for (int i = 0; i < openTaskList.size(); i++) {
                                if (openTaskList.get(i).getFileName().equals(myAbsTask.getFileName()) && openTaskList.get(i).getFileSize() == myAbsTask.getFileSize()) {
                                    // The loop variable is replaced by the live task from
                                    // TaskUtil, so isSuccess and the later removal use the task
                                    // TaskUtil holds.
                                    myAbsTask = openTaskList.get(i);
                                    if (!myAbsTask.isSuccess()) {
                                        // Each unfinished match queues its own re-poll, so two
                                        // pending downloads queue two CMD_START messages per pass.
                                        mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                    } else if (hasSelect) {
                                        taskFinish.add(myAbsTask);
                                        openDownloadedFile();
                                    } else {
                                        mHandler.sendEmptyMessageDelayed(CMD_OPEN, 500);
                                    }
                                }
                            }
                        }
                    }
                    // When TaskUtil has no open tasks left but downloads are still tracked, they
                    // are treated as finished. The file is opened if an app was chosen, and
                    // tracking stops either way.
                    if (openTaskList.size() == 0 && openDownloads.size() > 0) {
                        if (hasSelect) {
                            openDownloadedFile();
                        }
                        openDownloads.clear();
                    }
                    // Finished tasks are dropped from both lists so a later pass does not open
                    // them again.
                    openDownloads.removeAll(taskFinish);
                    TaskUtil.getInstance().getOpenTaskList().removeAll(taskFinish);
                }
                break;
                case CMD_UPLOAD: {
                    // Same polling as CMD_START, but for uploads started from openSelect. It
                    // checks the running upload list against taskRuning.
                    List<MyAbsTask> runningTaskList = TaskUtil.getInstance().getRunningTaskList(MyAbsTask.UPLOAD);
                    // Each pass starts with an empty finished list, as in CMD_START.
                    taskFinish.clear();
                    if (runningTaskList.size() > 0 && taskRuning.size() > 0) {
                        for (MyAbsTask myAbsTask : taskRuning) {
                            for (int i = 0; i < runningTaskList.size(); i++) {
                                if (runningTaskList.get(i).getFileName().equals(myAbsTask.getFileName()) && runningTaskList.get(i).getFileSize() == myAbsTask.getFileSize()) {
                                    myAbsTask = runningTaskList.get(i);
                                    // Unfinished uploads re-poll in 500 ms. A finished upload
                                    // shows the success dialog and deletes the local copies at
                                    // filepathOld and filepathNew, which point to the same file
                                    // when WPS reported the save.
                                    if (!myAbsTask.isSuccess()) {
                                        mHandler.sendEmptyMessageDelayed(CMD_UPLOAD, 500);
                                    } else {
                                        taskFinish.add(myAbsTask);
                                        new DialogContactSuccess.Builder(FragmentServer.this.getActivity()).show();
                                        File fileOld = new File(filepathOld);
                                        fileOld.delete();
                                        File fileNew = new File(filepathNew);
                                        fileNew.delete();
                                    }
                                }
                            }
                        }
                    }
                    // An empty running-upload list while uploads are still tracked is treated as
                    // completion: the success dialog shows and tracking stops, but the local copy
                    // is not deleted on this path.
                    if (runningTaskList.size() == 0 && taskRuning.size() > 0) {
                        new DialogContactSuccess.Builder(FragmentServer.this.getActivity()).show();
                        taskRuning.clear();
                    }
                    taskRuning.removeAll(taskFinish);
                    // Finished uploads are also removed from the open-task list, in case they were
                    // added there.
                    List<MyAbsTask> myAbsTasks = TaskUtil.getInstance().getOpenTaskList();
                    myAbsTasks.removeAll(taskFinish);
                }
                break;
                // Waits in 500 ms steps until the user has chosen an app, then opens the
                // downloaded file. No limit applies, so it keeps polling until a choice is made.
                case CMD_OPEN: {
                    if (hasSelect) {
                        openDownloadedFile();
                    } else {
                        mHandler.sendEmptyMessageDelayed(CMD_OPEN, 500);
                    }
                    break;
                }
                default:
                    break;
            }
            // Cases that return early (activity detached) skip this call. All others reach it.
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the view and binds the toolbar. Both SmartPaths must exist before initListView,
     * because that method calls showFileList, which reads the staged path and, with a server set,
     * shows the loading views set up by initView.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        // The saved path is only logged here. The folder shown after recreation comes from the
        // staged fields, not from this bundle.
        if (savedInstanceState != null) {
            String namePath = savedInstanceState.getString("namePath");
            String idPath = savedInstanceState.getString("idPath");
            Log.e(TAG, "onCreateView:namePath " + namePath);
            Log.e(TAG, "onCreateView:idPath " + idPath);
        }
        contentView = inflater.inflate(R.layout.fragment_server, container, false);
        commonDialog = new CommonDialog(getActivity());
        iv_create_folder = (ImageView) contentView.findViewById(R.id.iv_create_folder);
        ll_none = (LinearLayout) contentView.findViewById(R.id.ll_none);
        iv_create_folder.setOnClickListener(this);
        iv_classify = (ImageView) contentView.findViewById(R.id.iv_classify);
        iv_classify.setOnClickListener(this);
        iv_order = (ImageView) contentView.findViewById(R.id.iv_order);
        iv_order.setOnClickListener(this);
        iv_search = (LinearLayout) contentView.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        iv_change_show = (ImageView) contentView.findViewById(R.id.iv_change_show);
        iv_change_show.setOnClickListener(this);
        mDirs = new SmartPath();
        tempDirs = new SmartPath();
        initView();
        initListView_r(contentView);
        initListView();
        initCallback();
        // Starts with the list shown and the grid hidden, which matches the state onClick's
        // showmode 0 branch switches back to.
        lv_files.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        MySubjects.getInstance().getSortSubject().Attach(this);
        return contentView;

    }

    /**
     * Sets up the grid view: a RecyclerView with spancount columns inside a SwipeRefreshLayout,
     * backed by the same mFileList as the list adapter.
     */
    private void initListView_r(View contentView) {
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout_recyclerview);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the staged folder on the staged server. The refresh spinner is
                // stopped at once because the loading overlay shows progress instead.
                FragmentServer.this.showFileList();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        lv_files_r = (RecyclerView) contentView.findViewById(R.id.lv_files_recyclerview);
        // The manager is a GridLayoutManager. The casts to LinearLayoutManager in the scroll
        // listener work because GridLayoutManager extends it.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getContext(), spancount);
        lv_files_r.setLayoutManager(linearLayoutManager);
        adapterFile_r = new AdapterFile_r(getContext(), mFileList, 0);
        adapterFile_r.setOnItemClickListener(itemClickListener_r);
        lv_files_r.setAdapter(adapterFile_r);
        lv_files_r.setOnTouchListener(lv_files_r_t);
        lv_files_r.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int imgStart;
            int imgEnd;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                imgStart = layoutManager.findFirstVisibleItemPosition();
                // Pop buttons are shown only in view mode, not in select (operate) mode.
                if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        showPopButtons(imgStart > 0);
                    } else {
                        hidePopButtons();
                    }
                }
                // Images load only for the visible range once scrolling stops. For example, with
                // item 8 first visible and 12 children attached, loadImages_r gets 8 and 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int imgCount = layoutManager.getChildCount();
                    imgEnd = imgStart + imgCount;
                    loadImages_r(imgStart, imgEnd);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                imgStart = layoutManager.findFirstVisibleItemPosition();
                int imgCount = layoutManager.getChildCount();
                imgEnd = imgStart + imgCount;
                // The first scroll callback after a data change with items on screen loads their
                // images once, since no idle state change may follow a fresh listing.
                if (firstScrollFlag && imgCount > 0) {
                    loadImages_r(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
    }

    /**
     * Detaches from the sort subject and removes the queued animation frame, so the handler stops
     * updating iv_loading after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView: ");
        MySubjects.getInstance().getSortSubject().Detach(this);
        mHandler.removeMessages(PLAY_ANIMATION);
    }

    /**
     * Binds the loading overlay, the file area and the two pop buttons. Views used by showLoading
     * and hideLoading must be bound here before any listing starts.
     */
    private void initView() {
        layout_loading = (FrameLayout) contentView.findViewById(R.id.layout_loading);
        iv_loading = (ImageView) contentView.findViewById(R.id.iv_loading);
        layout_files = (FrameLayout) contentView.findViewById(R.id.layout_files);
        layout_list = (FrameLayout) contentView.findViewById(R.id.layout_list);
        layout_empty = (FrameLayout) contentView.findViewById(R.id.layout_empty);
        iv_top = (ImageView) contentView.findViewById(R.id.iv_top);
        iv_home_dir = (ImageView) contentView.findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home_dir.setOnClickListener(this);
        hideLoading();
        // show file list after load finished
        layout_files.setVisibility(View.GONE);
        iv_top.setVisibility(View.GONE);
        iv_home_dir.setVisibility(View.GONE);
    }

    /**
     * Starts the animation loop, swaps the file area for the overlay, and marks loading so the
     * back key cancels the running command.
     */
    private void showLoading() {
        mHandler.sendEmptyMessage(PLAY_ANIMATION);
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
        isShowingLoading = true;
    }

    /**
     * Removing PLAY_ANIMATION here is what stops the self-re-posting animation loop.
     */
    private void hideLoading() {
        mHandler.removeMessages(PLAY_ANIMATION);
        layout_files.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.GONE);
        isShowingLoading = false;
    }

    /**
     * Builds the swipeable list, its adapter and its listeners, then starts a listing of the
     * staged folder, if any.
     */
    private void initListView() {
        lv_files = (SwipeMenuAutoRefreshListView) contentView.findViewById(R.id.lv_files);
        // The adapter resets firstScrollFlag on every change, so the scroll listener reloads
        // images for the first visible range after each new listing or sort.
        adapterFile = new AdapterFile(getActivity(), mFileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_files.setAdapter(adapterFile);
        // Runs before the listeners are set. With no staged server this only shows the ll_none
        // placeholder.
        showFileList();

        //點擊某個Item執行的方法
        lv_files.setOnItemClickListener(new SimpleItemClickListener(0));
        // Each row gets a single 55 dp delete item, which is why the click handler below only
        // checks index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(R.color.main_delete_file_bg);
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 55));

                // set a icon
                deleteItem.setIcon(R.drawable.list_file_delete);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        lv_files.setMenuCreator(creator);

        lv_files.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        //点击对应POS触发事件
                        String title = String.format(getActivity().getString(R.string.delete_confirm),
                                mFileList.get(position).getFileName());
                        PopWindowConfirmPrompt.Builder pw_builder = new PopWindowConfirmPrompt.Builder(getActivity(),
                                getActivity().getWindow().getDecorView());
                        pw_builder.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                        pw_builder.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                        pw_builder.setFocusable(true);

                        PopWindowConfirmPrompt popWindow2 = new PopWindowConfirmPrompt(pw_builder);
                        popWindow2.setTitle(title);
                        popWindow2.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // The file is looked up by position when the user confirms, not
                                // when the swipe menu opened.
                                AbsFile f = mFileList.get(position);
                                deleteSingleFile(f);
                            }
                        });
                        popWindow2.show();
                        break;
                }
            }
        });
        // set SwipeListener
        lv_files.setOnSwipeListener(new OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // other setting
        lv_files.setOpenInterpolator(new BounceInterpolator());
        lv_files.setCloseInterpolator(new BounceInterpolator());
        // The list has its own scroll listener, myOnScrollListener, and this listener forwards
        // events to it as well as handling pop buttons and image loading.
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
            int imgStart;
            int imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
                    // The list's own scroll listener gets these events too. State changes are
                    // passed on only in view mode, while scroll events always are.
                    lv_files.myOnScrollListener.onScrollStateChanged(absListView, i);
                    if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        showPopButtons(lv_files.getFirstVisiblePosition() > 0);
                    } else {
                        hidePopButtons();
                    }
                }
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Uses the range stored by the last onScroll, since the state callback does
                    // not report it.
                    loadImages(imgStart, imgEnd);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lv_files.myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                imgStart = firstVisibleItem;
                imgEnd = firstVisibleItem + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        //长按Item显示文件详情
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click that would open the
                // file is not also delivered.
                AbsFile absFile = (AbsFile) parent.getAdapter().getItem(position);
                DialogFileDetail df = new DialogFileDetail(getActivity(), absFile, R.style.customizedDialog);
                df.show();
                return true;
            }
        });
        //对listview进行下拉刷新
        lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the committed folder through refreshFileList, which
                // restages mServer and mDirs first.
                FragmentServer.this.refreshFileList();
            }
        });

    }

    /**
     * A non-null server is staged at its root and verified before any listing, and the result
     * arrives as CMD_LOGIN. A null server clears everything.
     */
    public void setServer(AbsRemoteServer server) {
        if (server != null) {
            tempServer = server;
            tempDirs.clear();
            tempFileList.clear();
            // check if server connection is valid
            switchServer();

        } else {
            clearServer();
        }
    }

    /**
     * Drops both the staged and the committed server, path and files. Afterwards onClick ignores
     * every toolbar button because mServer is null.
     */
    public void clearServer() {
        tempServer = null;
        mServer = null;
        tempDirs.clear();
        mDirs.clear();
        tempFileList.clear();
        mFileList.clear();
        adapterFile.notifyDataSetChanged();
        adapterFile_r.notifyDataSetChanged();
        if (FragmentServer.this.getActivity() != null) {
            ((ActivityMain) FragmentServer.this.getActivity()).switchActionBar();
        }
    }

    /**
     * Opens a server straight at a given folder and file, skipping the account check that
     * setServer performs.
     */
    public void setServerWithPath(AbsRemoteServer server, String nameP, String idP, String targetName, String targetId) {
        Log.e(TAG, "setServerWithPath: " + targetId);
        tempServer = server;
        tempDirs.clear();
        tempFileList.clear();
        locateFile(nameP, idP, targetName, targetId);
    }

    /**
     * Deletes the current selection. The selection is copied into a local list first, so the
     * worker iterates a fixed set while the UI leaves select mode.
     */
    public void deleteFiles() {
        List<AbsFile> files = new ArrayList<>();
        files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (files.size() == 0)
            return;
        showLoading();
        // cancel select mode
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                if (files.size() == 0)
                    return;
                int successNum = 0;
                for (AbsFile file : files) {
                    // A file counts as deleted only when delete() returns 1. Other codes are not
                    // told apart here, unlike the single-file delete.
                    if (file.delete() == 1) {
                        successNum++;
                    }
                }
                // When the back key cancelled the command, no result is posted and the listing is
                // not refreshed.
                if (!isCancelled()) {
                    Message result = mHandler.obtainMessage();
                    result.what = CMD_DELETE;
                    result.arg1 = successNum;
                    AbsFile f = files.get(0);
                    // Only the first file decides whether the single-item text says folder or
                    // file.
                    result.arg2 = f.isDirectory() ? 1 : 0;
                    result.sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Deletes one file from the swipe menu and posts delete()'s raw return code as arg1.
     */
    public void deleteSingleFile(AbsFile f) {
        showLoading();
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                int ret = f.delete();
                if (!isCancelled()) {
                    Message result = mHandler.obtainMessage();
                    result.what = CMD_DELETE_SINGLE_FILE;
                    result.arg1 = ret;
                    result.sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Renames only the first selected file. An empty name returns quietly, and a name already used
     * in the current listing by an entry of the same kind (file or folder) posts result 0 without
     * calling the server.
     */
    public void renameFile(final String newName) {
        if (TextUtils.isEmpty(newName))
            return;
        List<AbsFile> files = new ArrayList<>();
        files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (files.size() == 0)
            return;
        final AbsFile file = files.get(0);
        if (mFileList != null) {
            for (int i = 0; i < mFileList.size(); i++) {
                if (mFileList.get(i).isFile() == file.isFile() && newName.equals(mFileList.get(i).getFileName())) {//文件夹重命名判断新文件夹名称是否已存在
                    Message result = mHandler.obtainMessage();
                    result.arg1 = 0;
                    result.what = CMD_RENAME;
                    result.sendToTarget();
                    return;
                }
            }
        }
        showLoading();
        // cancel select mode
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                // The int code goes to CMD_RENAME unchanged, where 1 and 2 have their own
                // messages.
                int result = file.renameTo(newName);
                if (!isCancelled()) {
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = result;
                    msg.what = CMD_RENAME;
                    msg.sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Moves the selected files one by one to moveTo, counting successes (moveTo returns 1) and
     * failures separately.
     */
    public void moveFiles(SmartPath moveTo) {
        List<AbsFile> files = new ArrayList<>();
        files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (files.size() == 0)
            return;
        showLoading();
        // cancel select mode
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                int successNum = 0;
                int failureNum = 0;
                for (AbsFile file : files) {
                    if (file.moveTo(moveTo) == 1) {
                        successNum += 1;
                    } else {
                        failureNum += 1;
                    }
                }
                if (!isCancelled()) {
                    // 获取刚刚移动文件的文件名字
                    String fileName = files.get(0).getFileName();
                    String fileId = files.get(0).getFileId();
                    // The bundle names the destination's full name and id paths and the first
                    // file's name and id, so the handler can open the destination and scroll to
                    // that file.
                    Message result = mHandler.obtainMessage();
                    result.arg1 = successNum;
                    result.arg2 = failureNum;
                    result.what = CMD_MOVE;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_FOLDER_NAME_PATH, moveTo.namePath());
                    bundle.putString(KEY_FOLDER_ID_PATH, moveTo.idPath());
                    bundle.putString(KEY_FILE_NAME, fileName);
                    bundle.putString(KEY_FILE_ID, fileId);
                    result.setData(bundle);
                    result.sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Mirrors moveFiles with copyTo, posting CMD_COPY with the same result layout.
     */
    public void copyFiles(SmartPath copyTo) {
        List<AbsFile> files = new ArrayList<>();
        files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        if (files.size() == 0)
            return;
        showLoading();
        // cancel select mode
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_OPERATE) {
            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
            MySubjects.getInstance().getModeSubject().Notify();
        }
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                int successNum = 0;
                int failureNum = 0;
                for (AbsFile file : files) {
                    if (file.copyTo(copyTo) == 1) {
                        successNum += 1;
                    } else {
                        failureNum += 1;
                    }
                }
                if (!isCancelled()) {
                    // 获取刚刚复制文件的文件名字
                    String fileName = files.get(0).getFileName();
                    String fileId = files.get(0).getFileId();
                    Message result = mHandler.obtainMessage();
                    result.arg1 = successNum;
                    result.arg2 = failureNum;
                    result.what = CMD_COPY;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_FOLDER_NAME_PATH, copyTo.namePath());
                    bundle.putString(KEY_FOLDER_ID_PATH, copyTo.idPath());
                    bundle.putString(KEY_FILE_NAME, fileName);
                    bundle.putString(KEY_FILE_ID, fileId);
                    result.setData(bundle);
                    result.sendToTarget();
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Every toolbar button is ignored until a server has been committed to mServer.
     */
    @Override
    public void onClick(View v) {
        if (mServer == null)
            return;
        switch (v.getId()) {
            case R.id.iv_create_folder:
                new DialogEditText.Builder(getActivity(), R.style.customizedEditTextDialog).setTitle(R.string.create_folder)
                        .hideSubTitle().setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                        .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new ConfirmCreateCallback())
                        .show();
                break;
            case R.id.iv_classify:
                ((ActivityMain) getActivity()).showPopWindowCategories(iv_classify);
                break;
            case R.id.iv_order:
                View orderView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_order, null);
                new PopWindowOrderFile(getActivity(), iv_order, orderView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
                        .show();
                break;
            // The search screen gets the full path of the shown folder (server root followed by
            // mDirs) as name and id strings.
            case R.id.iv_search:
                Intent intent = new Intent(getActivity(), ActivitySearchResult.class);
                SmartPath remoteServerPath = getRemoteServerPath();
                intent.putExtra("KEY_NAME_PATH", remoteServerPath.namePath());
                intent.putExtra("KEY_ID_PATH", remoteServerPath.idPath());
                startActivityForResult(intent, REQUEST_SEARCH);

                break;
            // showmode 0 is the list and 1 the grid. The icon shows the mode a tap will switch to
            // next.
            case R.id.iv_change_show:
                if (showmode == 0) {
                    iv_change_show.setImageResource(R.drawable.tool_bar_list);
                    lv_files.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    showmode = 1;
                } else {
                    iv_change_show.setImageResource(R.drawable.tool_bar_grid);
                    lv_files.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    showmode = 0;
                }
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            // Jumps to the server root by emptying the staged path and listing it on the staged
            // server.
            case R.id.iv_home_dir:
                tempDirs.clear();
                showFileList();
                break;
            default:
                break;
        }
    }

    /**
     * The request code is not checked, so any result carrying RESULT_LOCATE is treated as a search
     * hit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult:requestCode " + requestCode);
        Log.e(TAG, "onActivityResult:resultCode " + resultCode);
        // Only RESULT_LOCATE carries a located file. Any other result leaves the browser
        // unchanged.
        if (resultCode == ActivitySearchResult.RESULT_LOCATE) {
            // The extras give the hit's folder as full name and id paths, plus the file's name and
            // id to scroll to.
            String nameP = data.getStringExtra("RESULT_FOLDER_NAME_PATH");
            String idP = data.getStringExtra("RESULT_FOLDER_ID_PATH");
            String fileName = data.getStringExtra("RESULT_FILE_NAME");
            String fileId = data.getStringExtra("RESULT_FILE_ID");
            Log.e(TAG, "onActivityResult:fileId " + fileId);
            Log.e(TAG, "onActivityResult:fileName " + fileName);
            // switch server
            tempServer = mServer;
            tempDirs.clear();
            tempFileList.clear();
            locateFile(nameP, idP, fileName, fileId);
        }
    }

    /**
     * Builds the full path of the shown folder by appending mDirs to the committed server's root.
     * It needs mServer set; onClick guards that before calling it.
     */
    private SmartPath getRemoteServerPath() {
        SmartPath path = mServer.getRootDir().copy();
        path.appendSelf(mDirs);
        return path;
    }

    /**
     * Path read by worker threads for listing: the staged server's root followed by tempDirs, or
     * null when no server is staged.
     */
    public SmartPath getTempRemoteServerPath() {
        if (tempServer == null) {
            return null;
        }
        SmartPath path = tempServer.getRootDir().copy();
        path.appendSelf(tempDirs);
        return path;
    }

    public boolean isCurrentDirRoot() {
        return (mDirs.getDepth() == 0);
    }

    /**
     * Restages the committed server and folder and lists them again, which is how every successful
     * command refreshes the view.
     */
    public void refreshFileList() {
        tempServer = mServer;
        tempDirs.clear();
        tempDirs.appendSelf(mDirs);
        tempFileList.clear();
        showFileList();
    }

    /**
     * Checks the staged server's account on a worker. Does nothing when no server is staged.
     */
    protected void switchServer() {
        if (tempServer != null) {
            showLoading();
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    try {
                        // The result arrives as CMD_LOGIN, arg1 1 or 0. An IOException posts
                        // 0.
                        boolean ret = ((AbsRemoteServer) tempServer).verifyAccount();
                        if (!isCancelled()) {
                            Message result = mHandler.obtainMessage();
                            result.what = CMD_LOGIN;
                            result.arg1 = ret ? 1 : 0;
                            result.sendToTarget();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            Message result = mHandler.obtainMessage();
                            result.what = CMD_LOGIN;
                            result.arg1 = 0;
                            result.sendToTarget();
                        }
                    }
                }
            });
            cmdThread.start();
        }
    }

    /**
     * Lists the staged folder on a worker and posts CMD_LIST. With no staged server it only shows
     * the ll_none placeholder. If listFiles returns null, tempFileList keeps whatever it held and
     * that is what gets committed.
     */
    protected void showFileList() {
        if (tempServer != null) {
            ll_none.setVisibility(View.GONE);
            showLoading();
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    SmartPath dir = getTempRemoteServerPath();
                    AbsFile[] filesList = tempServer.listFiles(dir, null);
                    fillInTempFileArray(filesList);
                    if (!isCancelled()) {
                        Message result = mHandler.obtainMessage();
                        result.what = CMD_LIST;
                        result.sendToTarget();
                    }
                }
            });
            cmdThread.start();
        } else {
            ll_none.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works only when both paths start with the staged server root's name and id paths; otherwise
     * nothing happens. The remainder after the root prefix becomes the staged path, so a root name
     * path R and a folder path R followed by X leave X.
     */
    public void locateFile(final String filePathString, final String fileIdPath, final String fileName, final String fileId) {
        //重新进入
        if (tempServer != null) {
            SmartPath dir = tempServer.getRootDir();
            if (filePathString.startsWith(dir.namePath()) && fileIdPath.startsWith(dir.idPath())) {
                tempDirs.clear();
                // 去掉根目录前缀（按字面截取，不作正则匹配）
                tempDirs.appendSelf(filePathString.substring(dir.namePath().length()), fileIdPath.substring(dir.idPath().length()), true);
                showLoading();
                cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                    @Override
                    public void run() {
                        SmartPath dir = getTempRemoteServerPath();
                        AbsFile[] filesList = tempServer.listFiles(dir, null);
                        fillInTempFileArray(filesList);
                        if (!isCancelled()) {
                            Message result = mHandler.obtainMessage();
                            result.what = CMD_LIST;
                            // The Pair tells CMD_LIST to scroll to this file rather than to the
                            // top.
                            result.obj = new Pair<>(fileName, fileId);
                            result.sendToTarget();
                        }
                    }
                });
                cmdThread.start();
            }
        }
    }

    /**
     * Goes one level down by staging the committed path plus the folder's name and id, then
     * listing it.
     */
    @Override
    public void openFolder(AbsFile folder) {
        tempServer = mServer;
        tempDirs.clear();
        tempDirs.appendSelf(mDirs);
        tempDirs.appendSelf(folder.getFileName(), folder.getFileId(), false);
        tempFileList.clear();
        showFileList();
    }

    /**
     * Returns false at the root so the caller can handle the back key itself. Otherwise it lists
     * the parent and returns true before the listing finishes.
     */
    private boolean openUpperDirectory() {
        if (mDirs.getDepth() > 0) {
            showLoading();
            tempServer = mServer;
            tempDirs.clear();
            tempDirs.appendSelf(mDirs);
            tempFileList.clear();
            // The removed last step is the folder being left. Its name and id travel in the result
            // bundle so CMD_LIST_UPPER_FOLDER can scroll back to it.
            final Pair<String, String> folder = tempDirs.removeLast();//剪掉path的文件夹名字
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    SmartPath dir = getTempRemoteServerPath();
                    Log.i(TAG, "listFiles: " + dir.namePath());
                    AbsFile[] filesList = tempServer.listFiles(dir, null);
                    fillInTempFileArray(filesList);
                    if (!isCancelled()) {
                        Message result = mHandler.obtainMessage();
                        result.what = CMD_LIST_UPPER_FOLDER;
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_FOLDER_NAME, folder.first);
                        bundle.putString(KEY_FOLDER_ID, folder.second);
                        result.setData(bundle);
                        result.sendToTarget();
                    }
                }
            });
            cmdThread.start();
            return true;
        }
        return false;
    }

    /**
     * Copies the server's listing into tempFileList, replacing what was there. A null listing
     * returns before clearing.
     */
    private void fillInTempFileArray(AbsFile[] filesList) {
        if (filesList == null) {
            return;
        }
        tempFileList.clear();
        for (int i = 0; i < filesList.length; i++) {
            // For protocol type 1300 only, entries with a null name or a name containing "$" are
            // skipped. The type is read from the listed server tempServer.
            if (tempServer != null && ((AbsRemoteServer) tempServer).getProtocol().getType() == 1300) {
                if (filesList[i].getFileName() == null || filesList[i].getFileName().contains("$")) {// 名称为空或含有“$”的文件不显示
                    continue;
                }
            }
            tempFileList.add(filesList[i]);
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home_dir.setVisibility(View.GONE);
    }

    /**
     * The home button shows only below the root, and the scroll-to-top button only when the caller
     * asks. Any pending hide is removed first, so the 2000 ms timer restarts on each call.
     */
    public void showPopButtons(boolean showRootTop) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showRootTop ? View.VISIBLE : View.GONE);
        boolean showHomeDir = (mDirs.getDepth() > 0);
        iv_home_dir.setVisibility(showHomeDir ? View.VISIBLE : View.GONE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    /**
     * While loading, back cancels the current command, empties the selection and is consumed.
     * Otherwise it goes up one folder and returns false at the root.
     */
    public boolean onBackKeyPressed() {
        if (isShowingLoading) {
            hideLoading();
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
            MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
            MySubjects.getInstance().getSelectFileSubject().Notify();
            if (cmdThread != null) {
                cmdThread.cancel();
            }
            return true;
        }
        return openUpperDirectory();
    }

    public void scrollTop() {
        // Posted to the list so the scroll runs after any pending layout of new data.
        lv_files.post(new Runnable() {
            @Override
            public void run() {
                lv_files.smoothScrollToPositionFromTop(0, 0, 10);//scroll to first
            }
        });
    }

    /**
     * A null name does nothing. Otherwise the matching entry's index is scrolled to the top of the
     * list.
     */
    public void scrollToFile(String fileName, String fileId) {
        if (fileName != null) {
            int index = getFileIndex(fileName, fileId);
            if (index >= 0) {
                lv_files.smoothScrollToPositionFromTop(index, 0, 10);
            }
        }
    }

    public void scrollToItem(int index) {
        if (index >= 0) {
            lv_files.smoothScrollToPositionFromTop(index, 0, 10);
        }
    }

    /**
     * Matches both name and id with FileUtil.fileNameEqualsIgnoreEnding and returns the first
     * match's position, or 0 when nothing matches. For example, in a listing a, b, c, looking up c
     * gives 2.
     */
    private int getFileIndex(String fileName, String fileId) {
        int pos = -1;
        for (AbsFile file : mFileList) {
            pos++;
            if (FileUtil.fileNameEqualsIgnoreEnding(file.getFileName(), fileName)
                    && FileUtil.fileNameEqualsIgnoreEnding(file.getFileId(), fileId)) {
                return pos;
            }
        }
        return 0;
    }

    /**
     * Re-sorts the shown listing in place when the sort setting changes, with no trip to the
     * server.
     */
    @Override
    public void Update(int subjectId) {
        // Only the sort subject re-sorts the listing in place, without going back to the
        // server.
        if (subjectId == MySubjects.ID_SORT) {
            Collections.sort(mFileList, new FileSorter());
            adapterFile.notifyDataSetChanged();
            adapterFile_r.notifyDataSetChanged();
        }
    }

    /**
     * The local copy lives at external storage / UFile / the file's time / its name. Before
     * anything is written, the target must resolve inside both the UFile folder and that time
     * folder; otherwise a toast shows and nothing is downloaded.
     */
    @Override
    public void previewFile(AbsFile absFile) {
        hasSelect = false;
        this.absFile = absFile;
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "UFile";
        String dir = baseDir + File.separator + absFile.getFileTime();
        File dirFile = new File(dir);
        File target = new File(dir + File.separator + absFile.getFileName());
        if (!isInsideFolder(new File(baseDir), target) || !isInsideFolder(dirFile, target)) {
            Log.e(TAG, "previewFile: invalid file name " + absFile.getFileName());
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.preview_not_supported, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The local download folder is set before any download so the task writes into the checked
        // folder. uploadPath keeps the remote folder for a later upload.
        MyLocalHostServer.getInstance().setDownloadDir(dir);
        uploadPath = absFile.getFolder().namePath();
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        } else {
            if (dirFile.isFile()) {
                dirFile.mkdirs();
            }
        }
        File file = target;
        if (file.exists()) {
            // An existing copy of the same size counts as already downloaded and opens at once. A
            // copy of another size is deleted and fetched again.
            if (file.length() == absFile.getFileSize()) {
                chooseAppAndOpen(absFile, true);
            } else {
                file.delete();
                download(absFile);
            }
        } else {
            download(absFile);
        }
    }

    /**
     * Compares canonical paths with a trailing separator on the base, so a folder named /a/bc is
     * not inside /a/b. The length check rejects the base itself, and any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix) && childPath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The local copy is found from the download path plus the file name, and that path is also
     * recorded as filepathOld for the later upload check. Nothing happens when the file is
     * missing.
     */
    public void openDownloadedFile() {
        filepathOld = MyLocalHostServer.getInstance().getDownloadPath().namePath() + File.separator + absFile.getFileName();
        final File file = new File(filepathOld);
        wpsUtil = new WpsUtil(this, getActivity(), true);
        if (file.exists()) {
            // chosenPackage is the package chosen for opening. When selectApp gives 1 the document
            // opens through WpsUtil, and otherwise through an explicit launcher component.
            if (FileUtil.selectApp(chosenPackage) == 1) {
                wpsUtil.openDocument(file, chosenPackage);
            } else {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(chosenPackage, chosenActivityClass);
                intent.setComponent(comp);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // On API 24 and above an empty VM policy is set while the file Uri is sent, and a
                // detectAll policy is set again after the launch.
                if (Build.VERSION.SDK_INT >= 24) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //授予所有能打开该文件的app读写权限
                List<ResolveInfo> resInfoList = FragmentServer.this.getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    FragmentServer.this.getActivity().grantUriPermission(packageName, Uri.fromFile(file), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                intent.setData(Uri.fromFile(file));
                try {
                    FragmentServer.this.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The remembered app is no longer installed; let the user pick another.
                    new DialogOpenFile.Builder(getContext()).setList(getOpenApps(absFile)).setCallback(callback)
                            .setExtension(FileUtil.getFileExtensionChar(absFile)).show();
                }
                if (Build.VERSION.SDK_INT >= 24) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    builder.detectAll();
                    StrictMode.setVmPolicy(builder.build());
                }
            }
            // The timestamp is recorded after the launch, so any later edit made in the other app
            // changes lastModified and openSelect notices it.
            hasSave = true;
            lastModified = file.lastModified();
        }
    }

    /**
     * Builds the chooser callback once in onCreateView, and every DialogOpenFile shares it.
     */
    private void initCallback() {
        callback = new DialogOpenFile.SelectOpenFileCallback() {
            @Override
            public void start(String packageName, String className) {
                Log.e(TAG, "start: " + className + "||" + packageName);
                FragmentServer.this.chosenPackage = packageName;
                FragmentServer.this.chosenActivityClass = className;
                // From here on finished downloads are opened instead of waiting in CMD_OPEN.
                hasSelect = true;
                // While downloads are pending, a loading dialog tracks the current task.
                // Cancelling removes that task from TaskUtil's open list, and dismissing queues a
                // CMD_START pass unless one is already pending. Without pending downloads the file
                // opens at once.
                if (openDownloads.size() > 0) {
                    new DialogOpenLoading.Builder(FragmentServer.this.getContext()).setAbsFile(absFile)
                            .setTask(task)
                            .setCancelCallback(new DialogOpenLoading.CancelCallback() {
                                @Override
                                public void cancel() {
                                    TaskUtil.getInstance().getOpenTaskList().remove(task);
                                }

                                @Override
                                public void dismiss() {
                                    Log.e(TAG, "dismiss: ");
                                    if (!mHandler.hasMessages(CMD_START)) {
                                        mHandler.sendEmptyMessage(CMD_START);
                                    }
                                }
                            }).show();
                } else {
                    openDownloadedFile();
                }
            }

            @Override
            public void finash() {

            }
        };
    }

    /**
     * FileUtil.hasAlways gives a remembered package and class for the extension, or null. With a
     * remembered app, a local file opens at once, while a remote one goes through the callback and
     * waits for its download. Without one, the chooser dialog opens.
     */
    public void chooseAppAndOpen(final AbsFile absFile, final boolean fileIsLocal) {
        if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), getContext()) != null) {
            String[] always = FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), getContext());
            // An empty remembered package does nothing: no app is launched and no chooser opens.
            if (!"".equals(always[0])) {
                if (fileIsLocal) {
                    chosenPackage = always[0];
                    chosenActivityClass = always[1];
                    openDownloadedFile();
                } else {
                    callback.start(always[0], always[1]);
                }
            }
        } else {
            final List<ResolveInfo> rlist = getOpenApps(absFile);
            DialogOpenFile.Builder builder = new DialogOpenFile.Builder(getContext());
            builder.setList(rlist).setCallback(callback)
                    .setExtension(FileUtil.getFileExtensionChar(absFile))
                    .setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            Log.e(TAG, "chooseAppAndOpen: ");
                        }
                    })
                    .show();
        }
    }

    /**
     * Each resume checks whether the file opened in another app changed, which is how returning
     * from the viewer leads to the upload prompt.
     */
    @Override
    public void onResume() {
        super.onResume();
        openSelect();

    }

    /**
     * Offers the upload when the local copy's timestamp moved or WPS reported a save. Confirming
     * uploads it, and cancelling deletes the local copy. Both flags are reset on every resume, so
     * the prompt appears at most once per opening.
     */
    private void openSelect() {
        if (hasSave) {
            final File f2 = new File(filepathOld);
            if (f2.exists()) {
                if (f2.lastModified() != lastModified || wpsSaved) {
                    new DialogAlert.Builder(getActivity(), R.style.customizedEditTextDialog)
                            .setTitle("是否将修改文件保存回服务器")
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    upload(f2.getAbsolutePath());
                                }
                            })
                            .setCancelCallback(new DialogAlert.CancelCallback() {
                                @Override
                                public void cancel() {
                                    File file = new File(filepathOld);
                                    file.delete();
                                }
                            })
                            .show();
                }
            }
        }
        wpsSaved = false;
        hasSave = false;
    }

    /**
     * Queues a download of the file into the local download path, tracks it in openDownloads and
     * starts the CMD_START polling. The app chooser opens at the same time, so the choice and the
     * download run side by side.
     */
    private void download(AbsFile absFile) {
        AbsRemoteServer server = (AbsRemoteServer) absFile.getAttachedServer();
        SmartPath localPath = MyLocalHostServer.getInstance().getDownloadPath();
        if (localPath == null) {
            Log.e(TAG, "download: localPath is null");
        } else {
            Log.e(TAG, "download: " + localPath.namePath());
        }
        MyLocalHostServer mMyLocalServer = MyLocalHostServer.getInstance();
        // The download goes to the local download path set in previewFile. It is tracked in
        // openDownloads and polled by CMD_START.
        task = NormalTask.create(absFile, mMyLocalServer, mMyLocalServer.getDownloadPath(), MyAbsTask.DOWNLOAD);
        task.isUserDownload = false;
        openDownloads.add(task);
        TaskUtil.getInstance().insertTask(task);
        mHandler.sendEmptyMessage(CMD_START);
        MySubjects.getInstance().getDownloadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
        MySubjects.getInstance().getModeSubject().Notify();
        // Uses the fragment's absFile field, which previewFile set to the same file before calling
        // download.
        chooseAppAndOpen(FragmentServer.this.absFile, false);
    }

    /**
     * Recreates an upload task from the local copy to uploadPath on the committed server, using
     * the server's stored upload path. It saves the server container and starts CMD_UPLOAD
     * polling.
     */
    private void upload(String localPath) {
        Log.e(TAG, "upload: " + localPath + "||" + uploadPath);
        NormalTask task = NormalTask.recreate(uploadPath, localPath, absFile, mServer, ServerContainer.getInstance()
                .getServerUploadPath(mServer.getServerIdentifier()), MyAbsTask.UPLOAD);
        taskRuning.add(task);
        TaskUtil.getInstance().insertTask(task);
        MySubjects.getInstance().getUploadTaskSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
        MySubjects.getInstance().getModeSubject().Notify();
        ServerContainer.getInstance().save(getActivity());
        mHandler.sendEmptyMessage(CMD_UPLOAD);
    }


    /**
     * Checks the typed name in order: blank (after trimming), illegal characters, then an existing
     * folder with the same name in the listing. Each rejection stops before the server; a
     * duplicate posts a false CMD_CREATE.
     */
    class ConfirmCreateCallback implements DialogEditText.ConfirmCallback {
        @Override
        public void confirm(CharSequence txt) {
            final CharSequence newFolderName = txt;
            String name = newFolderName.toString();
            if (TextUtils.isEmpty(name.trim())) {
                Toast.makeText(FragmentServer.this.getActivity(), R.string.error_empty_folder_name, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!FileUtil.isFolderLegal(txt)) {
                Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(name)) {
                return;
            }
            if (mFileList != null) {
                for (int i = 0; i < mFileList.size(); i++) {
                    // Only folders are compared, so a file with the same name does not block the
                    // new folder.
                    if (mFileList.get(i).isFile() == false && name.equals(mFileList.get(i).getFileName())) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_CREATE;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(KEY_CREATE_RESULT, false);
                        msg.setData(bundle);
                        msg.sendToTarget();
                        return;
                    }
                }
            }

            showLoading();
            cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
                @Override
                public void run() {
                    // Each of the three outcomes posts exactly one CMD_CREATE unless the command
                    // was cancelled, and only onSuccess reports true.
                    CreateFolderCallback callback = new CreateFolderCallback() {
                        @Override
                        public void onSuccess(SmartPath dir) {
                            if (!isCancelled()) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = CMD_CREATE;
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(KEY_CREATE_RESULT, true);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            }
                        }

                        @Override
                        public void onFolderExists(SmartPath dir) {
                            if (!isCancelled()) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = CMD_CREATE;
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(KEY_CREATE_RESULT, false);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            }
                        }

                        @Override
                        public void onFailed(SmartPath dir) {
                            if (!isCancelled()) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = CMD_CREATE;
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(KEY_CREATE_RESULT, false);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            }
                        }
                    };
                    // The folder is created inside the shown folder, using the name as typed, not
                    // trimmed.
                    mServer.createFolder(getRemoteServerPath(), txt.toString(), callback);
                }
            });
            cmdThread.start();
        }
    }

    /**
     * WPS reports the saved document path here. wpsSaved makes openSelect offer the upload even
     * when the timestamp is unchanged.
     */
    @Override
    public void doRequest(String url) {
        // Both paths are set to the saved document so openSelect uploads it and CMD_UPLOAD deletes
        // that one file afterwards.
        filepathNew = url;
        filepathOld = url;
        wpsSaved = true;
    }

    @Override
    public void doFinish() {

    }

    /**
     * Saves the staged path as name and id strings. Nothing in this class restores a folder from
     * them; they are only logged in onCreateView and onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.e(TAG, "onSaveInstanceState: ");
        if (tempDirs != null) {
            String namePath = tempDirs.namePath();
            String idPath = tempDirs.idPath();
            outState.putString("namePath", namePath);
            outState.putString("idPath", idPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onViewStateRestored: ");
        // The saved path is only logged here; the view state itself is restored by the superclass
        // call.
        if (savedInstanceState != null) {
            String namePath = savedInstanceState.getString("namePath");
            String idPath = savedInstanceState.getString("idPath");
            Log.e(TAG, "onViewStateRestored:namePath " + namePath);
            Log.e(TAG, "onViewStateRestored:idPath " + idPath);
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
