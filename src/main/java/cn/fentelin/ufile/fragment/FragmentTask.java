/*
 * Shows upload, download and server-to-server transfer tasks in three tabs, each backed by an
 * expandable list and its own adapter. onCreateView builds the tabs and lists, then does three
 * things that onDestroyView undoes: it starts three Handler messages that re-post themselves and
 * repaint the visible list every half second while it is not scrolling, it attaches to the three
 * task subjects for change pushes, and it registers a network-state listener. currentTabIndex (0
 * upload, 1 download, 2 transmit) and the per-list idle flags are the shared state that decides
 * every repaint. Tapping a running task opens its detail dialog, while tapping a task in the
 * second group toggles its expanded row.
 */
package cn.fentelin.ufile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.ExpandableAdapterAbsTask;
import cn.fentelin.ufile.adapter.ExpandableAdapterDownloadTask;
import cn.fentelin.ufile.adapter.ExpandableAdapterTransmitTask;
import cn.fentelin.ufile.adapter.ExpandableAdapterUploadTask;
import cn.fentelin.ufile.dialog.DialogTaskDetail;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.subject.IObserver;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.ufile.util.network.IOnNetworkStateChangedListener;
import cn.fentelin.ufile.util.network.NetworkStateHelper;
import cn.fentelin.widgets.viewgroups.TaskListView;

/**
 * 传输任务Fragment
 */
public class FragmentTask extends Fragment implements TabHost.OnTabChangeListener, ExpandableListView.OnChildClickListener, IObserver {

    /**
     * Tab tags passed to newTabSpec; onTabChanged compares the selected tag against these same
     * constants to set currentTabIndex.
     */
    private static final String TAB_UPLOAD = "TAB_UPLOAD";
    private static final String TAB_DOWNLOAD = "TAB_DOWNLOAD";
    private static final String TAB_TRANSMIT = "TAB_TRANSMIT";

    /**
     * Milliseconds between polling repaints, because it is passed to sendEmptyMessageDelayed; it
     * is also the delay before the first repaint after the view is created.
     */
    private static final int REFRESH_DELAY = 500;
    /**
     * Handler message codes, one per list; each handled message re-sends its own code, so each
     * code forms a separate polling loop that runs until onDestroyView removes it.
     */
    public static final int START_REFRESH_UPLOAD_TASK = 100000;
    public static final int START_REFRESH_DOWNLOAD_TASK = 100001;
    public static final int START_REFRESH_TRANSMIT_TASK = 100002;
    private TabHost th;
    private TaskListView lv_task_upload;
    private TaskListView lv_task_download;
    private TaskListView lv_task_transmit;

    private ExpandableAdapterUploadTask adapter_uploadTask;
    private ExpandableAdapterDownloadTask adapter_downloadTask;
    private ExpandableAdapterTransmitTask adapter_transmitTask;

