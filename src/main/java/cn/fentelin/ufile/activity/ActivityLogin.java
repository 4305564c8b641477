/*
 * Collects connection details in a protocol-specific login fragment, logs in on a background
 * thread and returns the logged-in server to the caller as a string. The protocol code from the
 * TAG_TYPE extra chooses the fragment shown by selectProtocol and the ports that discoverServer
 * asks the discovery screen to scan; fragmentLogin tracks whichever fragment is shown. login()
 * disables the inputs, runs server.login() off the UI thread and posts one of four codes to
 * mHandler. mHandler re-enables the inputs on the UI thread and, on success, stores the port and
 * scheme in Contracts and finishes with RESULT_LOGIN. Results from the discovery screen either
 * fill the form or are passed straight back.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.controls.DropSelectorProtocol;
import cn.fentelin.ufile.fragment.FragmentLogin;
import cn.fentelin.ufile.fragment.FragmentLoginFTP;
import cn.fentelin.ufile.fragment.FragmentLoginNFS;
import cn.fentelin.ufile.fragment.FragmentLoginSAMBA;
import cn.fentelin.ufile.fragment.FragmentLoginSFTP;
import cn.fentelin.ufile.fragment.FragmentLoginWEBDAV;
import cn.fentelin.ufile.util.Contracts;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;

public class ActivityLogin extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Extra key for the saveToString form of the logged-in server in the RESULT_LOGIN Intent.
     */
    public static final String KEY_SERVER_STR = "KEY_SERVER_STR";
    /**
     * Extra with the protocol code. It reads as -1 when absent, and -1 matches no case in
     * selectProtocol or discoverServer.
     */
    public static final String TAG_TYPE = "TYPE";
    /**
     * Optional address extra. When non-empty, it is written into the current form each time the
     * window gains focus.
     */
    public static final String TAG_ADDRESS = "TAG_ADDRESS";
    public static final String KEY_REQUEST_PROTOCOLS = "KEY_REQUEST_PROTOCOLS";

    private TextView tv_type;
    private DropSelectorProtocol ds_type;
    private Button btn_discover;
    private Button btn_login;
    private FragmentLoginFTP fragmentFTP;
    private FragmentLoginSFTP fragmentSFTP;
    private FragmentLoginWEBDAV fragmentWEBDAV;
    private FragmentLoginSAMBA fragmentSAMBA;
    private FragmentLoginNFS fragmentNFS;
    private FragmentLogin fragmentLogin;
    protected AbsRemoteServer server; // 当前登陆的服务器
    private int selectedProtocol; // 记录当前选择的协议

    /**
     * Codes posted from the login thread to mHandler. Every case re-enables input, so the form is
     * usable again after any outcome.
     */
    protected static final int LOGIN_SUCCESS = 0;
    protected static final int LOGIN_FAILED = 1;
    protected static final int LOGIN_ACCOUNT_ERROR = 2;
    protected static final int CONNECT_ERROR = 3;
    /**
     * Request code for the discovery screen. Its RESULT_LOGIN reply is forwarded unchanged by
     * onActivityResult.
     */
    public static final int REQUEST_DISCOVER = 33682;
    public static final int RESULT_LOGIN = 124;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. The
     * worker thread in login() therefore touches the views only through these messages.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 登陆成功
                case LOGIN_SUCCESS:
                    Toast.makeText(ActivityLogin.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    Log.e("TAG", "handleMessage: " + server.getDisplayAddress());
                    Log.e("TAG", "handleMessage: " + server.getServerIdentifier());
                    String remoteAddress;
                    // This cast requires the server from getServerEntity to be a
                    // CommonProtocolServer; any other type throws a ClassCastException here on the
                    // UI thread.
                    CommonProtocolServer server2 = (CommonProtocolServer) server;
                    // Example: port 8080 is stored as the string "8080".
                    Contracts.PORT = server2.getPort() + "";
                    remoteAddress = server2.getHost();
                    // Only a scheme prefix sets HEAD. If the host has neither, HEAD keeps its
                    // earlier value.
                    if (remoteAddress.startsWith("https://")) {
                        Contracts.HEAD = "https://";
                    } else if (remoteAddress.startsWith("http://")) {
                        Contracts.HEAD = "http://";
                    }
                    // The caller receives the server only in its saveToString form, under
                    // KEY_SERVER_STR.
                    Intent intent = new Intent();
                    intent.putExtra(ActivityLogin.KEY_SERVER_STR, server.saveToString());
                    setResult(ActivityLogin.RESULT_LOGIN, intent);
                    ActivityLogin.this.finish();
                    break;
                // 登陆失败
                case LOGIN_FAILED:{
                    Toast.makeText(ActivityLogin.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                }
                // 登陆失败：账号错误
                case LOGIN_ACCOUNT_ERROR:{
                    Toast.makeText(ActivityLogin.this, R.string.login_account_error, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                }
                // 连接错误
                case CONNECT_ERROR:
                    Toast.makeText(ActivityLogin.this, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        initFragment();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View layout = LayoutInflater.from(this)
                    .inflate(R.layout.action_bar_login, new LinearLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(layout);

            ImageView iv_back = (ImageView) layout.findViewById(R.id.iv_back);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLogin.this.finish();
                }
            });
        }
    }

    /**
     * Adds the FTP form as a default before initView runs, so a form exists even when the TAG_TYPE
     * code matches no case in selectProtocol. The isAdded check keeps the same instance from being
     * added twice.
     */
    private void initFragment() {
        if (fragmentFTP == null) {
            fragmentFTP = new FragmentLoginFTP();
        }
        fragmentLogin = fragmentFTP;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragmentFTP.isAdded()) {
            transaction.add(R.id.fragment_login, fragmentFTP, "FTP");
        }
        transaction.commit();
    }

    private void initView() {
        tv_type = (TextView) findViewById(R.id.tv_type);
        ds_type = (DropSelectorProtocol) findViewById(R.id.ds_type);
        btn_discover = (Button) findViewById(R.id.btn_discover);
        btn_discover.setOnClickListener(this);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        Intent i = getIntent();
        selectedProtocol = i.getIntExtra(TAG_TYPE, -1);

        // For a known code, selectProtocol replaces the default FTP form. With -1, the form added
        // by initFragment stays and ds_type's index is left untouched.
        selectProtocol(selectedProtocol);
    }

    /**
     * Runs on every focus gain, including a return from the discovery screen. A non-empty
     * TAG_ADDRESS extra is therefore applied to the current form again each time, paired with
     * selectedProtocol.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            String address = getIntent().getStringExtra(TAG_ADDRESS);
            if (!TextUtils.isEmpty(address)) {
                fragmentLogin.setAddressAndProtocol(address, selectedProtocol);
            }
        }
    }

    /**
     * Toggles only the login button, the protocol selector and its label. The fragment's own
     * fields are re-enabled separately by mHandler through fragmentLogin.enableInput.
     */
    public void enableInput() {
        btn_login.setEnabled(true);
        ds_type.setEnabled(true);
        tv_type.setEnabled(true);
    }

    public void disableInput() {
        btn_login.setEnabled(false);
        ds_type.setEnabled(false);
        tv_type.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_discover:
                discoverServer();
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    private void login() {
        if (fragmentLogin != null) {
            // Inputs are disabled before the form is read, so a second tap cannot start another
            // login while this one runs. A null server from getServerEntity re-enables them at
            // once.
            disableInput();
            server = fragmentLogin.getServerEntity();
            if (server == null) {
                enableInput();
                return;
            }

            // server.login() does I/O, as its IOException shows, so it runs on a new thread. Its
            // outcome reaches the UI only through mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1：登陆成功，3：账号错误，其他：登陆失败
                        int loginResult = server.login();
                        if (loginResult == 1) {
                            mHandler.sendEmptyMessage(LOGIN_SUCCESS);
                        } else if (loginResult == 3) {
                            mHandler.sendEmptyMessage(LOGIN_ACCOUNT_ERROR);
                        } else {
                            mHandler.sendEmptyMessage(LOGIN_FAILED);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        /* ps: 这里的“连接错误”，指连不上就是连不上，不能与服务器传输信息 */
                        mHandler.sendEmptyMessage(CONNECT_ERROR);
                    }
                }
            }).start();


        }
    }

    /**
     * Each known code reuses the fragment if it was already created, points fragmentLogin at it,
     * sets the selector index and replaces the container's contents. Codes 1100 and 1102 both give
     * the FTP form at index 0. Example: 1300 shows the SAMBA form and selects index 2.
     */
    private void selectProtocol(int protocol) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (protocol) {
            case 1102:
            case 1100:
                if (fragmentFTP == null) {
                    fragmentFTP = new FragmentLoginFTP();
                }
                fragmentLogin = fragmentFTP;
                ds_type.setSelectedIndex(0);
                transaction.replace(R.id.fragment_login, fragmentFTP, "FTP");
                break;
            case 1200:
                if (fragmentSFTP == null) {
                    fragmentSFTP = new FragmentLoginSFTP();
                }
                fragmentLogin = fragmentSFTP;
                ds_type.setSelectedIndex(1);
                transaction.replace(R.id.fragment_login, fragmentSFTP, "SFTP");
                break;
            case 1300:
                if (fragmentSAMBA == null) {
                    fragmentSAMBA = new FragmentLoginSAMBA();
                }
                ds_type.setSelectedIndex(2);
                fragmentLogin = fragmentSAMBA;
                transaction.replace(R.id.fragment_login, fragmentSAMBA, "SAMBA");
                break;
            case 1400:
                if (fragmentWEBDAV == null) {
                    fragmentWEBDAV = new FragmentLoginWEBDAV();
                }
                ds_type.setSelectedIndex(3);
                fragmentLogin = fragmentWEBDAV;
                transaction.replace(R.id.fragment_login, fragmentWEBDAV, "WEBDAV");
                break;
            case 1500:
                if (fragmentNFS == null) {
                    fragmentNFS = new FragmentLoginNFS();
                }
                ds_type.setSelectedIndex(4);
                fragmentLogin = fragmentNFS;
                transaction.replace(R.id.fragment_login, fragmentNFS, "NSF");
                break;
        }
        // Commits even when no case matched, in which case the transaction holds no operation.
        transaction.commit();
    }

    /**
     * 发现服务器：只扫描当前选择的协议所对应的端口。
     */
    private void discoverServer() {
        // The same codes that select the form select the port list. Example: 1200, the SFTP form,
        // sends {22}, and 1100 or 1102 sends {21, 990}. A code that matches no case adds no
        // KEY_REQUEST_PROTOCOLS extra.
        Intent it = new Intent(this, ActivityDiscoverServer2.class);
        switch (selectedProtocol) {
            case 1102:
            case 1100:
                it.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{21, 990});
                break;
            case 1200:
                it.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{22});
                break;
            case 1300:
                it.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{445});
                break;
            case 1400:
                it.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{80});
                break;
            case 1500:
                it.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{111});
                break;
        }
        startActivityForResult(it, REQUEST_DISCOVER);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A picked address fills the form; cancel and any other result are ignored.
        if (REQUEST_DISCOVER == requestCode && ActivityDiscoverServer2.RESULT_ADDRESS == resultCode) {
            String address = data.getStringExtra(ActivityDiscoverServer2.KEY_ADDRESS);
            int protocol = data.getIntExtra(ActivityDiscoverServer2.KEY_PROTOCOL, -1);
            // A missing protocol extra reads as -1, so the address is dropped. Only a positive
            // code reaches the current form.
            if (protocol > 0) {
                fragmentLogin.setAddressAndProtocol(address, protocol);
            }
        }
        // A server logged in from the discovery screen (all protocols) is handed on to the caller.
        if (REQUEST_DISCOVER == requestCode && RESULT_LOGIN == resultCode) {
            setResult(RESULT_LOGIN, data);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
