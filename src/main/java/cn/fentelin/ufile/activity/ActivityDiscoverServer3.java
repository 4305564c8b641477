/*
 * Scans the device's Wi-Fi subnet for hosts that accept TCP connections on a configured set of
 * ports, and lists them under one tab per protocol. A scan runs on a background thread that queues
 * one task per last-octet value 0 to 255 on a shared thread pool. Each task probes reachability,
 * tries the ports, and reports to the main thread through mHandler, so host lists and views change
 * only there. The start button runs a single pass that probes and checks ports together; the
 * refresh prompt runs two passes, first collecting reachable addresses and then checking their
 * ports. Tapping a host either opens ActivityLogin or returns the address and protocol code to the
 * caller, depending on whether the launching intent passed a port list.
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

/**
 * 扫描局域网内可用服务器
 */
public class ActivityDiscoverServer3 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = ActivityDiscoverServer3.class.getSimpleName();
    /**
     * Pool sizes for mExecutor. With the unbounded LinkedBlockingDeque used in checkNetWorkState,
     * ThreadPoolExecutor adds threads beyond the core size only when the queue is full, so at most
     * five tasks run at once.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 10;
    /**
     * Timeout in milliseconds for each TCP connect in checkAddressAvailable. A host whose ports
     * never answer costs about one second per port.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 1000;///< Socket连接超时
    /**
     * Used in three places, all in milliseconds: as the pool's idle keep-alive, as the wait slice
     * in awaitLatch, and as the pause after each scan pass.
     */
    private static final int READ_ARP_WAIT_TIME = 2000;

    /**
     * Message codes for mHandler. Each worker result becomes one of these and is handled on the
     * main thread.
     */
    private static final int WHAT_FAILED_ADDRESS = 801;
    /**
     * Carries the whole list of reachable addresses from the first pass of applyARPQuery.
     */
    private static final int WHAT_AVAILABLE_ADDRESSES = 1365;
    /**
     * Sent once for every probed address by applyARPQuery1, whether or not the address was
     * reachable.
     */
    private static final int WHAT_AVAILABLE_ADDRESSES1 = 21841;

    /**
     * Carries one host's address, name and open ports in the message Bundle; the end code follows
     * all of a pass's host messages.
     */
    private static final int WHAT_SCANNED_ADDRESS = 2066;
    private static final int WHAT_END_SCANNING_PORTS = 37249;

    /**
     * Bundle keys that the worker tasks fill and the WHAT_SCANNED_ADDRESS case reads back.
     */
    private static final String KEY_HOST_ADDRESS = "KEY_HOST_ADDRESS";
    private static final String KEY_HOST_NAME = "KEY_HOST_NAME";
    private static final String KEY_HOST_PORTS = "KEY_HOST_PORTS";

    private static final int REQUEST_PROTOCOLS = 37484;
    private static final int REQUEST_LOGIN = 89823;
    /**
     * Both result codes share one value, so a caller gets the same code whether the result came
     * from a login or from a direct address pick.
     */
    public static final int RESULT_LOGIN = 371111;
    public static final int RESULT_ADDRESS = 371111;

    /**
     * Extras of the intent returned when a host is picked in single-protocol mode.
     */
    public static final String KEY_ADDRESS = "KEY_ADDRESS";
    public static final String KEY_PROTOCOL = "KEY_PROTOCOL";
    public static final String KEY_ENABLED_PORTS = "KEY_ENABLED_PORTS";

    /**
     * Created lazily by checkNetWorkState and shut down in onDestroy. Every probe task and every
     * port task runs here.
     */
    private ThreadPoolExecutor mExecutor;
    private ViewGroup layout_header;
    private ImageView iv_wifi;
    private TextView tv_wifi_name, tv_local_ip, tv_gateway, tv_subnet_mask;

    private ViewGroup layout_progress;
    private TextView tv_info;
    private ProgressIndicator pi_scan;
    private ImageView iv_refresh;

    private ViewGroup layout_scan;
    private ImageView iv_scan;
    private Button btn_start;

    private ViewGroup layout_result;
    private TextView tv_samba;
    private TextView tv_ftp;
    private TextView tv_sftp;
    private TextView tv_webdav;
    private TextView tv_nfs;
    private ListView lv_result;

    /**
     * Ports tried on each reachable host. It is a copy of the shared constant, so
     * setPortsByProtocol and onActivityResult can replace it without touching Constants. Worker
     * tasks read it when they run, so a change made during a scan applies to hosts checked after
     * it.
     */
    private int[] protocolPorts = Arrays.copyOf(Constants.OPTIONAL_PROTOCOL_PORTS, Constants.OPTIONAL_PROTOCOL_PORTS.length);
    /**
     * False when the launching intent supplies ports. In that case only that protocol is scanned,
     * the header and filter action are hidden, and a pick ends the activity with the address.
     */
    private boolean multiProtocolScan = true;///< 是否是多协议扫描

    /**
     * Set by onWifiAvailable: the device address text, plus the integer bounds of its subnet
     * derived from the mask.
     */
    private String deviceAddress;
    private int minAddress, maxAddress;

    NetworkConnectionReceiver networkConnectionReceiver;

    /**
     * Both host lists change only on the main thread, in handler callbacks and click handlers.
     * sortedHostList backs AdapterHost, so each change to it is followed by notifyDataSetChanged.
     */
    private List<HostEntity> validHostList = new ArrayList<>();///< 经可以连接的主机地址端口号检测后得到可用的主机IP地址集合
    private List<HostEntity> sortedHostList = new ArrayList<>();///< 经协议过滤后适配的主机IP地址集合
    /**
     * The protocol tab now selected. initView always sets it, so onClick and setProtocolTabs can
     * dereference it.
     */
    private TextView selectedTextView;
    private AdapterHost adapterHost;

    /**
     * Created without a Looper argument, so it is bound to the main thread that constructs the
     * activity. Worker threads send results here, which keeps view and list updates on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_AVAILABLE_ADDRESSES:
                    onARPQueryFinish((List<String>) msg.obj);
                    break;
                case WHAT_AVAILABLE_ADDRESSES1:
                    onARPQueryFinish1();
                    break;
                case WHAT_SCANNED_ADDRESS:
                    // The first host found stops the scanning animation.
                    if (anim_image_start != null) {
                        anim_image_start.end();
                    }
                    // The sender has already replaced a missing NetBIOS name with the IP text, so
                    // hostName is never empty here.
                    String ip = msg.getData().getString(KEY_HOST_ADDRESS);
                    String hostname = msg.getData().getString(KEY_HOST_NAME);
                    int[] ports = msg.getData().getIntArray(KEY_HOST_PORTS);
                    HostEntity hostEntity = new HostEntity();
                    hostEntity.hostName = hostname;
                    hostEntity.hostIP = ip;
                    hostEntity.ports = ports;
                    onProtocolScanningProgressUpdate(hostEntity);
                    break;
                case WHAT_FAILED_ADDRESS:
                    // A reachable host with none of the ports open. Passing null leaves both lists
                    // unchanged.
                    onProtocolScanningProgressUpdate(null);
                    break;
                case WHAT_END_SCANNING_PORTS:
                    onPortsScanningFinish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    TextView tv_title;
    private PopWindowConfirmPrompt popWindowRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_server2);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // preInit must run before the other steps, because initActionBar and initView both read
        // multiProtocolScan and protocolPorts.
        preInit();
        initActionBar();
        initView();
        // Runs last because it writes into the views found by initView.
        initData();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones. Any awaitLatch loop still
        // waiting then returns false, so the scan threads end without posting their end message.
        if (anim_image_start != null && anim_image_start.isRunning()) {
            anim_image_start.end();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        if (networkConnectionReceiver != null) {
            // Pairs with the registration made in initData.
            unregisterReceiver(networkConnectionReceiver);
        }
        super.onDestroy();
    }

    private void preInit() {
        // A null or empty extra keeps the full default port list and turns on multi-protocol mode;
        // otherwise the given ports replace the list and single-protocol mode is used.
        int[] ports = getIntent().getIntArrayExtra(ActivityLogin.KEY_REQUEST_PROTOCOLS);
        if (ports == null || ports.length == 0) {
            multiProtocolScan = true;
        } else {
            protocolPorts = ports;
            multiProtocolScan = false;
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(contentView);

            ImageView iv_action = contentView.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tv_title = contentView.findViewById(R.id.tv_title);
            if (multiProtocolScan) {
                tv_title.setText(R.string.search_server_title);
            } else {
                // In single-protocol mode only the first port names the protocol: {990, 21} gives
                // FTP. A port outside these cases leaves the name empty.
                int port0 = protocolPorts[0];
                String protocolName = "";
                switch (port0) {
                    case 445:
                        protocolName = "SAMBA";
                        break;
                    case 21:
                    case 990:
                        protocolName = "FTP";
                        break;
                    case 22:
                        protocolName = "SFTP";
                        break;
                    case 80:
                        protocolName = "WEBDAV";
                        break;
                    case 111:
                        protocolName = "NFS";
                        break;
                }
                tv_title.setText(getString(R.string.search_server_title_single_protocol, protocolName));
            }
            TextView tv_operator = contentView.findViewById(R.id.tv_operator);
            if (multiProtocolScan) {
                tv_operator.setText(R.string.search_server_filter_filter);
                tv_operator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog opens pre-checked with the codes of the tabs now visible. The
                        // chosen codes are turned into ports, and the tabs are then shown or
                        // hidden to match.
                        DialogSelectProtocol dialog = new DialogSelectProtocol(ActivityDiscoverServer3.this);
                        dialog.show();
                        dialog.setSelectedProtocols(getProtocols());
                        dialog.setCallBack(new DialogSelectProtocol.ProtocolSelectCallback() {
                            @Override
                            public void onSelect(int[] protocolPorts) {
                                setPortsByProtocol(protocolPorts);
                                setProtocolTabs();
                            }
                        });
                    }
                });
            } else {
                tv_operator.setVisibility(View.GONE);
            }
        }
    }

    private void initView() {
        iv_wifi = findViewById(R.id.iv_wifi);
        tv_wifi_name = findViewById(R.id.tv_wifi_name);
        layout_header = findViewById(R.id.layout_header);
        // The header with Wi-Fi details is shown only in multi-protocol mode.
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
        // Every tab starts deselected; exactly one is then selected below.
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
            // The first passed port picks the initial tab. Ports 21 and 990 both select FTP, and
            // an unknown port falls back to SAMBA.
            int port0 = protocolPorts[0];
            switch (port0) {
                case 445:
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    break;
                case 111:
                    tv_nfs.setSelected(true);
                    selectedTextView = tv_nfs;
                    break;
                case 21:
                    tv_ftp.setSelected(true);
                    selectedTextView = tv_ftp;
                    break;
                case 22:
                    tv_sftp.setSelected(true);
                    selectedTextView = tv_sftp;
                    break;
                case 990:
                    tv_ftp.setSelected(true);
                    selectedTextView = tv_ftp;
                    break;
                case 80:
                    tv_webdav.setSelected(true);
                    selectedTextView = tv_webdav;
                    break;
                default:
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    break;
            }
        }

        lv_result = findViewById(R.id.lv_search_result);
        // The adapter reads sortedHostList directly, so it shows the hosts that match the current
        // tab.
        adapterHost = new AdapterHost();
        lv_result.setAdapter(adapterHost);
        lv_result.setOnItemClickListener(this);

    }

    private void initData() {
        // checkNetWorkState also creates the thread pool, so it must run before any scan starts.
        if (checkNetWorkState()) {
            onWifiAvailable();
        } else {
            Toast.makeText(getApplicationContext(), R.string.search_server_wifi_not_available, Toast.LENGTH_SHORT).show();
            onWifiError();
        }
        // Registered whether or not Wi-Fi is up, so the header and button follow later
        // connectivity changes.
        registerReceiver();
    }

    /*************************************************************************************
     *                              Receiver                                             *
     * ************************************************************************************/

    void registerReceiver() {
        networkConnectionReceiver = new NetworkConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectionReceiver, intentFilter);
    }

    /*************************************************************************************
     *                              Click & Callback                                     *
     * ************************************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // The start button runs the single-pass scan.
                startARPQuery();
                break;
            case R.id.iv_refresh:
                // The confirmation popup is built once and reused; confirming it runs the two-pass
                // rescan.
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
            case R.id.tv_samba:
                // Each tab switch deselects the previous tab, then rebuilds sortedHostList from
                // every host found so far, using that protocol's ports. Tapping the tab that is
                // already selected does nothing.
                if (selectedTextView != tv_samba) {
                    selectedTextView.setSelected(false);
                    tv_samba.setSelected(true);
                    selectedTextView = tv_samba;
                    filterHosts(new int[]{445});
                    adapterHost.notifyDataSetChanged();
                    selectedTextView = tv_samba;
                }
                break;
            case R.id.tv_ftp:
                if (selectedTextView != tv_ftp) {
                    selectedTextView.setSelected(false);
                    tv_ftp.setSelected(true);
                    selectedTextView = tv_ftp;
                    // The FTP tab matches hosts that have either 21 or 990 open.
                    filterHosts(new int[]{21, 990});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            case R.id.tv_sftp:
                if (selectedTextView != tv_sftp) {
                    selectedTextView.setSelected(false);
                    tv_sftp.setSelected(true);
                    selectedTextView = tv_sftp;
                    filterHosts(new int[]{22});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            case R.id.tv_webdav:
                if (selectedTextView != tv_webdav) {
                    selectedTextView.setSelected(false);
                    tv_webdav.setSelected(true);
                    selectedTextView = tv_webdav;
                    filterHosts(new int[]{80});
                    adapterHost.notifyDataSetChanged();
                }
                break;
            case R.id.tv_nfs:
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_search_result:
                // position indexes sortedHostList, which is the list AdapterHost shows.
                HostEntity hostEntity = sortedHostList.get(position);
                int type = getProtocolByPorts(hostEntity.ports);
                String ip = hostEntity.hostIP;
                // A code of -1, for example with the FTP tab selected but neither FTP port open,
                // makes the tap do nothing.
                if (type > 0) {
                    if (multiProtocolScan) {
                        // In multi-protocol mode the login screen opens, and onActivityResult
                        // passes its result back.
                        Intent intent = new Intent(this, ActivityLogin.class);
                        intent.putExtra(ActivityLogin.TAG_TYPE, type);
                        intent.putExtra(ActivityLogin.TAG_ADDRESS, ip);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    } else {
                        // In single-protocol mode the address and protocol code go straight back
                        // to the caller.
                        Intent intent = new Intent();
                        intent.putExtra(KEY_ADDRESS, ip);
                        intent.putExtra(KEY_PROTOCOL, type);
                        setResult(RESULT_ADDRESS, intent);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Maps the selected tab, not the ports, to a protocol code, except for FTP. For FTP, whichever
     * of 21 or 990 comes first in ports decides: {990, 21} gives 1102 and {21} gives 1100. If the
     * FTP tab is selected but neither port is present, no later check matches and -1 is returned.
     */
    int getProtocolByPorts(int[] ports) {
        if (tv_samba.isSelected()) {
            return 1300;
        }
        if (tv_ftp.isSelected()) {
            for (int port : ports) {
                if (port == 21) {
                    return 1100;
                }
                if (port == 990) {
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

    ObjectAnimator anim_image_start;

    /**
     * 扫描开始
     */
    void onARPQueryStart() {
        // The rotation animator on the scan image is built once: 0 to 360 degrees every 5 seconds,
        // linear and endless, until a host result or an error ends it.
        if (anim_image_start == null) {
            anim_image_start = ObjectAnimator.ofFloat(iv_scan, "rotation", 0f, 360f);
            anim_image_start.setDuration(5000);
            anim_image_start.setRepeatCount(ValueAnimator.INFINITE);
            anim_image_start.setInterpolator(new LinearInterpolator());
        }
        anim_image_start.start();
        // Switches to the scan layout, disables the button, resets progress, and hides refresh
        // until the pass ends.
        layout_progress.setVisibility(View.GONE);
        layout_scan.setVisibility(View.VISIBLE);
        layout_result.setVisibility(View.GONE);
        btn_start.setText(R.string.search_server_btn_scanning);
        btn_start.setEnabled(false);
        pi_scan.setProgress(0);
        iv_refresh.setVisibility(View.INVISIBLE);
    }

    /**
     * 正在重新扫描
     */
    void onARPQueryRestart() {
        // Unlike onARPQueryStart, this leaves the layouts as they are and only resets the status
        // text, progress and refresh icon.
        tv_info.setText(R.string.search_server_searching);
        pi_scan.setProgress(0);
        iv_refresh.setVisibility(View.INVISIBLE);
    }

    /**
     * WiFi信息有效
     */
    void onWifiAvailable() {
        // Re-enables the controls. Callers that are starting a scan disable the button again right
        // after.
        btn_start.setEnabled(true);
        iv_wifi.setEnabled(true);
        iv_refresh.setEnabled(true);

        int address = NetworkUtil.getLANAddressValue(getApplicationContext());
        deviceAddress = NetworkUtil.getIPFormat(address);

        int mask = NetworkUtil.getNetMask(getApplicationContext());
        // The number of host bits sets the subnet bounds. For a mask value of 0x00FFFFFF,
        // getPossibleAddressBitsCount returns 8, so minAddress clears the low 8 bits of address
        // and maxAddress sets them.
        int count = getPossibleAddressBitsCount(mask);
        minAddress = address >> count << count;
        maxAddress = minAddress | ((1 << count) - 1);

        String wifiName = NetworkUtil.getWifiName(getApplicationContext());

        tv_wifi_name.setText(wifiName);
        tv_local_ip.setText(deviceAddress);
        tv_subnet_mask.setText(NetworkUtil.getNetMaskAddressString(getApplicationContext()));
        tv_gateway.setText(NetworkUtil.getGatewayAddressString(getApplicationContext()));
    }

    /**
     * WiFi信息无效
     */
    void onWifiError() {
        // Stops the animation, disables the controls, and shows placeholders in place of the
        // network details.
        if (anim_image_start != null) {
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

    /**
     * ARP查询结束
     *
     * @param avaliableAddressList
     */
    void onARPQueryFinish(List<String> avaliableAddressList) {
        if (anim_image_start != null) {
            anim_image_start.end();
        }
        layout_result.setVisibility(View.VISIBLE);
        layout_scan.setVisibility(View.GONE);
        // The progress capacity equals the number of reachable addresses, because
        // startHostPortsScanning adds one step per checked address.
        pi_scan.setCapacity(avaliableAddressList.size());
        startHostPortsScanning(avaliableAddressList);
    }

    /**
     * ARP查询结束
     *
     */
    void onARPQueryFinish1() {
        // Handles one message per probed address in the single-pass scan. The capacity is set to
        // 255 once the animator exists, and each of the 256 messages adds one to progress. The
        // first message switches the view to the results.
        if (anim_image_start != null) {
            pi_scan.setCapacity(255);
        }
        layout_result.setVisibility(View.VISIBLE);
        layout_scan.setVisibility(View.GONE);
        pi_scan.setProgress(pi_scan.getProgress() + 1);
        onPortsScanningStart();
    }

    /**
     * 开始扫描指定服务器协议端口号开放状态
     */
    void onPortsScanningStart() {
        layout_progress.setVisibility(View.VISIBLE);
        tv_info.setText(R.string.search_server_searching);
    }

    /**
     * 指定服务器协议端口号开放状态扫描进度更新
     */
    void onProtocolScanningProgressUpdate(HostEntity hostEntity) {
        // Every found host is kept in validHostList so that tab switches can refilter it. It
        // enters sortedHostList and the list view only if one of its ports matches the selected
        // tab.
        if (hostEntity != null) {
            validHostList.add(hostEntity);
            if (portFilter(hostEntity.ports)) {
                sortedHostList.add(hostEntity);
                adapterHost.notifyDataSetChanged();
            }
        }
    }

    /**
     * 指定服务器协议端口号开放状态扫描结束
     */
    void onPortsScanningFinish() {
        // Shows the refresh icon so that a rescan can be requested.
        tv_info.setText(R.string.search_server_search_finished);
        iv_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * 开放指定端口号的IP地址过滤
     *
     * @param ports
     * @return
     */
    private boolean portFilter(int[] ports) {
        // True if any open port belongs to the selected tab; FTP accepts 21 or 990. An empty array
        // gives false.
        for (int port : ports) {
            if ((port == 445 && tv_samba.isSelected()) || (port == 22 && tv_sftp.isSelected())
                    || (port == 21 && tv_ftp.isSelected())  || (port == 990 && tv_ftp.isSelected())
                    || (port == 80 && tv_webdav.isSelected()) || (port == 111 && tv_nfs.isSelected())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据端口号过滤主机列表
     *
     * @param ports 端口号数组
     */
    private void filterHosts(int[] ports) {
        // Rebuilds the list from scratch, keeping hosts that share at least one port with ports,
        // in the order they were found.
        sortedHostList.clear();
        for (HostEntity entity : validHostList) {
            if (arrayHasSameElement(entity.ports, ports)) {
                sortedHostList.add(entity);
            }
        }
    }

    /**
     * 判断数组是否存在相同元素
     *
     * @param src
     * @param dest
     * @return
     */
    boolean arrayHasSameElement(int[] src, int[] dest) {
        // Compares every pair, which is cheap for these small arrays. An empty array on either
        // side gives false.
        for (int a : src) {
            for (int b : dest) {
                if (a == b) return true;
            }
        }
        return false;
    }

    /*************************************************************************************
     *                          Searching & Scanning                                     *
     * ************************************************************************************/

    /**
     * 启动扫描
     */
    void startARPQuery() {
        // Old results are cleared and the list refreshed before the new pass, so hosts from an
        // earlier scan do not mix with new ones.
        validHostList.clear();
        sortedHostList.clear();
        adapterHost.notifyDataSetChanged();
        onARPQueryStart();
        if (checkNetWorkState()) {
            // onWifiAvailable recomputes minAddress and maxAddress for the current network and
            // re-enables the button, so the button is disabled again straight after.
            onWifiAvailable();
            btn_start.setEnabled(false);
            applyARPQuery1(minAddress, maxAddress);
        } else {
            onWifiError();
        }
    }

    /**
     * 重新扫描LAN内可以通信的IP地址
     */
    void restartARPQuery() {
        // The two-pass rescan: the reachable addresses are gathered first, and onARPQueryFinish
        // then checks their ports.
        validHostList.clear();
        sortedHostList.clear();
        adapterHost.notifyDataSetChanged();
        onARPQueryRestart();
        if (checkNetWorkState()) {
            onWifiAvailable();
            applyARPQuery(minAddress, maxAddress);
        } else {
            onWifiError();
        }
    }

    /**
     * 检查wifi信息
     *
     * @return boolean 是否可用
     */
    private boolean checkNetWorkState() {
        // The pool is created only once here: five core threads, idle threads that exit after
        // READ_ARP_WAIT_TIME because core threads may time out, and an unbounded queue that
        // accepts all 256 tasks at once.
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, READ_ARP_WAIT_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
            mExecutor.allowCoreThreadTimeOut(true);
        }
        return NetworkUtil.isWifiAvailable(getApplicationContext()) ? true : false;
    }

    /**
     * 等待计数归零；线程池已关闭时返回false，被丢弃的任务不会再计数。
     */
    private boolean awaitLatch(CountDownLatch latch) throws InterruptedException {
        // Waits in 2-second slices rather than without limit, checking after each slice whether
        // onDestroy shut the pool. On false, callers return without sending their completion
        // messages.
        while (!latch.await(READ_ARP_WAIT_TIME, TimeUnit.MILLISECONDS)) {
            if (mExecutor.isShutdown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 线程池扫描可以相互通信的IP地址(ARP 读取)
     */
    private void applyARPQuery1(final int minAddress, final int maxAddress) {
        // A separate coordinator thread queues the tasks and waits on the latch, so the main
        // thread never blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The latch is sized to the 256 tasks the loop always submits (last octet 0 to
                // 255).
                int totalAddress = 256;
                CountDownLatch arpLatch = new CountDownLatch(totalAddress);
                List<String> avaliableAddressList = new ArrayList<>();
                for (int i = 0; i <= 255; ++i) {
                    final int finalI = i;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Takes the dotted form of minAddress and replaces everything after
                            // the last dot with the task index. For a formatted minAddress of
                            // a.b.c.0, task 37 probes a.b.c.37.
                            String cIp = NetworkUtil.getIPFormat(minAddress);
                            String ip = cIp.substring(0, cIp.lastIndexOf(".") + 1) + finalI;
                            boolean isConnected = false;
                            try {

                                InetAddress inetAddress = InetAddress.getByName(ip);
                                // isReachable gets only 50 ms; a false result falls through to the
                                // ping check below.
                                isConnected = inetAddress.isReachable(50);
                                if (!isConnected) {
                                    // 不可达时再用系统ping命令检测一次
                                    String ipPingCmd = "ping -c 1 " + inetAddress.getHostAddress();
                                    Process p = Runtime.getRuntime().exec(ipPingCmd);
                                    int status;
                                    try {
                                        // waitFor blocks this pool thread until ping exits.
                                        // destroy in finally releases the process even when
                                        // shutdownNow interrupts waitFor.
                                        status = p.waitFor();
                                    } finally {
                                        p.destroy();
                                    }
                                    if (status == 0) {
                                        Log.e(TAG, "getRuntimeaabd: " + ip + "true");
                                        isConnected = true;
                                    }
                                }
                                if (isConnected) {
                                    Log.e(TAG, "getRuntimeaabe: " + ip);
                                    // Only reachable hosts get the port check, which can cost up
                                    // to one connect timeout for each port that does not answer.
                                    final int[] ports = checkAddressAvailable(inetAddress.getHostAddress(), protocolPorts);
                                    if (ports.length > 0) {
                                        String hostName = null;
                                        try {
                                            // The NetBIOS name lookup is best-effort: on
                                            // UnknownHostException or an empty name, the IP text
                                            // is sent as the host name.
                                            NbtAddress nbAddress = NbtAddress.getByName(inetAddress.getHostAddress());
                                            nbAddress.firstCalledName();
                                            nbAddress.nextCalledName();
                                            hostName = nbAddress.getHostName();
                                        } catch (UnknownHostException e) {
                                            e.printStackTrace();
                                        }
                                        Message msg = mHandler.obtainMessage();
                                        msg.what = WHAT_SCANNED_ADDRESS;
                                        Bundle bundle = new Bundle();
                                        bundle.putString(KEY_HOST_ADDRESS, inetAddress.getHostAddress());
                                        bundle.putString(KEY_HOST_NAME, TextUtils.isEmpty(hostName) ? inetAddress.getHostAddress() : hostName);
                                        bundle.putIntArray(KEY_HOST_PORTS, ports);
                                        msg.setData(bundle);
                                        msg.sendToTarget();
                                    } else {
                                        // A reachable host with no listed port open.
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

                            // Sent for every address, reachable or not, after any host message, so
                            // the handler advances progress once per task. When reachable, obj
                            // holds the IP and arg1 is 1.
                            Message msg = mHandler.obtainMessage();
                            msg.arg1 = 0;
                            if (isConnected) {
                                msg.obj = ip;
                                msg.arg1 = 1;
                            }
                            msg.what = WHAT_AVAILABLE_ADDRESSES1;
                            msg.sendToTarget();
                            // The countdown comes last, after both messages are queued, so the end
                            // message sent by the coordinator lands behind all per-address
                            // messages in the handler queue.
                            arpLatch.countDown();
                        }
                    };
                    mExecutor.execute(runnable);
                }
                try {
                    if (!awaitLatch(arpLatch)) {
                        return;
                    }
                    // The end message is sent once every task has counted down.
                    mHandler.sendEmptyMessage(WHAT_END_SCANNING_PORTS);
                    Thread.sleep(READ_ARP_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * First pass of the rescan: probes all 256 last-octet values for reachability only. Hits go
     * into a synchronized list, because pool threads add to it at the same time. After the latch
     * and a 2-second pause, the list goes to the main thread as WHAT_AVAILABLE_ADDRESSES.
     */
    private void applyARPQuery(final int minAddress, final int maxAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int totalAddress = 256;
                CountDownLatch arpLatch = new CountDownLatch(totalAddress);
                final List<String> avaliableAddressList = Collections.synchronizedList(new ArrayList<String>());
                for (int i = 0; i <= 255; ++i) {
                    final int finalI = i;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String cIp = NetworkUtil.getIPFormat(minAddress);
                            String ip = cIp.substring(0, cIp.lastIndexOf(".") + 1) + finalI;
                            boolean isConnected = false;
                            try {
                                // The timeout shrinks with the index as (3000 - i*10)/10 ms, so
                                // index 0 waits 300 ms and index 255 waits 45 ms.
                                isConnected = InetAddress.getByName(ip).isReachable((3000 - finalI * 10) / 10);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (isConnected) {
                                ///< 可连通ip地址
                                avaliableAddressList.add(ip);
                            }
                            arpLatch.countDown();
                        }
                    };
                    mExecutor.execute(runnable);
                }
                try {
                    if (!awaitLatch(arpLatch)) {
                        return;
                    }
                    Thread.sleep(READ_ARP_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //3、跳转到可用服务器集合界面
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_AVAILABLE_ADDRESSES;
                Log.e(TAG, "getRuntimeab: " + avaliableAddressList.size());
                Log.e(TAG, "getRuntimeab: " + avaliableAddressList);
                msg.obj = avaliableAddressList;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 扫描主机协议连接端口号
     *
     * @param availableAddressList
     */
    private void startHostPortsScanning(final List<String> availableAddressList) {
        // Shows the progress area on the main thread before the worker thread starts.
        onPortsScanningStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The latch is sized to the address count. An empty list gives a latch already at
                // zero, so awaitLatch returns at once and the end message is sent straight away.
                final CountDownLatch portTestLatch = new CountDownLatch(availableAddressList.size());
                for (final String availAddress : availableAddressList) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            int[] ports = checkAddressAvailable(availAddress, protocolPorts);
                            if (ports.length > 0) {
                                String hostName = null;
                                try {
                                    NbtAddress nbAddress = NbtAddress.getByName(availAddress);
                                    nbAddress.firstCalledName();
                                    nbAddress.nextCalledName();
                                    hostName = nbAddress.getHostName();
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                Message msg = mHandler.obtainMessage();
                                msg.what = WHAT_SCANNED_ADDRESS;
                                Bundle bundle = new Bundle();
                                bundle.putString(KEY_HOST_ADDRESS, availAddress);
                                bundle.putString(KEY_HOST_NAME, TextUtils.isEmpty(hostName) ? availAddress : hostName);
                                bundle.putIntArray(KEY_HOST_PORTS, ports);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            } else {
                                mHandler.sendEmptyMessage(WHAT_FAILED_ADDRESS);
                            }
                            // The progress step is posted to the main thread because pi_scan is a
                            // view.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pi_scan.setProgress(pi_scan.getProgress() + 1);
                                }
                            });
                            portTestLatch.countDown();
                        }
                    };
                    // With an unbounded queue the pool rejects tasks only after shutdown. The loop
                    // then stops queuing, the latch cannot reach zero, and awaitLatch returns
                    // false on the shut pool.
                    try {
                        mExecutor.execute(runnable);
                    } catch (RejectedExecutionException e) {
                        break;
                    }
                }
                try {
                    if (!awaitLatch(portTestLatch)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Handled by onPortsScanningFinish, which marks the search finished and shows
                // refresh.
                mHandler.sendEmptyMessage(WHAT_END_SCANNING_PORTS);
            }
        }).start();
    }

    /**
     * 检测可用IP地址开放的指定服务协议端口号
     *
     * @param ip
     * @param ports
     * @return
     */
    int[] checkAddressAvailable(String ip, int[] ports) {
        // Tries a TCP connect to each port in turn and keeps those that connect within
        // SOCKET_CONNECT_TIMEOUT; any IOException drops the port. The result keeps the input
        // order: for ports {445, 21, 22} with only 22 listening it returns {22}, and with none
        // listening an empty array.
        List<Integer> portList = new ArrayList<>();
        for (int port : ports) {
            try {
                Socket client = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
                client.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
                client.close();
                portList.add(port);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unboxes into an int array so it can be put into a Bundle.
        final int len = portList.size();
        int i = 0;
        final int[] result = new int[len];
        for (int a : portList) {
            result[i++] = a;
        }
        return result;
    }

    /**
     * 获取已启用的协议
     *
     * @return
     */
    int[] getProtocols() {
        // Codes of the visible tabs in a fixed order: SAMBA 1300, FTP 1100, SFTP 1200, WEBDAV
        // 1400, NFS 1500. The array is trimmed to the number found.
        int[] protocols = new int[5];
        int index = 0;
        if (tv_samba.getVisibility() == View.VISIBLE) {
            protocols[index++] = 1300;
        }
        if (tv_ftp.getVisibility() == View.VISIBLE) {
            protocols[index++] = 1100;
        }
        if (tv_sftp.getVisibility() == View.VISIBLE) {
            protocols[index++] = 1200;
        }
        if (tv_webdav.getVisibility() == View.VISIBLE) {
            protocols[index++] = 1400;
        }
        if (tv_nfs.getVisibility() == View.VISIBLE) {
            protocols[index++] = 1500;
        }
        return Arrays.copyOf(protocols, index);
    }

    /**
     * 根据启用的协议重新组织服务端口号
     *
     * @param protocols
     */
    void setPortsByProtocol(int[] protocols) {
        // One extra slot is kept because FTP expands to two ports. For {1300, 1100} the array
        // fills as {445, 21, 990} and all three are kept. For {1300, 1200} it fills as {445, 22,
        // 0}, and without FTP it is cut to protocols.length, giving {445, 22}.
        int[] ports = new int[protocols.length + 1];
        int i = 0;
        boolean addFTP = false;
        for (int protocol : protocols) {
            if (protocol == 1300) {
                ports[i++] = 445;
            } else if (protocol == 1100) {
                ports[i++] = 21;
                ports[i++] = 990;///< FTP同时扫描FTPS端口号
                addFTP = true;
            } else if (protocol == 1200) {
                ports[i++] = 22;
            } else if (protocol == 1400) {
                ports[i++] = 80;
            } else if (protocol == 1500) {
                ports[i++] = 111;
            }
        }
        if (!addFTP) {
            protocolPorts = Arrays.copyOf(ports, protocols.length);
        } else {
            protocolPorts = ports;
        }
    }

    /**
     * 根据扫描参数设置服务协议Tab
     */
    private void setProtocolTabs() {
        // Shows only the tabs whose ports appear in protocolPorts; either 21 or 990 shows FTP.
        boolean samba = false, ftp = false, sftp = false, webdav = false, nfs = false;
        for (int port : protocolPorts) {
            if (port == 445) {
                samba = true;
            } else if (port == 21 || port == 990) {
                ftp = true;
            } else if (port == 22) {
                sftp = true;
            } else if (port == 80) {
                webdav = true;
            } else if (port == 111) {
                nfs = true;
            }
        }
        tv_samba.setVisibility(samba ? View.VISIBLE : View.GONE);
        tv_ftp.setVisibility(ftp ? View.VISIBLE : View.GONE);
        tv_sftp.setVisibility(sftp ? View.VISIBLE : View.GONE);
        tv_webdav.setVisibility(webdav ? View.VISIBLE : View.GONE);
        tv_nfs.setVisibility(nfs ? View.VISIBLE : View.GONE);

        // If the selected tab has been hidden, the selection moves to the first visible tab in
        // fixed order and the list is refiltered for it. If no tab is visible, the selection stays
        // as it was.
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

    /*************************************************************************************
     *                              Activity Result                                      *
     * ************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from the protocol picker: its port list replaces protocolPorts and the tabs are
        // updated. The result code and extra name are matched as literals.
        if (requestCode == REQUEST_PROTOCOLS && resultCode == 83268) {
            protocolPorts = data.getIntArrayExtra("KEY_ENABLED_PROTOCOLS");
            setProtocolTabs();
        }
        // A successful login is passed straight back to this activity's caller as RESULT_ADDRESS,
        // and this screen closes.
        if (requestCode == REQUEST_LOGIN && resultCode == ActivityLogin.RESULT_LOGIN) {
            setResult(RESULT_ADDRESS, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*************************************************************************************
     *                              Tools                                                *
     * ************************************************************************************/


    int getPossibleAddressBitsCount(int mask) {
        // Counts the bit length of a positive mask and returns what remains of 32; for example,
        // 0x00FFFFFF has 24 bits and gives 8. A zero or negative mask skips the loop and gives 32.
        // onWifiAvailable then shifts by 32, which Java reduces to a shift by 0, so minAddress
        // equals address; (1 << 32) - 1 is 0, so maxAddress equals minAddress.
        int c = 0;
        while (mask > 0) {
            ++c;
            mask = mask >> 1;
        }
        return 32 - c;
    }

    /*************************************************************************************
     *                              Inner Class                                          *
     * ************************************************************************************/

    class AdapterHost extends BaseAdapter {

        /**
         * Serves rows straight from sortedHostList, so whoever changes that list must call
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return sortedHostList.size();
        }

        @Override
        public Object getItem(int position) {
            return sortedHostList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each row is inflated once and its two TextViews are cached in a ViewHolder tag;
            // recycled rows reuse them.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityDiscoverServer3.this).inflate(R.layout.item_scan_server, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_host_ip = convertView.findViewById(R.id.tv_host_ip);
                viewHolder.tv_host_name = convertView.findViewById(R.id.tv_host_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HostEntity hostEntity = sortedHostList.get(position);
            viewHolder.tv_host_name.setText(hostEntity.hostName);
            viewHolder.tv_host_ip.setText(hostEntity.hostIP);
            return convertView;
        }

    }

    /**
     * Caches a row's name and address views so getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        TextView tv_host_name, tv_host_ip;
    }

    /**
     * One host with its open ports, built on the main thread from a WHAT_SCANNED_ADDRESS bundle.
     * ports keeps the order that checkAddressAvailable returned.
     */
    class HostEntity {
        String hostName;///< 主机名
        String hostIP;///< 主机IP地址
        int[] ports;///< 开放端口号
    }

    /**
     * On each connectivity broadcast it refreshes the Wi-Fi header and controls, creating the pool
     * if it is missing. It neither starts nor stops a scan.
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

}