    /**
     * Index of the selected tab, in the order the tabs are added: 0 upload, 1 download, 2
     * transmit. It starts at 0 because TabHost shows the first added tab.
     */
    private int currentTabIndex = 0;
    private View view;
    /**
     * Each flag is false while its list is being touch-scrolled or flung, as set by
     * MyScrollListener; the polling repaint skips a list whose flag is false.
     */
    private boolean isLvUploadIdle = true, isLvDownloadIdle = true, isLvTransmitIdle = true;
    /**
     * Kept in a field so onDestroyView can unregister the same instance that was registered here.
     */
    private IOnNetworkStateChangedListener networkStateChangedListener;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_task, container, false);
        th = view.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found with findViewById rather
        // than supplied by a TabActivity.
        th.setup();
        // Each tab's content is one of the list views already in the inflated layout, referenced
        // by its id.
        th.addTab(
                th.newTabSpec(TAB_UPLOAD)
                        .setIndicator(getIndicatorView(R.layout.tab_upload))
                        .setContent(R.id.lv_upload_task));

        th.addTab(
                th.newTabSpec(TAB_DOWNLOAD)
                        .setIndicator(getIndicatorView(R.layout.tab_download))
                        .setContent(R.id.lv_download_task));

        th.addTab(
                th.newTabSpec(TAB_TRANSMIT)
                        .setIndicator(getIndicatorView(R.layout.tab_transmit))
                        .setContent(R.id.lv_transmit_task));

        th.setOnTabChangedListener(this);

        // The lists and adapters must exist before the scroll listeners, polling messages and
        // subject callbacks below, which all dereference these fields.
        initDownloadListView();
        initUploadListView();
        initTransmitListView();

        MyScrollListener scrollListener = new MyScrollListener();
        lv_task_download.setOnScrollListener(scrollListener);
        lv_task_upload.setOnScrollListener(scrollListener);
        lv_task_transmit.setOnScrollListener(scrollListener);

        // Starts the three polling loops; the first repaint of each comes after REFRESH_DELAY.
        mHandler.sendEmptyMessageDelayed(START_REFRESH_UPLOAD_TASK, REFRESH_DELAY);
        mHandler.sendEmptyMessageDelayed(START_REFRESH_DOWNLOAD_TASK, REFRESH_DELAY);
        mHandler.sendEmptyMessageDelayed(START_REFRESH_TRANSMIT_TASK, REFRESH_DELAY);

        MySubjects.getInstance().getDownloadTaskSubject().Attach(this);
        MySubjects.getInstance().getUploadTaskSubject().Attach(this);
        MySubjects.getInstance().getTransmitTaskSubject().Attach(this);

        // Every callback pauses the upload adapter and logs the event, whichever network state it
        // reports.
        networkStateChangedListener = new IOnNetworkStateChangedListener() {
            @Override
            public void onDisconnected() {
                adapter_uploadTask.setPause(true);
                Log.e("ContentValues", "onDisconnected: ");
            }

            @Override
            public void onChangeToMobile() {
                adapter_uploadTask.setPause(true);
                Log.e("ContentValues", "onChangeToMobile: ");
            }

            @Override
            public void onChangeToWifi() {
                adapter_uploadTask.setPause(true);
                Log.e("ContentValues", "onChangeToWifi: ");
            }
        };
        NetworkStateHelper.INSTANCE.register(networkStateChangedListener);
        return view;
    }

    /**
     * Runs when a fragment transaction hides or shows this fragment; on becoming visible, the
     * current tab is repainted at once rather than waiting for the next change push or poll.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    /**
     * Maps a MyAbsTask direction constant to its adapter; any other value yields null, which the
     * caller checks before use.
     */
    private ExpandableAdapterAbsTask getAdapterByDirection(int direction) {
        switch (direction) {
            case MyAbsTask.UPLOAD:
                return adapter_uploadTask;
            case MyAbsTask.DOWNLOAD:
                return adapter_downloadTask;
            case MyAbsTask.SERVER_TO_SERVER:
                return adapter_transmitTask;
        }
        return null;
    }

    /**
     * Finds the download list, removes the default group arrow, binds a new adapter and routes
     * child taps to onChildClick. The loop expands each group the adapter reports at this moment,
     * so groups the adapter adds later are not expanded here.
     */
    private void initDownloadListView() {
        lv_task_download = view.findViewById(R.id.lv_download_task);
        lv_task_download.setGroupIndicator(null);
        adapter_downloadTask = new ExpandableAdapterDownloadTask(getActivity());
        lv_task_download.setAdapter(adapter_downloadTask);
        lv_task_download.setOnChildClickListener(this);
        for (int i = 0; i < adapter_downloadTask.getGroupCount(); i++) {
            lv_task_download.expandGroup(i);
        }
    }

    /**
     * Same steps as initDownloadListView, applied to the upload list and its adapter.
     */
    private void initUploadListView() {
        lv_task_upload = view.findViewById(R.id.lv_upload_task);
        lv_task_upload.setGroupIndicator(null);
        adapter_uploadTask = new ExpandableAdapterUploadTask(getActivity());
        lv_task_upload.setAdapter(adapter_uploadTask);
        lv_task_upload.setOnChildClickListener(this);
        for (int i = 0; i < adapter_uploadTask.getGroupCount(); i++) {
            lv_task_upload.expandGroup(i);
        }
    }

    /**
     * Same steps as initDownloadListView, applied to the transmit list and its adapter.
     */
    private void initTransmitListView() {
        lv_task_transmit = view.findViewById(R.id.lv_transmit_task);
        lv_task_transmit.setGroupIndicator(null);
        adapter_transmitTask = new ExpandableAdapterTransmitTask(getActivity());
        lv_task_transmit.setAdapter(adapter_transmitTask);
        lv_task_transmit.setOnChildClickListener(this);
        for (int i = 0; i < adapter_transmitTask.getGroupCount(); i++) {
            lv_task_transmit.expandGroup(i);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the polling loops; each loop re-posts itself, so without this it would keep
        // running after the view is gone.
        mHandler.removeMessages(START_REFRESH_UPLOAD_TASK);
        mHandler.removeMessages(START_REFRESH_DOWNLOAD_TASK);
        mHandler.removeMessages(START_REFRESH_TRANSMIT_TASK);
        // onCreateView attaches and registers these again with the next view.
        MySubjects.getInstance().getDownloadTaskSubject().Detach(this);
        MySubjects.getInstance().getUploadTaskSubject().Detach(this);
        MySubjects.getInstance().getTransmitTaskSubject().Detach(this);
        NetworkStateHelper.INSTANCE.unregister(networkStateChangedListener);
        super.onDestroyView();
    }

    @Override
    public void onTabChanged(String tabId) {
        // Records the new tab and repaints its adapter, since Update and the polling loop refresh
        // only the current tab. Any tag other than download or upload is treated as the transmit
        // tab. Each list null check skips the repaint if the lists have not been initialised yet.
        if (tabId.equals(TAB_DOWNLOAD)) {
            currentTabIndex = 1;
            if (lv_task_download != null) {
                adapter_downloadTask.notifyDataSetChanged();
            }
        } else if (tabId.equals(TAB_UPLOAD)) {
            currentTabIndex = 0;
            if (lv_task_upload != null) {
                adapter_uploadTask.notifyDataSetChanged();
            }
        } else {
            currentTabIndex = 2;
            if (lv_task_transmit != null) {
                adapter_transmitTask.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inflates a tab header layout with no parent, giving a detached view that TabHost attaches as
     * the tab indicator.
     */
    public View getIndicatorView(int layoutId) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(layoutId, null);
        return v;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent,
                                View v, int groupPosition, int childPosition, long id) {
        // Turns the clicked list's id into a direction: 0 for upload, 1 for download, 2 for
        // transmit. An unknown id leaves the value at -1, and the click is consumed with no
        // action.
        int direction = -1;
        switch (parent.getId()) {
            case R.id.lv_download_task:
                direction = 1;
                break;
            case R.id.lv_upload_task:
                direction = 0;
                break;
            case R.id.lv_transmit_task:
                direction = 2;
                break;
        }
        if (direction < 0)
            return true;
        // childPosition indexes TaskUtil's running list for this direction. For example, the third
        // row of group 0 in the download list gives direction 1 and childPosition 2, and opens the
        // dialog for running download task 2.
        if (groupPosition == 0) {//运行中的任务点击
            MyAbsTask task = TaskUtil.getInstance().getRunningTaskList(direction).get(childPosition);
            new DialogTaskDetail(getActivity(), task, R.style.customizedEditTextDialog, true).show();
        } else if (groupPosition == 1) {//点击展开或收起任务
            // toggleExpandedIndex is given the tapped row position, and notifyDataSetChanged then
            // makes the list redraw so the new state shows.
            ExpandableAdapterAbsTask adapter = this.getAdapterByDirection(direction);
            if (adapter != null) {
                adapter.toggleExpandedIndex(childPosition);
                adapter.notifyDataSetChanged();
            }
        }
        // Returning true marks the click as handled in every group.
        return true;
    }

    /**
     * Each case repaints its list only when that tab is current and the list is idle, then always
     * re-posts itself, so a skipped repaint is retried after REFRESH_DELAY. For example, with the
     * download tab shown and its list mid-fling, the download case skips updateView and re-posts;
     * the first run after the fling ends repaints.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_REFRESH_UPLOAD_TASK:
                    if (currentTabIndex == 0 && isLvUploadIdle)
                        adapter_uploadTask.updateView(lv_task_upload);
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_UPLOAD_TASK, REFRESH_DELAY);
                    break;
                case START_REFRESH_DOWNLOAD_TASK:
                    if (currentTabIndex == 1 && isLvDownloadIdle)
                        adapter_downloadTask.updateView(lv_task_download);
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_DOWNLOAD_TASK, REFRESH_DELAY);
                    break;
                case START_REFRESH_TRANSMIT_TASK:
                    if (currentTabIndex == 2 && isLvTransmitIdle)
                        adapter_transmitTask.updateView(lv_task_transmit);
                    mHandler.sendEmptyMessageDelayed(START_REFRESH_TRANSMIT_TASK, REFRESH_DELAY);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called by the three task subjects attached in onCreateView; subjectId identifies the subject
     * that changed.
     */
    @Override
    public void Update(int subjectId) {
        switch (subjectId) {
            // Each task subject repaints its adapter only while that tab is current. A hidden tab
            // is repainted when it is selected, because onTabChanged calls notifyDataSetChanged.
            // Other subject ids are ignored.
            case MySubjects.ID_DOWNLOAD_TASKS:
                if (currentTabIndex == 1) {
                    adapter_downloadTask.notifyDataSetChanged();
                }
                break;
            case MySubjects.ID_UPLOAD_TASKS:
                if (currentTabIndex == 0) {
                    adapter_uploadTask.notifyDataSetChanged();
                }
                break;
            case MySubjects.ID_TRANSMIT_TASKS:
                if (currentTabIndex == 2) {
                    adapter_transmitTask.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * One instance is shared by all three lists; it tells them apart by view id and sets a
     * separate idle flag for each list.
     */
    class MyScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            switch (absListView.getId()) {
                case R.id.lv_download_task:
                    // Any state other than SCROLL_STATE_IDLE, whether touch scrolling or a fling,
                    // marks the list as busy.
                    if (i == SCROLL_STATE_IDLE) {
                        isLvDownloadIdle = true;
                    } else {
                        isLvDownloadIdle = false;
                    }
                    break;
                case R.id.lv_upload_task:
                    if (i == SCROLL_STATE_IDLE) {
                        isLvUploadIdle = true;
                    } else {
                        isLvUploadIdle = false;
                    }
                    break;
                case R.id.lv_transmit_task:
                    if (i == SCROLL_STATE_IDLE) {
                        isLvTransmitIdle = true;
                    } else {
                        isLvTransmitIdle = false;
                    }
                    break;
            }
        }

        /**
         * Per-frame scroll positions are not needed; only scroll state changes affect the repaint
         * flags.
         */
        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    }

    // NetworkConnectionReceiver用于监听网络发生变化的广播
    class NetworkConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 得到ConnectivityManager来操作网络
            ConnectivityManager conn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // 得到NetworkInfo类，NetworkInfo有可能是wifi，也有可能是移动数据类型
            NetworkInfo mobNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Wifi is checked first, so when wifi and mobile both report connected, the state
            // becomes 0.
            NetworkInfo wifiNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // networkState: 0 wifi, 1 移动数据, 2 无网络
            if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                Log.i("ContentValues", "wifi connected");
                NetworkUtil.networkState = 0;
            } else if (mobNetInfo != null && mobNetInfo.isConnected()) {
                Log.i("ContentValues", "mobile connected");
                NetworkUtil.networkState = 1;
            } else {
                Log.i("ContentValues", "disconnected");
                NetworkUtil.networkState = 2;
            }
        }
    }

    /**
     * Repaints only the current tab's adapter. Each list null check makes the call do nothing
     * before onCreateView has run, and an index outside 0 to 2 also does nothing.
     */
    public void refresh() {
        switch (currentTabIndex) {
            case 0:
                if (lv_task_upload != null) {
                    adapter_uploadTask.notifyDataSetChanged();
                }
                break;
            case 1:
                if (lv_task_download != null) {
                    adapter_downloadTask.notifyDataSetChanged();
                }
                break;
            case 2:
                if (lv_task_transmit != null) {
                    adapter_transmitTask.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }
}
