/*
 * Shared base for category fragments that list files from the current local or remote server,
 * either grouped as ClassifiedPhoto lists (Time, GPS) or left as a flat list. refreshData picks
 * the server, stops any running traversal through a shared break flag, and starts a background
 * thread that walks the internal root, plus the sdcard root when present. Traversal callbacks
 * batch the found files and post them to mHandler, which hands them to subclass hooks on the
 * handler's thread. Delete, rename, move and copy act on the current selection with RxJava: file
 * work runs on the io scheduler and UI updates on the main thread while a loading animation plays.
 * Each operation carries its own result token, so results that arrive after the fragment is hidden
 * or destroyed are dropped.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivitySearchCategory;
import cn.fentelin.ufile.activity.ActivitySearchResult;
import cn.fentelin.ufile.model.ClassifiedPhoto;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.GetAddressUtil;
import cn.fentelin.ufile.util.MyAnimationDrawable;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class FragmentCategoryBase extends Fragment {

    /**
     * Request code passed when launching the search activity; onActivityResult does not compare
     * against it.
     */
    private static final int REQUEST_SEARCH = 921;
    /**
     * Minimum gap in milliseconds between batched file-found messages during a traversal.
     */
    private static final int UPDATE_INTERVAL = 1000;
    /**
     * Delay in milliseconds before the loading animation replays; PLAY_ANIMATION re-posts itself
     * with this delay until it is removed.
     */
    private static final int ANIMATION_DURATION = 1700;
    private static final int PLAY_ANIMATION = 9999;

    /**
     * Grouping modes for ListType: Time and GPS send ClassifiedPhoto lists, Others sends plain
     * AbsFile lists.
     */
    public static final int Time = 0;
    public static final int GPS = 1;
    public static final int Others = 2;
    /**
     * Read on the traversal thread when a batch is packaged and on the handler's thread when it is
     * cast, so both sides must see the same mode for the cast to match the message contents.
     */
    public int ListType=Time;

    protected SmartPath currentSmartPath;
    protected AbsServer server;
    /**
     * Break flag of the traversal now running; startTraverse replaces it and setBreakPoint
     * detaches it.
     */
    private MyBreakPoint myBreakPoint;
    /**
     * Last started loading thread; the next refreshData thread joins it before traversing.
     */
    private Thread traverseThread;
    private String classifyOthers;
    /**
     * Token of the most recent file operation; ignoreRemoteResult can reach only this one.
     */
    private MyShowOperationResult myShowOperationResult;
    protected View contentView;

    private FrameLayout layout_loading;
    private ImageView iv_loading;
    private FrameLayout layout_files;

    private final int WHAT_SEARCH_START=2212;
    public final int WHAT_FILE_FOUND=3823;
    private final int WHAT_SEARCH_END=3231;
    /**
     * Uses the looper of the thread that constructs the fragment; traversal results reach the
     * subclass hooks only through this handler, so the hooks run on that thread and not on the
     * traversal thread.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case WHAT_SEARCH_START:
                    onSearchStart();
                    break;
                case WHAT_FILE_FOUND:
                    // 0 and 1 are Time and GPS, whose batches are ClassifiedPhoto lists built by
                    // notifyFoundFiles; this branch returns before super.handleMessage.
                    if(ListType==0||ListType==1) {
                        List<ClassifiedPhoto> newPhotos = (List<ClassifiedPhoto>) msg.obj;
                        onFoundClassifiedPhoto(newPhotos);
                        return;
                    }else{
                        // Others mode: the batch is the raw AbsFile list.
                        List<AbsFile> newFiles=(List<AbsFile>)msg.obj;
                        onFoundFiles(newFiles);
                    }
                    break;
                case WHAT_SEARCH_END:
                    onSearchEnd();
                    break;

                case PLAY_ANIMATION:
                    // Plays one pass of the loading frames, then schedules the next; the loop ends
                    // only when hideLoading or onDestroyView removes PLAY_ANIMATION.
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                    mHandler.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                    break;

            }

            super.handleMessage(msg);

        }
    };

    GetAddressUtil addressUtil;
    /**
     * Layout inflated by onCreateView; it must contain layout_loading, iv_loading and layout_files
     * for initLoading.
     */
    protected abstract int getContentViewResId();
    protected abstract void initView();
    public abstract void notifyDataSetChanged();
    BaseAdapter adapterFile;

    public void setCurrentSmart(SmartPath currentSmartPath) {
        this.currentSmartPath = currentSmartPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate first: initLoading and initView look up views in contentView, and initValue
        // needs the attached context.
        contentView = inflater.inflate(getContentViewResId(), container, false);
        initLoading();
        initView();
        initValue();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Stop the traversal, end the animation loop and drop pending operation results before the
        // views go away.
        setBreakPoint();
        mHandler.removeMessages(PLAY_ANIMATION);
        ignoreRemoteResult();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only hiding is handled here; becoming visible again triggers nothing in this method.
        if (hidden) {
            setBreakPoint();
            hideLoading();
            ignoreRemoteResult();
        }
        super.onHiddenChanged(hidden);
    }

    private void initLoading() {
        layout_loading = (FrameLayout) contentView.findViewById(R.id.layout_loading);
        iv_loading = (ImageView) contentView.findViewById(R.id.iv_loading);
        layout_files = (FrameLayout) contentView.findViewById(R.id.layout_files);
    }

    /**
     * Builds the address helper and reads the classify_others string; both are passed to
     * ClassifiedPhoto.generate in GPS mode.
     */
    void initValue(){
        addressUtil=new GetAddressUtil(getContext());
        classifyOthers=getString(R.string.classify_others);
    }
    /**
     * Runs on the thread started by refreshData and returns at once when no server is chosen.
     */
    void startTraverse() {

        if (server == null) return;
        // One break flag serves both roots, so a single setBreakPoint stops the internal and
        // sdcard walks together.
        myBreakPoint = new MyBreakPoint();
        // 从本地获取图片
        if (server instanceof MyLocalHostServer) {
            MyLocalHostServer localHostServer = (MyLocalHostServer) server;
            // currentSmartPath gets a default only when unset; a path set by setCurrentSmart or by
            // an earlier traversal is kept.
            if (currentSmartPath == null)
                currentSmartPath = localHostServer.getInternalRootDir();

            // The internal walk uses the callback that posts WHAT_SEARCH_START, which clears the
            // old data once per refresh.
            server.traverseSubFiles(currentSmartPath, getFileFilter(), myBreakPoint, internalTraverse);
            if (localHostServer.isHasSdcard()) {
                // The sdcard walk uses the plain callback, so its start does not clear what the
                // internal walk found.
                server.traverseSubFiles(localHostServer.getSdcardRootDir(), getFileFilter(), myBreakPoint, sdcardTraverse);
            }
        }
        // 从远程获取图片
        else {
            if (currentSmartPath == null)
                currentSmartPath = server.getRootDir();

            // Remote servers are walked from a single root with the clearing callback.
            server.traverseSubFiles(currentSmartPath, getFileFilter(), myBreakPoint, internalTraverse);
        }

    }

    public void refreshData() {
        // Flag the running traversal to stop before its data is cleared and a new server is
        // picked.
        setBreakPoint();
        // 清空之前的数据
        clearData();
        // 获取当前正在使用的server
        server = MySubjects.getInstance().getServerSubject().isCurrentLocal() ?
                MyLocalHostServer.getInstance() : MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();

        // 开启新线程加载文件
        final Thread previous = traverseThread;
        // The new thread waits for the previous one to finish, so two startTraverse runs never
        // overlap; if it is interrupted while waiting, it restores the interrupt flag and skips
        // the traversal.
        traverseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                startTraverse();
            }
        });
        traverseThread.start();
    }

    /**
     * Subclass hooks: getFileFilter is passed to each traverseSubFiles call, clearData runs from
     * refreshData and on search start, locateFile handles a search result, and onSearchEnd runs
     * when a walk finishes.
     */
    abstract AbsFileFilter getFileFilter();
    abstract void clearData();
    abstract void locateFile(String parentFullPath, String rawFullPath);
    abstract void onSearchEnd();

    abstract public List<AbsFile> getCurrentFiles();

    // 遍历开始时清空数据
    private void onSearchStart() {

        // Runs on the handler's thread when the internal walk begins, so old data is cleared
        // before the batches posted after it to the same queue.
        clearData();
    }

    protected void showLoading() {

        // Starts the PLAY_ANIMATION loop immediately.
        mHandler.sendEmptyMessage(PLAY_ANIMATION);
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
    }

    protected void hideLoading() {

        // Removing pending PLAY_ANIMATION messages ends the loop.
        mHandler.removeMessages(PLAY_ANIMATION);
        layout_files.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.GONE);
    }

    // 用于中断正在进行的遍历
    class MyBreakPoint extends BreakPoint{

        /**
         * Volatile because the main thread sets it while the traversal thread polls it through
         * checkShouldBreak.
         */
        volatile boolean shouldStopSearch = false;

        @Override
        public boolean checkShouldBreak() {

            return shouldStopSearch;
        }
    }

    // 通知当前遍历停止
    private void setBreakPoint(){

        if(myBreakPoint != null){
            myBreakPoint.shouldStopSearch = true;
            // The traversal keeps its own reference and still sees the flag; dropping ours makes
            // repeat calls no-ops until startTraverse sets a new one.
            myBreakPoint = null;
        }
    }

    // 标记操作结果是否仍需显示
    class MyShowOperationResult{
        /**
         * Cleared by ignoreRemoteResult and checked by each operation's result callbacks before
         * they touch the UI.
         */
        volatile boolean shouldShow = true;
    }

    // 界面隐藏时忽略之前的操作结果
    private void ignoreRemoteResult(){

        // Operations whose tokens were already replaced keep shouldShow true.
        if(myShowOperationResult != null)
            myShowOperationResult.shouldShow = false;
    }

    // 批量删除文件
    public void deleteFiles() {


        // Snapshot of the selection, so later selection changes do not alter this batch.
        final List<AbsFile> absFiles = new ArrayList<AbsFile>();
        absFiles.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());

        if (absFiles.size() == 0) {
            return;
        }

        // A fresh token per call, held locally for the subscriber and in the field for
        // ignoreRemoteResult.
        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();

        // Subscription and doOnSubscribe run on the main thread so showLoading can touch views;
        // deletion moves to io and results come back to main.
        Observable.from(absFiles)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFileBase) {
                        // delete reporting 1 counts as success; any other value counts as failure.
                        return absFileBase.delete() == 1;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Number of files deleted: with 3 selected files where 2 deletes return 1, the
                    // toast shows 2.
                    volatile int count;
                    @Override
                    public void onCompleted() {
                        if(result.shouldShow) {
                            String text = getActivity().getString(R.string.delete_multi_file_success);
                            Toast.makeText(getActivity(), String.format(text, count), Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                            // Reload only after full completion, with view mode restored first.
                            refreshData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(result.shouldShow) {
                            // An error ends the stream early: the toast shows the count reached so
                            // far, and no reload happens.
                            String text = getActivity().getString(R.string.delete_multi_file_success);
                            Toast.makeText(getActivity(), String.format(text, count), Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {
                        count += success? 1: 0;
                    }
                });

    }

    // 重命名文件
    public void renameFile(final String newName){

        final List<AbsFile> absFiles = new ArrayList<AbsFile>();
        absFiles.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
        // Rename applies only to a single selected file; zero or several selected files do
        // nothing.
        if(absFiles.size() != 1) return;
        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();

        Observable.from(absFiles)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        return absFile.renameTo(newName) == 1;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Holds the single mapped result; it stays false if the stream errors before
                    // onNext.
                    boolean success;
                    @Override
                    public void onCompleted() {
                        if(result.shouldShow) {
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                            if (success) {
                                Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                                // Reload only on success; a failed rename leaves the list as it
                                // is.
                                refreshData();
                            } else {
                                Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(result.shouldShow) {
                            Toast.makeText(getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        success = aBoolean;
                    }
                });


    }

    // 批量移动文件
    public void moveFiles(final SmartPath newPath) {

        final List<AbsFile> absFiles = new ArrayList<AbsFile>();
        absFiles.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());

        if (absFiles.size() == 0) {
            return;
        }

        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();

        // Same thread layout as deleteFiles; the filter below runs before observeOn, so it runs on
        // the main thread.
        Observable.from(absFiles)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        setBreakPoint();
                        showLoading();
                    }
                })
                .filter(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        // Skips files whose full path equals the target; they count as neither
                        // success nor failure.
                        return !absFile.getFullPath().equals(newPath);
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {

                        return absFile.moveTo(newPath) == 1;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Example: 4 selected, 1 filtered out, 2 moves return 1 and 1 does not, so the
                    // message gets 2 and 1.
                    volatile int successCount;
                    volatile int failedCount;
                    @Override
                    public void onCompleted() {
                        if(result.shouldShow) {
                            String text = getActivity().getString(R.string.move_partial_success);
                            String info = String.format(text, successCount, failedCount);
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                            refreshData();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(result.shouldShow) {
                            String text = getActivity().getString(R.string.move_partial_success);
                            // The counts reflect only the files handled before the error.
                            String info = String.format(text, successCount, failedCount);
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {
                        if (success) successCount += 1;
                        else failedCount +=1;
                    }
                });

    }

    // 批量拷贝文件
    public void copyFiles(final SmartPath newPath) {

        List<AbsFile> absFiles = new ArrayList<AbsFile>();
        absFiles.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());

        if (absFiles.size() == 0) {
            return;
        }

        final MyShowOperationResult result = myShowOperationResult = new MyShowOperationResult();

        // Unlike the other operations, doOnSubscribe here does not call setBreakPoint, so a
        // running traversal continues during the copy.
        Observable.from(absFiles)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoading();
                    }
                })
                .filter(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {
                        return !absFile.getFullPath().equals(newPath);
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<AbsFile, Boolean>() {
                    @Override
                    public Boolean call(AbsFile absFile) {

                        return absFile.copyTo(newPath) == 1;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Success and failure counts for the copy_partial_success message, filled on
                    // the main thread in onNext.
                    volatile int successCount;
                    volatile int failedCount;
                    @Override
                    public void onCompleted() {
                        if(result.shouldShow) {
                            String text = getActivity().getString(R.string.copy_partial_success);
                            String info = String.format(text, successCount, failedCount);
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                            refreshData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(result.shouldShow) {
                            String text = getActivity().getString(R.string.copy_partial_success);
                            String info = String.format(text, successCount, failedCount);
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            hideLoading();
                            MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_VIEW);
                            MySubjects.getInstance().getModeSubject().Notify();
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {
                        if (success) successCount += 1;
                        else failedCount++;
                    }
                });

    }


    // 遍历文件的回调
    private class CategoryTraverse implements TraverseCallback {

        /**
         * Time of the last flush; a batch goes out only when a new file arrives more than
         * UPDATE_INTERVAL after it.
         */
        private long mLastUpdateTime = 0;
        /**
         * Files gathered since the last flush.
         */
        private List<AbsFile> mFoundCategoryFiles = new ArrayList<AbsFile>();

        @Override
        public void onTraverseBegin() {
            // Reset per traversal because the callback objects are reused across refreshes.
            mLastUpdateTime = System.currentTimeMillis();
            mFoundCategoryFiles.clear();
        }

        @Override
        public void onTraversedAbsFile(AbsFile absFile) {


            mFoundCategoryFiles.add(absFile);
            // Example: begin at 0 ms, files at 400, 900 and 1100 ms; the 1100 ms file triggers a
            // flush of all three, and later files wait for the next such gap or the end.
            if (System.currentTimeMillis() - mLastUpdateTime > UPDATE_INTERVAL) {
                notifyFoundFiles();
                mLastUpdateTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onTraverseEnd() {
            // Flushes the remainder, even if empty, then posts WHAT_SEARCH_END; with an sdcard
            // each walk posts its own end, so onSearchEnd runs once per walk.
            notifyFoundFiles();
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_SEARCH_END;
            msg.sendToTarget();
        }


        void notifyFoundFiles() {

            // Copied into a new list because mFoundCategoryFiles is cleared and reused right after
            // sending.
            List<AbsFile> filesToAdd=new ArrayList<>();
            List<ClassifiedPhoto> classifiedToAdd=new ArrayList<>();

            filesToAdd.addAll(mFoundCategoryFiles);
            // Time calls generate with the files only; GPS also passes the address helper and the
            // classify_others label; Others skips grouping.
            if(ListType==Time){
                classifiedToAdd= ClassifiedPhoto.generate(filesToAdd);
            }else if(ListType==GPS){
                classifiedToAdd=ClassifiedPhoto.generate(filesToAdd,addressUtil, classifyOthers);
            }

            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_FILE_FOUND;

            // Must match the cast in mHandler, which expects ClassifiedPhoto lists for modes 0 and
            // 1.
            if(ListType==Time||ListType==GPS){
                msg.obj=classifiedToAdd;
            }else{
                msg.obj=filesToAdd;
            }
            msg.sendToTarget();
            mFoundCategoryFiles.clear();
        }

    }

    /**
     * Adds the WHAT_SEARCH_START post, which makes the handler call clearData; used only for the
     * internal or remote root.
     */
    class MyTraverseCallback extends CategoryTraverse {
        @Override
        public void onTraverseBegin() {
            super.onTraverseBegin();
            mHandler.sendEmptyMessage(WHAT_SEARCH_START);
        }
    }

    /**
     * Single callback instances, created with the fragment and reused by every startTraverse call.
     */
    final TraverseCallback internalTraverse = new MyTraverseCallback();
    final TraverseCallback sdcardTraverse = new CategoryTraverse();
    /**
     * Default no-op hooks that run on the handler's thread; subclasses override the one matching
     * their ListType.
     */
    public void  onFoundFiles(List<AbsFile> newFiles){}
    public void onFoundClassifiedPhoto(List<ClassifiedPhoto> newPhotos){}

    // 子界面返回数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_LOCATE is handled, and requestCode is not checked. The extras carry the
        // parent path and the raw path of the chosen file.
        if (resultCode == ActivitySearchResult.RESULT_LOCATE) {
            // data is used without a null check, so a RESULT_LOCATE result must carry an Intent.
            String parentFullPath = data.getStringExtra("RESULT_NAME_PATH");
            String rawFullPath = data.getStringExtra("RESULT_ID_PATH");
            locateFile(parentFullPath, rawFullPath);
        }

    }

    public  void searchFile(){

        Intent i = new Intent(getContext(), ActivitySearchCategory.class);
        startActivityForResult(i, REQUEST_SEARCH);

        // The current file list reaches ActivitySearchCategory through its static field rather
        // than Intent extras.
        ActivitySearchCategory.CATEGORY_DATA = getCurrentFiles();

    }

}
