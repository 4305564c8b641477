/*
 * Replaces the active remote server account with a new account of the same protocol. At startup it
 * reads the current server from the server subject, locks the protocol selector to that server's
 * type, and embeds the matching login fragment, prefilled with the old server. Pressing login
 * takes a server entity from the fragment and runs a blocking login on a worker thread. The
 * outcome is posted to mHandler on the main thread. On success the handler adds the new server,
 * removes the old one, makes the new one current, notifies observers and saves the container.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;

/**
 * 切换用户
 */
public class ActivitySwitchUser extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Disabled while a login attempt runs so repeated taps cannot start parallel logins; every
     * mHandler branch re-enables it.
     */
    private Button                      btn_login;

    /**
     * Chosen by protocol type in initFragment; it supplies the server entity that login()
     * authenticates.
     */
    private FragmentLogin               fragmentLogin;

    private TextView                    tv_type;

    /**
     * Only displays the old server's protocol; initView disables it so the type cannot change
     * during a switch.
     */
    private DropSelectorProtocol        ds_type;

    //当前用户
    private CommonProtocolServer        oldServer;

    //待替换用户
    private CommonProtocolServer        server;

    /**
     * Message codes posted by the login thread: LOGIN_SUCCESS when login() returns 1, LOGIN_FAILED
     * for any other return value, CONNECT_ERROR on IOException.
     */
    private final static int            LOGIN_SUCCESS = 0;

    private final static int            LOGIN_FAILED = 1;

    private final static int            CONNECT_ERROR = 2;

    /**
     * Bound to the thread that builds the activity (the UI thread), so toasts and view updates
     * triggered by the worker thread run here.
     */
    private Handler                     mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LOGIN_SUCCESS:
                    Toast.makeText(ActivitySwitchUser.this, R.string.account_switch_success, Toast.LENGTH_SHORT).show();

                    // The new server is added before the old one is removed, then made current
                    // before Notify, so observers and the saved container both see the finished
                    // switch.
                    ServerContainer.getInstance().getServerList().add(server);  //新增待替换用户
                    ServerContainer.getInstance().removeServer(oldServer, ActivitySwitchUser.this);  //移除旧用户
                    MySubjects.getInstance().getServerSubject().setCurrentServer(server);   //当前用户改为待替换用户
                    MySubjects.getInstance().getServerSubject().Notify();
                    ServerContainer.getInstance().save(ActivitySwitchUser.this);   //保存

                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                case LOGIN_FAILED:  //登录失败
                    Toast.makeText(ActivitySwitchUser.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                case CONNECT_ERROR:
                    Toast.makeText(ActivitySwitchUser.this, R.string.connect_error, Toast.LENGTH_SHORT).show();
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
        StatusBarCompat.setStatusBarColor(ActivitySwitchUser.this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        initView();
        initFragment();
    }

    /**
     * Shows a custom action bar with a back arrow that closes the activity and a fixed title;
     * skipped entirely when there is no action bar.
     */
    private void initActionBar(){
        ActionBar UI = getActionBar();
        if (UI != null){
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflating against a throwaway LinearLayout with attachToRoot false supplies layout
            // params without adding the view to that parent.
            View view = inflater.inflate(R.layout.action_bar_login, new LinearLayout(this), false);

            UI.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            UI.setCustomView(view);
            ImageView  back = (ImageView)view.findViewById(R.id.iv_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            TextView title = (TextView)view.findViewById(R.id.tv_title);
            title.setText(R.string.account_switch);
        }
    }

    private void initView(){
        int type;
        // Expects a current remote server that is a CommonProtocolServer; its protocol type drives
        // both the selector index and the fragment choice.
        oldServer = (CommonProtocolServer) MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        type = oldServer.getProtocol().getType();

        tv_type = (TextView)findViewById(R.id.tv_type);
        ds_type = (DropSelectorProtocol)findViewById(R.id.ds_type);
        // Example: type 1200 selects index 1, while 1100, 1101, 1102 and any unlisted type all
        // select index 0. initFragment branches on the same codes, so a new type needs a case in
        // both places.
        switch (type){
            case 1100:
            case 1101:
            case 1102:
                ds_type.setSelectedIndex(0);
                break;
            case 1200:
                ds_type.setSelectedIndex(1);
                break;
            case 1300:
                ds_type.setSelectedIndex(2);
                break;
            case 1400:
                ds_type.setSelectedIndex(3);
                break;
            case 1500:
                ds_type.setSelectedIndex(4);
                break;
            default:
                ds_type.setSelectedIndex(0);
        }
        tv_type.setEnabled(false);
        ds_type.setEnabled(false);

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
    }

    private void initFragment(){
        int type;
        type = oldServer.getProtocol().getType();
        // Unlisted types fall back to the same fragment as 1100 to 1102, matching the selector's
        // default index 0.
        if(type == 1100 || type == 1101 || type == 1102){
            fragmentLogin = new FragmentLoginFTP();
        }else if(type == 1200){
            fragmentLogin = new FragmentLoginSFTP();
        }else if(type == 1300){
            fragmentLogin = new FragmentLoginSAMBA();
        }else if(type == 1400){
            fragmentLogin = new FragmentLoginWEBDAV();
        }else if(type == 1500){
            fragmentLogin = new FragmentLoginNFS();
        }else{
            fragmentLogin = new FragmentLoginFTP();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_login, fragmentLogin, "fragment");
        transaction.commit();
        fragmentLogin.setLoggedInServer(oldServer);
    }

    /**
     * Only toggles this activity's button; the fragment's own inputs are re-enabled separately
     * through fragmentLogin.enableInput.
     */
    public void enableInput(){
        btn_login.setEnabled(true);
    }

    public void disableInput(){
        btn_login.setEnabled(false);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * Disables the button, then asks the fragment for a server entity. A null result means no
     * usable input, so the button is re-enabled and no login starts. Otherwise the network login
     * runs off the UI thread.
     */
    private void login(){
        if(fragmentLogin != null){
            disableInput();
            server = (CommonProtocolServer) fragmentLogin.getServerEntity();
            if (server == null) {
                enableInput();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only a return value of 1 counts as success; finish() is requested right
                        // after posting, so the success branch runs while the activity is closing.
                        if (server.login() == 1) {
                            mHandler.sendEmptyMessage(LOGIN_SUCCESS);
                            finish();
                        }else{
                            mHandler.sendEmptyMessage(LOGIN_FAILED);
                        }
                    } catch (IOException e) {
                        // An IOException during login is reported as a connection error rather
                        // than as a failed login.
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(CONNECT_ERROR);
                    }
                }
            }).start();
        }
    }

}
