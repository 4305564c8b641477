/*
 * Scans the local Wi-Fi subnet for hosts that accept connections on file-sharing ports and lists
 * them by protocol. A first pass probes 256 addresses for reachability on a thread pool, and a
 * second pass tries a TCP connection to each configured port on every reachable host, looking up a
 * NetBIOS name for each host that answers. Worker threads post their results to mHandler, so
 * validHostList, sortedHostList and all views are changed only on the main thread. The selected
 * protocol tab decides which hosts in validHostList are copied into sortedHostList, which backs
 * the list. Tapping a host either opens the login screen or, when the launching intent named
 * specific ports, returns the address and protocol code to the caller.
 */
package cn.fentelin.ufile.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.dialog.DialogSelectProtocol;
import cn.fentelin.ufile.popup.PopWindowConfirmPrompt;
import cn.fentelin.ufile.util.Constants;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.widgets.controls.ProgressIndicator;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jcifs.netbios.NbtAddress;

public class ActivityDiscoverServer2 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = ActivityDiscoverServer2.class.getSimpleName();
    /**
     * Extras of the RESULT_ADDRESS intent returned in single-protocol mode: the chosen host's IP
     * string and the protocol code from getProtocolByPorts.
     */
    public static final String KEY_ADDRESS = "KEY_ADDRESS";
    public static final String KEY_PROTOCOL = "KEY_PROTOCOL";
    public static final String KEY_ENABLED_PORTS = "KEY_ENABLED_PORTS";
    public static final int RESULT_ADDRESS = 371111;
    private static final int REQUEST_LOGIN = 89823;
    /**
     * Message codes handled by mHandler; background threads send these rather than touching lists
     * or views themselves.
     */
    private static final int WHAT_END_SCANNING_PORTS = 37249;
    private static final int WHAT_AVAILABLE_ADDRESSES = 1365;
    private static final int WHAT_AVAILABLE_ADDRESSES1 = 21841;
    private static final int WHAT_SCANNED_ADDRESS = 2066;
    private static final int WHAT_FAILED_ADDRESS = 801;
    /**
     * Connect timeout in milliseconds for each port probe, also used as the polling slice in
     * awaitLatch.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 1000;
    /**
     * Because checkNetWorkState pairs these sizes with an unbounded LinkedBlockingDeque, the pool
     * never grows past the core size of five threads; further tasks wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 10;
    /**
     * Pause in milliseconds after every reachability probe has reported and before the address
     * list is passed to the main thread.
     */
    private static final int READ_ARP_WAIT_TIME = 2000;
    private static final int REQUEST_PROTOCOLS = 37484;
    /**
     * Result code handed on to this activity's caller after a successful login; it is
     * ActivityLogin's own code, so a caller can test either constant.
     */
    public static final int RESULT_LOGIN = ActivityLogin.RESULT_LOGIN;
    /**
     * Bundle keys for a WHAT_SCANNED_ADDRESS message: host IP, display name and the array of ports
     * that accepted a connection.
     */
    private static final String KEY_HOST_ADDRESS = "KEY_HOST_ADDRESS";
    private static final String KEY_HOST_NAME = "KEY_HOST_NAME";
    private static final String KEY_HOST_PORTS = "KEY_HOST_PORTS";
    /**
     * Ports probed on each reachable host. It starts as a copy of the shared constant array, so
     * replacing or editing it never changes Constants; preInit, setPortsByProtocol and
     * onActivityResult each swap in a new array.
     */
    private int[] protocolPorts = Arrays.copyOf(Constants.OPTIONAL_PROTOCOL_PORTS, Constants.OPTIONAL_PROTOCOL_PORTS.length);
    /**
     * True unless the launching intent supplied a non-empty port list; it controls the header, the
     * title, the filter button and what a tap on a host does.
     */
    private boolean multiProtocolScan = true;
    private ImageView iv_wifi;
    private TextView tv_wifi_name;
    private ViewGroup layout_header;
    private TextView tv_local_ip;
    private TextView tv_gateway;
    private TextView tv_subnet_mask;
    TextView tv_title;
    private ViewGroup layout_progress;
    private TextView tv_info;
    private ProgressIndicator pi_scan;
    private ImageView iv_refresh;
    private PopWindowConfirmPrompt popWindowRefresh;
    private ViewGroup layout_scan;
    private ImageView iv_scan;
    private Button btn_start;
    private ViewGroup layout_result;
    private TextView tv_samba;
    private TextView tv_ftp;
    private TextView tv_sftp;
    private TextView tv_webdav;
    private TextView tv_nfs;
    /**
     * The one protocol tab that is marked selected. portFilter and getProtocolByPorts read the
     * tabs' selection state, and onClick calls setSelected(false) on this field, so it is never
     * left null after initView.
     */
    private TextView selectedTextView;
    private ListView lv_result;
    private AdapterHost adapterHost;
    private String deviceAddress;
    ObjectAnimator anim_image_start;
    private ThreadPoolExecutor mExecutor;
    /**
     * Every host from the current scan that had at least one open port, in arrival order, whatever
     * tab is selected, so switching tabs can rebuild the visible list without rescanning.
     */
    private List<HostEntity> validHostList = new ArrayList<>();
    /**
     * The subset of validHostList matching the selected tab; AdapterHost reads it directly, so
     * each change must be followed by notifyDataSetChanged on the main thread.
     */
    private List<HostEntity> sortedHostList = new ArrayList<>();
    /**
     * Numeric bounds of the subnet computed in onWifiAvailable from the device address and
     * netmask.
     */
    private int maxAddress;
    private int minAddress;
    NetworkConnectionReceiver networkConnectionReceiver;
    /**
     * Created during field initialisation on the main thread, so the no-argument constructor binds
     * it to the main Looper and every case below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_FAILED_ADDRESS: {
                    // A host whose ports were all closed still counts one step of progress.
                    onProtocolScanningProgressUpdate(null);
                    break;
                }
                case WHAT_SCANNED_ADDRESS: {
                    String hostAddress = msg.getData().getString(KEY_HOST_ADDRESS);
                    String hostName = msg.getData().getString(KEY_HOST_NAME);
                    int[] ports = msg.getData().getIntArray(KEY_HOST_PORTS);
                    HostEntity hostEntity = new HostEntity();
                    hostEntity.hostName = hostName;
                    hostEntity.hostIP = hostAddress;
                    hostEntity.ports = ports;
                    onProtocolScanningProgressUpdate(hostEntity);
                    break;
                }
                case WHAT_END_SCANNING_PORTS: {
                    onPortsScanningFinish();
                    break;
                }
                case WHAT_AVAILABLE_ADDRESSES: {
                    onARPQueryFinish((List<String>) msg.obj);
                    break;
                }
                case WHAT_AVAILABLE_ADDRESSES1: {
                    onARPQueryFinish1((List<String>) msg.obj);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_server2);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // preInit must run first because initActionBar and initView both read multiProtocolScan
        // and protocolPorts; initView must come before initData because onWifiAvailable and
        // onWifiError write to those views.
        preInit();
        initActionBar();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the pool and makes awaitLatch return, so scanning threads stop
        // waiting; the receiver registered in initData is removed here.
        if (null != anim_image_start && anim_image_start.isRunning()) {
            anim_image_start.end();
        }
        if (null != mExecutor) {
            mExecutor.shutdownNow();
        }
        if (null != networkConnectionReceiver) {
            unregisterReceiver(networkConnectionReceiver);
        }
        super.onDestroy();
    }

    private void preInit() {
        Intent intent = getIntent();
        // A non-empty port array switches to single-protocol mode: only those ports are probed,
        // the header and filter are hidden, and a tapped host is returned to the caller.
        int[] requestProtocols = intent.getIntArrayExtra(ActivityLogin.KEY_REQUEST_PROTOCOLS);
        if (null != requestProtocols && requestProtocols.length != 0) {
            protocolPorts = requestProtocols;
            multiProtocolScan = false;
        } else {
            multiProtocolScan = true;
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);
            ImageView iv_nav = actionBarView.findViewById(R.id.iv_action);
            iv_nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tv_title = actionBarView.findViewById(R.id.tv_title);
            if (multiProtocolScan) {
                tv_title.setText(R.string.search_server_title);
            } else {
                String protocol = "";
                // Only the first requested port names the protocol in the title; for example [990,
                // 21] gives FTP, and a port not listed here leaves the name empty.
                switch (protocolPorts[0]) {
                    case 22:
                        protocol = "SFTP";
                        break;
                    case 21:
                    case 990:
                        protocol = "FTP";
                        break;
                    case 445:
                        protocol = "SAMBA";
                        break;
                    case 111:
                        protocol = "NFS";
                        break;
                    case 80:
                        protocol = "WEBDAV";
                        break;
                }
                tv_title.setText(getString(R.string.search_server_title_single_protocol, protocol));
            }
            TextView tv_filter = actionBarView.findViewById(R.id.tv_operator);
            if (multiProtocolScan) {
                tv_filter.setText(R.string.search_server_filter_filter);
                // The dialog is preset with the codes of the tabs now visible; the selection is
                // turned into ports and the tabs are re-shown, so the next scan probes only the
                // chosen ports.
                tv_filter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogSelectProtocol dialog = new DialogSelectProtocol(ActivityDiscoverServer2.this);
                        dialog.show();
                        dialog.setSelectedProtocols(getProtocols());
                        dialog.setCallBack(new DialogSelectProtocol.ProtocolSelectCallback() {
                            @Override
                            public void onSelect(int[] protocols) {
                                setPortsByProtocol(protocols);
                                setProtocolTabs();
                            }
                        });
                    }
                });
            } else {
                tv_filter.setVisibility(View.GONE);
            }
        }
    }

    private void initView() {
        iv_wifi = findViewById(R.id.iv_wifi);
        tv_wifi_name = findViewById(R.id.tv_wifi_name);
        layout_header = findViewById(R.id.layout_header);
        layout_header.setVisibility(multiProtocolScan ? View.VISIBLE : View.GONE);
        tv_local_ip = findViewById(R.id.tv_local_ip);
        tv_gateway = findViewById(R.id.tv_gateway);
        tv_subnet_mask = findViewById(R.id.tv_subnet_mask);
        layout_progress = findViewById(R.id.layout_progress);
        tv_info = findViewById(R.id.tv_info);
        pi_scan = findViewById(R.id.pi_scan);
        iv_refresh = findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(this);
        layout_scan = findViewById(R.id.layout_scan);
        iv_scan = findViewById(R.id.iv_scan);
        btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        layout_result = findViewById(R.id.layout_result);
        tv_samba = findViewById(R.id.tv_samba);
        // Every tab starts unselected and exactly one is selected below, keeping the
        // single-selection rule the tab handlers and getProtocolByPorts rely on.
        tv_samba.setSelected(false);
        tv_samba.setOnClickListener(this);
        tv_ftp = findViewById(R.id.tv_ftp);
        tv_ftp.setSelected(false);
        tv_ftp.setOnClickListener(this);
        tv_sftp = findViewById(R.id.tv_sftp);
        tv_sftp.setSelected(false);
        tv_sftp.setOnClickListener(this);
        tv_webdav = findViewById(R.id.tv_webdav);
        tv_webdav.setSelected(false);
        tv_webdav.setOnClickListener(this);
        tv_nfs = findViewById(R.id.tv_nfs);
        tv_nfs.setSelected(false);
        tv_nfs.setOnClickListener(this);
        if (multiProtocolScan) {
            tv_samba.setSelected(true);
            selectedTextView = tv_samba;
        } else {
            // In single-protocol mode the first requested port picks the starting tab; an unlisted
            // port falls back to the samba tab.
            int port = protocolPorts[0];
            switch (port) {
                case 445:
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    break;
                case 21:
                case 990:
                    tv_ftp.setSelected(true);
                    selectedTextView = tv_ftp;
                    break;
                case 22:
                    tv_sftp.setSelected(true);
                    selectedTextView = tv_sftp;
                    break;
                case 80:
                    tv_webdav.setSelected(true);
                    selectedTextView = tv_webdav;
                    break;
                case 111:
                    tv_nfs.setSelected(true);
                    selectedTextView = tv_nfs;
                    break;
                default:
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    break;
            }
        }
        lv_result = findViewById(R.id.lv_search_result);
        adapterHost = new AdapterHost();
        lv_result.setAdapter(adapterHost);
        lv_result.setOnItemClickListener(this);
    }

    private void initData() {
        // checkNetWorkState also creates the executor, so it exists before any scan can start; the
        // receiver registered afterwards keeps the header in step with later connectivity changes.
        if (checkNetWorkState()) {
            onWifiAvailable();
        } else {
            Toast.makeText(getApplicationContext(), R.string.search_server_wifi_not_available, Toast.LENGTH_SHORT).show();
            onWifiError();
        }
        registerReceiver();
    }

    void registerReceiver() {
        networkConnectionReceiver = new NetworkConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectionReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_refresh: {
                // The confirmation popup is built once and reused; confirming runs
                // restartARPQuery, which rescans without returning to the start screen.
                if (popWindowRefresh == null) {
                    PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(this, getWindow().getDecorView());
                    builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    builder.setFocusable(true);
                    popWindowRefresh = new PopWindowConfirmPrompt(builder);
                    popWindowRefresh.setTitle(R.string.search_server_refresh_prompt);
                    popWindowRefresh.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            restartARPQuery();
                        }
                    });
                }
                popWindowRefresh.show();
                break;
            }
            case R.id.btn_start: {
                startARPQuery();
                break;
            }
            case R.id.tv_samba: {
                // Switching tabs unselects the old tab, selects the new one, rebuilds
                // sortedHostList from validHostList using that tab's ports and refreshes the list;
                // clicking the tab already selected does nothing.
                if (selectedTextView != tv_samba) {
                    selectedTextView.setSelected(false);
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    filterHosts(new int[]{445});
                    adapterHost.notifyDataSetChanged();
                    selectedTextView = tv_samba;
                }
                break;
            }
            case R.id.tv_ftp: {
                if (selectedTextView != tv_ftp) {
                    selectedTextView.setSelected(false);
                    tv_ftp.setSelected(true);
                    selectedTextView = tv_ftp;
                    // The FTP tab matches either port, so a host with only 990 open is still
                    // listed.
                    filterHosts(new int[]{21, 990});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            }
            case R.id.tv_sftp: {
                if (selectedTextView != tv_sftp) {
                    selectedTextView.setSelected(false);
                    tv_sftp.setSelected(true);
                    selectedTextView = tv_sftp;
                    filterHosts(new int[]{22});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            }
            case R.id.tv_webdav: {
                if (selectedTextView != tv_webdav) {
                    selectedTextView.setSelected(false);
                    tv_webdav.setSelected(true);
                    selectedTextView = tv_webdav;
                    filterHosts(new int[]{80});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            }
            case R.id.tv_nfs: {
                if (selectedTextView != tv_nfs) {
                    selectedTextView.setSelected(false);
                    tv_nfs.setSelected(true);
                    selectedTextView = tv_nfs;
                    filterHosts(new int[]{111});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_search_result: {
                // The position indexes sortedHostList, the same list the adapter displays, so the
                // tapped row and the entity always agree.
                HostEntity hostEntity = sortedHostList.get(position);
                int protocol = getProtocolByPorts(hostEntity.ports);
                String address = hostEntity.hostIP;
                // A code of -1 means no protocol fits the selected tab and host ports, and the tap
                // is ignored.
                if (protocol > 0) {
                    if (multiProtocolScan) {
                        Intent login_intent = new Intent(this, ActivityLogin.class);
                        login_intent.putExtra(ActivityLogin.TAG_TYPE, protocol);
                        login_intent.putExtra(ActivityLogin.TAG_ADDRESS, address);
                        startActivityForResult(login_intent, REQUEST_LOGIN);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(KEY_ADDRESS, address);
                        intent.putExtra(KEY_PROTOCOL, protocol);
                        setResult(RESULT_ADDRESS, intent);
                        finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * The code comes from the selected tab rather than from the ports, except for FTP. For
     * example, with the FTP tab selected, ports [21, 990] give 1100 because 21 comes first, [990]
     * gives 1102, and a host with neither falls through to -1 since no other tab is selected.
     */
    int getProtocolByPorts(int[] ports) {
        if (tv_samba.isSelected()) {
            return 1300;
        }
        if (tv_ftp.isSelected()) {
            for (int port : ports) {
                if (port == 21) {
                    return 1100;
                } else if (port == 990) {
                    return 1102;
                }
            }
        }
        if (tv_sftp.isSelected()) {
            return 1200;
        }
        if (tv_webdav.isSelected()) {
            return 1400;
        }
        if (tv_nfs.isSelected()) {
            return 1500;
        }
        return -1;
    }


    void onARPQueryStart() {
        // The animator is created once and reused; one full turn takes 5000 ms and it repeats
        // until end() is called in onARPQueryFinish, onARPQueryFinish1, onWifiError or onDestroy.
        if (null == anim_image_start) {
            anim_image_start = ObjectAnimator.ofFloat(iv_scan, "rotation", 0, 360f);
            anim_image_start.setDuration(5000);
            anim_image_start.setRepeatCount(ValueAnimator.INFINITE);//重复次数 无限次
            anim_image_start.setInterpolator(new LinearInterpolator());//动画的播出速率 等速效应
        }
        anim_image_start.start(); //启动动画
        // Shows the spinning scan screen in place of the results, and disables the start button so
        // a second scan can't be started while this one runs.
        layout_progress.setVisibility(View.GONE);
        layout_scan.setVisibility(View.VISIBLE);
        layout_result.setVisibility(View.GONE);
        btn_start.setText(R.string.search_server_btn_scanning);
        btn_start.setEnabled(false);
        pi_scan.setProgress(0);
        iv_refresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike onARPQueryStart, this keeps the result layout visible and only resets the status
     * text, progress and refresh icon.
     */
    void onARPQueryRestart() {
        tv_info.setText(R.string.search_server_searching);
        pi_scan.setProgress(0);
        iv_refresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs before every scan and on every connectivity broadcast, so minAddress and maxAddress
     * always reflect the current network.
     */
    void onWifiAvailable() {
        btn_start.setEnabled(true);
        iv_wifi.setEnabled(true);
        iv_refresh.setEnabled(true);
        int address = NetworkUtil.getLANAddressValue(getApplicationContext());
        deviceAddress = NetworkUtil.getIPFormat(address);
        int mask = NetworkUtil.getNetMask(getApplicationContext());
        int segSize = getPossibleAddressBitsCount(mask);
        // Clears the host bits to get the subnet base, then sets them all for the top address; for
        // example, segSize 8 and address 0x12345678 give minAddress 0x12345600 and maxAddress
        // 0x123456FF.
        minAddress = (address >> segSize) << segSize;
        maxAddress = minAddress | ((1 << segSize) - 1);
        String wifiName = NetworkUtil.getWifiName(getApplicationContext());
        tv_wifi_name.setText(wifiName);
        tv_local_ip.setText(deviceAddress);
        tv_subnet_mask.setText(NetworkUtil.getNetMaskAddressString(getApplicationContext()));
        tv_gateway.setText(NetworkUtil.getGatewayAddressString(getApplicationContext()));
    }

    /**
     * Stops the scan animation and disables the start and refresh controls so no scan can begin
     * without Wi-Fi.
     */
    void onWifiError() {
        if (null != anim_image_start) {
            anim_image_start.end();
        }
        btn_start.setEnabled(false);
        iv_wifi.setEnabled(false);
        iv_refresh.setEnabled(false);
        tv_wifi_name.setText(R.string.search_server_wifi_unknown);
        tv_local_ip.setText(R.string.search_server_ip_unknown);
        tv_gateway.setText(R.string.search_server_ip_unknown);
        tv_subnet_mask.setText(R.string.search_server_ip_unknown);
    }

    void onARPQueryFinish(List<String> availableAddresses) {
        if (null != anim_image_start) {
            anim_image_start.end();
        }
        layout_result.setVisibility(View.VISIBLE);
        layout_scan.setVisibility(View.GONE);
        // The bar's capacity equals the number of reachable addresses because each one later
        // reports exactly one progress step; for example, 7 addresses fill the bar after 7
        // updates. An empty list gives capacity 0, and the port scan then ends at once.
        pi_scan.setCapacity(availableAddresses.size());
        startHostPortsScanning(availableAddresses);
    }

    /**
     * Handler for WHAT_AVAILABLE_ADDRESSES1; the 255 capacity is set only when the animator has
     * been created.
     */
    void onARPQueryFinish1(List<String> availableAddresses) {
        if (null != anim_image_start) {
            anim_image_start.end();
            pi_scan.setCapacity(255);
        }
        layout_result.setVisibility(View.VISIBLE);
        layout_scan.setVisibility(View.GONE);
        onPortsScanningStart();
        startHostPortsScanning(availableAddresses);
    }

    void onPortsScanningStart() {
        layout_progress.setVisibility(View.VISIBLE);
        tv_info.setText(R.string.search_server_searching);
    }


    /**
     * Null stands for a host with no open port. Each entity is kept in validHostList so a later
     * tab switch can show it, but it enters the visible list only if it matches the selected tab;
     * every call advances progress by one.
     */
    void onProtocolScanningProgressUpdate(HostEntity entity) {
        if (null != entity) {
            validHostList.add(entity);
            if (portFilter(entity.ports)) {
                sortedHostList.add(entity);
                adapterHost.notifyDataSetChanged();
            }
        }
        pi_scan.setProgress(pi_scan.getProgress() + 1);
    }

    /**
     * Shown once the port scan's end message arrives; the refresh icon reappears so another scan
     * can be requested.
     */
    void onPortsScanningFinish() {
        tv_info.setText(R.string.search_server_search_finished);
        iv_refresh.setVisibility(View.VISIBLE);
    }


    void startARPQuery() {
        // Both lists are emptied and the adapter told at once so no stale rows remain while
        // probing.
        validHostList.clear();
        sortedHostList.clear();
        adapterHost.notifyDataSetChanged();
        onARPQueryStart();
        if (checkNetWorkState()) {
            onWifiAvailable();
            // onWifiAvailable re-enables the start button, so it is disabled again here before the
            // scan begins.
            btn_start.setEnabled(false);
            applyARPQuery(minAddress, maxAddress);
        } else {
            onWifiError();
        }
    }

    void restartARPQuery() {
        validHostList.clear();
        sortedHostList.clear();
        adapterHost.notifyDataSetChanged();
        onARPQueryRestart();
        if (checkNetWorkState()) {
            onWifiAvailable();
            // The bounds were just recomputed by onWifiAvailable, so the scan uses the current
            // subnet.
            applyARPQuery(minAddress, maxAddress);
        } else {
            onWifiError();
        }
    }

    private boolean checkNetWorkState() {
        // Creates the executor once as a side effect; with core-thread timeout allowed, threads
        // idle for 2000 ms end, so no threads are held between scans. The return value reports
        // only whether Wi-Fi is available.
        if (null == mExecutor) {
            mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 2000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
            mExecutor.allowCoreThreadTimeOut(true);
        }
        if (!NetworkUtil.isWifiAvailable(getApplicationContext())) {
            return false;
        }
        return true;
    }

    /**
     * Waits for the latch, but stops waiting once the pool has been shut down.
     */
    private void awaitLatch(CountDownLatch latch) throws InterruptedException {
        // Waits in 1000 ms slices and returns early if the pool has been shut down, since tasks
        // dropped by shutdownNow would never count the latch down.
        while (!latch.await(SOCKET_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
            if (mExecutor.isShutdown()) {
                return;
            }
        }
    }

    /**
     * True if any port belongs to the selected tab; an empty port array gives false.
     */
    private boolean portFilter(int[] ports) {
        for (int port : ports) {
            if (port == 445 && tv_samba.isSelected()
                    || port == 22 && tv_sftp.isSelected()
                    || port == 21 && tv_ftp.isSelected()
                    || port == 990 && tv_ftp.isSelected()
                    || port == 80 && tv_webdav.isSelected()
                    || port == 111 && tv_nfs.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the visible list from scratch, keeping the arrival order of validHostList.
     */
    private void filterHosts(int[] filterPorts) {
        sortedHostList.clear();
        for (HostEntity hostEntity : validHostList) {
            if (arrayHasSameElement(hostEntity.ports, filterPorts)) {
                sortedHostList.add(hostEntity);
            }
        }
    }

    /**
     * Returns on the first value found in both arrays; for example [22, 80] against [21, 990] is
     * false, and an empty array on either side is also false.
     */
    boolean arrayHasSameElement(int[] src, int[] dst) {
        for (int s : src) {
            for (int d : dst) {
                if (s == d) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on its own thread so latch waiting never blocks the main thread. Each of the 256 probes
     * is a pool task that checks reachability with a 50 ms limit and adds hits to a synchronized
     * list, since pool threads add concurrently; after the latch is released and the pause ends,
     * the list goes to onARPQueryFinish as WHAT_AVAILABLE_ADDRESSES.
     */
    private void applyARPQuery(final int minAddress, final int maxAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch arpLatch = new CountDownLatch(256);
                final List<String> availableAddressList = Collections.synchronizedList(new ArrayList<String>());

                // Always probes last-octet values 0 to 255 on top of the base address's first
                // three octets, and the latch counts those 256 probes.
                for (int i = 0; i <= 255; i++) {
                    final int finalI = i;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String baseAddress = NetworkUtil.getIPFormat(minAddress);
                            String hostAddress = baseAddress.substring(0, baseAddress.lastIndexOf(".") + 1) + finalI;
                            boolean isReachable = false;
                            try {
                                isReachable = InetAddress.getByName(hostAddress).isReachable(50);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (isReachable) {
                                availableAddressList.add(hostAddress);
                                Log.e(TAG, "getRuntimeac: " + hostAddress + isReachable + availableAddressList.size());
                            }

                            // Counted down after the add, so once the latch opens every hit is
                            // already in the list.
                            arpLatch.countDown();
                        }
                    };
                    mExecutor.execute(runnable);
                }
                try {
                    awaitLatch(arpLatch);//等待结束才会继续执行
                    Thread.sleep(READ_ARP_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "getRuntimeab: " + availableAddressList.size());
                Log.e(TAG, "getRuntimeab: " + availableAddressList);
                Message message = mHandler.obtainMessage();
                message.what = WHAT_AVAILABLE_ADDRESSES;
                message.obj = availableAddressList;
                message.sendToTarget();

            }
        }).start();
    }
    /**
     * Sweeps the same 256 last-octet values with more checks per address: an isReachable call
     * whose timeout shrinks with i, a ping process whose exit status 0 counts as reachable, then
     * one more isReachable with 100 ms. With an 8-bit host part, hostSum is 256, matching the
     * number of probes; after all count down, the list is posted as WHAT_AVAILABLE_ADDRESSES
     * without a pause.
     */
    private void applyARPQuery3(final int minAddress, final int maxAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int hostSum = maxAddress - minAddress + 1;
                final CountDownLatch arpLatch = new CountDownLatch(hostSum);
                final List<String> availableAddressList = new ArrayList<>();

                for (int i = 0; i <=  255; i++) {
                    final int finalI = i;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String baseAddress = NetworkUtil.getIPFormat(minAddress);
                            String hostAddress = baseAddress.substring(0, baseAddress.lastIndexOf(".") + 1) + finalI;
                            boolean isReachable = false;
                            try {
                                InetAddress inetAddress = InetAddress.getByName(hostAddress);
                                // Integer arithmetic gives timeouts in milliseconds of 300 for i
                                // 0, 200 for i 100 and 45 for i 255.
                                isReachable = inetAddress.isReachable((3000-finalI * 10) / 10);
                                Process process = null;
                                if (!isReachable) {//isReachable不一定ping得通，如果为false则再用ping判断一次
                                    process = Runtime.getRuntime().exec("ping -c 1" + inetAddress);

                                    // An exit status of 0 from the ping process is taken to mean
                                    // the host answered.
                                    if (process.waitFor() == 0) {//status=0可以访问
                                        isReachable = true;
                                    }else{
                                        process = Runtime.getRuntime().exec("ping -c 2" + inetAddress);
                                    }
                                    if (process.waitFor() == 0) {//status=0可以访问
                                        isReachable = true;
                                    }

                                    if (!isReachable) {
                                        isReachable = inetAddress.isReachable(100);
                                    }
                                }

                                if (!isReachable){
                                    if (process.waitFor() == 0) {
                                        isReachable = true;
                                    }
                                }


                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (isReachable) {
                                availableAddressList.add(hostAddress);
                                Log.e(TAG, "getRuntimeac: " + hostAddress + isReachable + availableAddressList.size());
                            }

                            arpLatch.countDown();
                        }
                    };
                    mExecutor.execute(runnable);
                }
                try {
                    arpLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message message = mHandler.obtainMessage();
                message.what = WHAT_AVAILABLE_ADDRESSES;
                Log.e(TAG, "getRuntimeab: " + availableAddressList.size());
                Log.e(TAG, "getRuntimeab: " + availableAddressList);
                message.obj = availableAddressList;
                message.sendToTarget();

            }
        }).start();
    }
    /**
     * Combines both passes per address: each task probes reachability, falls back to a single
     * ping, and for a reachable host checks the ports at once and posts a scanned or failed
     * message. Every task then posts WHAT_AVAILABLE_ADDRESSES1 and counts down the latch.
     */
    private void applyARPQuery1(final int minAddress, final int maxAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int hostSum = maxAddress - minAddress + 1;
                final CountDownLatch arpLatch = new CountDownLatch(hostSum);
                final List<String> availableAddressList = new ArrayList<>();

                for (int i = 0; i <=  255; i++) {
                            final int finalI = i;
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    String baseAddress = NetworkUtil.getIPFormat(minAddress);
                                    String hostAddress = baseAddress.substring(0, baseAddress.lastIndexOf(".") + 1) + finalI;
                                    boolean isReachable = false;
                                    try {
                                        InetAddress inetAddress = InetAddress.getByName(hostAddress);
                                        // Same shrinking timeout as in applyARPQuery3: 300 ms for
                                        // i 0 down to 45 ms for i 255.
                                        isReachable = inetAddress.isReachable((3000 - finalI * 10) / 10);
                                        if (!isReachable) {//isReachable不一定ping得通，如果为false则再用ping判断一次
                                           String ping = "ping -c 1 " +  inetAddress.getHostAddress();

                                            Process process = Runtime.getRuntime().exec(ping);
                                        Log.e(TAG, "getRuntimeaabc: "+hostAddress+"||"+ process.waitFor()+"||"+ping);

                                            if (process.waitFor() == 0) {//status=0可以访问
                                                isReachable = true;
                                                Log.e(TAG, "getRuntimeaabd: "+hostAddress+"true");
                                            }
                                        }

                                        if (isReachable) {
                                          // The same port check and NetBIOS name lookup as
                                          // startHostPortsScanning, done inside the reachability
                                          // task instead of a second pass.
                                          int[] availablePorts = checkAddressAvailable(inetAddress.getHostAddress(),protocolPorts);
                                            if(availablePorts.length > 0){
                                                String hostName = null;
                                                try {
                                                    NbtAddress nbtAddress = NbtAddress.getByName(inetAddress.getHostAddress());
                                                    String firstName = nbtAddress.firstCalledName();
                                                    String nextName = nbtAddress.nextCalledName();
                                                    hostName = nbtAddress.getHostName();
                                                } catch (UnknownHostException e) {
                                                    e.printStackTrace();
                                                }
                                                Message msg = mHandler.obtainMessage();
                                                msg.what = WHAT_SCANNED_ADDRESS;
                                                Bundle bundle = new Bundle();
                                                bundle.putString(KEY_HOST_ADDRESS, inetAddress.getHostAddress());
                                                bundle.putString(KEY_HOST_NAME, TextUtils.isEmpty(hostName) ? inetAddress.getHostAddress() : hostName);
                                                bundle.putIntArray(KEY_HOST_PORTS, availablePorts);
                                                msg.setData(bundle);
                                                msg.sendToTarget();
                                            }else{
                                                mHandler.sendEmptyMessage(WHAT_FAILED_ADDRESS);
                                            }
                                        }

                                    } catch (UnknownHostException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // arg1 is 1 with the address in obj for a reachable host, and
                                    // 0 with obj left empty otherwise.
                                    Message message = mHandler.obtainMessage();
                                    message.arg1 = 0;
                                    if (isReachable) {
                                        message.obj = hostAddress;
                                        message.arg1 = 1;
                                    }
                                    message.what = WHAT_AVAILABLE_ADDRESSES1;
                                    message.sendToTarget();

                                    arpLatch.countDown();
                                }
                            };
                            mExecutor.execute(runnable);
                        }
                        try {
                            arpLatch.await();//等待结束才会继续执行
                            Thread.sleep(READ_ARP_WAIT_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

            }
        }).start();
    }
    /**
     * Second pass: one pool task per reachable address, each posting exactly one scanned or failed
     * message so progress matches the capacity set in onARPQueryFinish. A background thread waits
     * for all of them and then posts the end message.
     */
    private void startHostPortsScanning(final List<String> availableAddressList) {
        onPortsScanningStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sized to the list, and each task counts down once whether or not it found ports,
                // so the wait ends when every address has been checked.
                final CountDownLatch portTestLatch = new CountDownLatch(availableAddressList.size());
                for (final String availAddress : availableAddressList) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            int[] availablePorts = checkAddressAvailable(availAddress, protocolPorts);
                            if(availablePorts.length > 0){
                                // The NetBIOS host name is shown when the lookup succeeds and is
                                // non-empty; otherwise the IP address doubles as the name.
                                String hostName = null;
                                try {
                                    NbtAddress nbtAddress = NbtAddress.getByName(availAddress);
                                    String firstName = nbtAddress.firstCalledName();
                                    String nextName = nbtAddress.nextCalledName();
                                    hostName = nbtAddress.getHostName();
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                Message msg = mHandler.obtainMessage();
                                msg.what = WHAT_SCANNED_ADDRESS;
                                Bundle bundle = new Bundle();
                                bundle.putString(KEY_HOST_ADDRESS, availAddress);
                                bundle.putString(KEY_HOST_NAME, TextUtils.isEmpty(hostName) ? availAddress : hostName);
                                bundle.putIntArray(KEY_HOST_PORTS, availablePorts);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            }else{
                                // A host with no open port still reports, so the progress bar
                                // advances for it too.
                                mHandler.sendEmptyMessage(WHAT_FAILED_ADDRESS);
                            }
                            portTestLatch.countDown();
                        }
                    };
                    try {
                        mExecutor.execute(runnable);
                    } catch (RejectedExecutionException e) {
                        break;
                    }
                }
                try {
                    awaitLatch(portTestLatch);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Every task posts its result before counting down, so those messages are queued
                // ahead of this end message.
                mHandler.sendEmptyMessage(WHAT_END_SCANNING_PORTS);
            }
        }).start();
    }


    /**
     * Tries a TCP connection to each port in turn, waiting up to 1000 ms each, and records the
     * ports that connect. The result keeps the input order, which getProtocolByPorts depends on
     * for FTP; an empty port array gives an empty result, reported as a failed host.
     */
    int[] checkAddressAvailable(String address, int[] ports) {
        ArrayList<Integer> availablePorts = new ArrayList<>();
        for (int port : ports) {
            try {
                Log.e(TAG, "checkAddressAvailable: "+address +"|||"+port);
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(address, port), SOCKET_CONNECT_TIMEOUT);
                // The socket only tests that the port accepts a connection, so it is closed at
                // once.
                socket.close();
                availablePorts.add(port);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Copies the boxed list into the int array that the message bundle carries.
        int[] availablePortsArray = new int[availablePorts.size()];
        int index = 0;
        for (int port : availablePorts) {
            availablePortsArray[index] = port;
            index++;
        }
        return availablePortsArray;
    }


    /**
     * Lists the codes of the visible tabs in a fixed order and trims the array to the count found;
     * for example, only the FTP and NFS tabs visible gives [1100, 1500].
     */
    int[] getProtocols() {
        int[] protocols = new int[5];
        int index = 0;
        if (tv_samba.getVisibility() == View.VISIBLE) {
            protocols[index] = 1300;
            index++;
        }
        if (tv_ftp.getVisibility() == View.VISIBLE) {
            protocols[index] = 1100;
            index++;
        }
        if (tv_sftp.getVisibility() == View.VISIBLE) {
            protocols[index] = 1200;
            index++;
        }
        if (tv_webdav.getVisibility() == View.VISIBLE) {
            protocols[index] = 1400;
            index++;
        }
        if (tv_nfs.getVisibility() == View.VISIBLE) {
            protocols[index] = 1500;
            index++;
        }
        return Arrays.copyOf(protocols, index);
    }

    /**
     * Turns protocol codes into ports. FTP adds two ports, so the buffer has one spare slot;
     * without FTP it is cut back to one port per code. For example [1300, 1500] gives [445, 111],
     * and [1300, 1100] gives [445, 21, 990].
     */
    void setPortsByProtocol(int[] protocols) {
        int[] tempPorts = new int[protocols.length + 1];
        int index = 0;
        boolean hasFTP = false;
        for (int protocol : protocols) {
            if (protocol == 1300) {
                tempPorts[index] = 445;
                index++;

            } else if (protocol == 1100) {
                tempPorts[index] = 21;
                index++;
                tempPorts[index] = 990;
                index++;
                hasFTP = true;
            } else if (protocol == 1200) {
                tempPorts[index] = 22;
                index++;

            } else if (protocol == 1400) {
                tempPorts[index] = 80;
                index++;

            } else if (protocol == 1500) {
                tempPorts[index] = 111;
                index++;
            }
        }
        if (!hasFTP) {
            protocolPorts = Arrays.copyOf(tempPorts, protocols.length);
        } else {
            protocolPorts = tempPorts;
        }
    }

    /**
     * Shows only the tabs whose ports are in protocolPorts, so the filter choice shapes both what
     * is scanned and which tabs are offered.
     */
    private void setProtocolTabs() {
        boolean hasSamba = false;
        boolean hasFTP = false;
        boolean hasSFTP = false;
        boolean hasWEBDAV = false;
        boolean hasNFS = false;
        for (int port : protocolPorts) {
            if (port == 445) {
                hasSamba = true;
            } else if (port == 21 || port == 990) {
                hasFTP = true;
            } else if (port == 22) {
                hasSFTP = true;
            } else if (port == 80) {
                hasWEBDAV = true;
            } else if (port == 111) {
                hasNFS = true;
            }
        }
        tv_samba.setVisibility(hasSamba ? View.VISIBLE : View.GONE);
        tv_ftp.setVisibility(hasFTP ? View.VISIBLE : View.GONE);
        tv_sftp.setVisibility(hasSFTP ? View.VISIBLE : View.GONE);
        tv_webdav.setVisibility(hasWEBDAV ? View.VISIBLE : View.GONE);
        tv_nfs.setVisibility(hasNFS ? View.VISIBLE : View.GONE);

        // If the selected tab has just been hidden, the first visible tab in the fixed order takes
        // over and the visible list is refiltered; if no tab is visible the selection stays
        // unchanged.
        if (selectedTextView.getVisibility() != View.VISIBLE) {
            if (tv_samba.getVisibility() == View.VISIBLE) {
                selectedTextView.setSelected(false);
                tv_samba.setSelected(true);
                selectedTextView = tv_samba;
                filterHosts(new int[]{445});
                adapterHost.notifyDataSetChanged();
            } else if (tv_ftp.getVisibility() == View.VISIBLE) {
                selectedTextView.setSelected(false);
                tv_ftp.setSelected(true);
                selectedTextView = tv_ftp;
                filterHosts(new int[]{21, 990});
                adapterHost.notifyDataSetChanged();
            } else if (tv_sftp.getVisibility() == View.VISIBLE) {
                selectedTextView.setSelected(false);
                tv_sftp.setSelected(true);
                selectedTextView = tv_sftp;
                filterHosts(new int[]{22});
                adapterHost.notifyDataSetChanged();
            } else if (tv_webdav.getVisibility() == View.VISIBLE) {
                selectedTextView.setSelected(false);
                tv_webdav.setSelected(true);
                selectedTextView = tv_webdav;
                filterHosts(new int[]{80});
                adapterHost.notifyDataSetChanged();
            } else if (tv_nfs.getVisibility() == View.VISIBLE) {
                selectedTextView.setSelected(false);
                tv_nfs.setSelected(true);
                selectedTextView = tv_nfs;
                filterHosts(new int[]{111});
                adapterHost.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PROTOCOLS && resultCode == 83268) {
            // The returned array is used directly as the new port list, then the tabs are
            // refreshed to match it.
            int[] enabledProtocols = data.getIntArrayExtra("KEY_ENABLED_PROTOCOLS");
            protocolPorts = enabledProtocols;
            setProtocolTabs();
        }
        // A successful login is passed back to this activity's caller as ActivityLogin's
        // RESULT_LOGIN, carrying the login result data, and this screen closes.
        if(requestCode == REQUEST_LOGIN&&resultCode == ActivityLogin.RESULT_LOGIN){
            setResult(RESULT_LOGIN,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * this method acquires the minimum available bits of a network address
     * When you search every device on the same LAN, this method helps narrow down the LAN address segment.
     *
     * @param mask 子网掩码
     * @return network address segment
     */
    int getPossibleAddressBitsCount(int mask) {
        // Counts the bits left after shifting out the mask's value and returns how many host bits
        // remain; for example, 0x00FFFFFF shifts 24 times and gives 8, and 0x0000FFFF gives 16. A
        // mask with the top bit set is negative, so the loop doesn't run and the result is 32.
        int count = 0;
        while (mask > 0) {
            count++;
            mask = mask >> 1;
        }
        return 32 - count;
    }

    /**
     * Runs on the main thread for each connectivity broadcast and only refreshes the header and
     * controls; a scan already running is neither stopped nor restarted.
     */
    class NetworkConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (checkNetWorkState()) {
                onWifiAvailable();
            } else {
                onWifiError();
            }
        }
    }

    /**
     * One listed host: the display name, the IP string and only the ports that accepted a
     * connection.
     */
    class HostEntity {
        String hostName;
        String hostIP;
        int[] ports;
    }

    /**
     * Cached row views, stored in the row's tag so a reused row skips findViewById.
     */
    class ViewHolder {
        TextView tv_host_name;
        TextView tv_host_ip;
    }

    /**
     * Reads sortedHostList on each call rather than keeping a copy, so it shows whatever the list
     * holds when notifyDataSetChanged is next called.
     */
    class AdapterHost extends BaseAdapter {
        @Override
        public int getCount() {
            return sortedHostList.size();
        }

        @Override
        public Object getItem(int i) {
            return sortedHostList.get(i);
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null view means there is no recycled row to reuse, so a new one is inflated and
            // its holder attached; otherwise the holder is taken from the tag.
            if (null == contentView) {
                contentView = LayoutInflater.from(ActivityDiscoverServer2.this).inflate(R.layout.item_scan_server, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_host_ip = contentView.findViewById(R.id.tv_host_ip);
                viewHolder.tv_host_name = contentView.findViewById(R.id.tv_host_name);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }
            HostEntity entity = sortedHostList.get(i);
            viewHolder.tv_host_name.setText(entity.hostName);
            viewHolder.tv_host_ip.setText(entity.hostIP);
            return contentView;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id since rows have no stable ids.
            return i;
        }
    }


}
