/*
 * Lets the user pick a kind of server, runs the matching login screen, and hands the signed-in
 * server back to the screen that opened this one. onCreate wires the six kind buttons to onClick.
 * onClick starts ActivityLogin with a numeric type for five of them and ActivityAliyunLogin for
 * the last, each under its own request code. onActivityResult pairs each request code with that
 * login screen's success code and gets a server string, directly or by building an OSSServer from
 * the returned keys. Only when it has a string does it set the result and close.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.activity.ActivityAliyunLogin;
import cn.fentelin.unetworking.transport.model.server.OSSServer;

import com.githang.statusbar.StatusBarCompat;

/**
 * The add-server screen: the kinds of server the program can sign in to. FTP/FTPS, SFTP, SMB,
 * WebDAV and NFS open ActivityLogin with their type, Aliyun OSS opens ActivityAliyunLogin. A
 * signed-in server goes back to the caller as result 1246 with its saveToString() under
 * "SERVER_STR".
 */
public class ActivityThirdPartyOAuth extends BaseActivity implements View.OnClickListener {

    public static final String SERVER_STR = "SERVER_STR";
    public static final int RESULT_ADD_SERVER = 1246;
    /**
     * The request codes let onActivityResult tell which login screen answered; they only need to
     * differ from each other.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ALIYUN_LOGIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        // This list has to stay in step with onClick: any id here that onClick does not name falls
        // to its default branch and opens the OSS login.
        for (int id : new int[]{R.id.tv_ftp, R.id.tv_sftp, R.id.tv_samba, R.id.tv_webdav, R.id.tv_nfs, R.id.tv_aliyun}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Inflating against a throwaway parent with attach set to false gives the root its
            // layout params without adding it anywhere.
            View layout = LayoutInflater.from(this).inflate(R.layout.action_bar_login, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(layout);
            layout.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Every named case sets type; the default case returns early, so the ActivityLogin intent
        // below is built only for the five typed kinds.
        int type;
        switch (v.getId()) {
            case R.id.tv_ftp:
                // Each button's code is passed unchanged to ActivityLogin under TAG_TYPE, for
                // example tv_sftp gives 1200.
                type = 1100;
                break;
            case R.id.tv_sftp:
                type = 1200;
                break;
            case R.id.tv_samba:
                type = 1300;
                break;
            case R.id.tv_webdav:
                type = 1400;
                break;
            case R.id.tv_nfs:
                type = 1500;
                break;
            default:
                startActivityForResult(new Intent(this, ActivityAliyunLogin.class), REQUEST_ALIYUN_LOGIN);
                return;
        }
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra(ActivityLogin.TAG_TYPE, type);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // serverStr stays null for a cancelled login, a non-success result or an unknown request,
        // and then this screen stays open so another kind can be picked.
        String serverStr = null;
        if (requestCode == REQUEST_LOGIN && resultCode == ActivityLogin.RESULT_LOGIN) {
            serverStr = data.getStringExtra(ActivityLogin.KEY_SERVER_STR);
        } else if (requestCode == REQUEST_ALIYUN_LOGIN && resultCode == ActivityAliyunLogin.RESULT_LOGIN) {
            // 3400: 阿里云 OSS
            serverStr = new OSSServer.Builder(getApplicationContext()).setType(3400)
                    .setAccessKeyId(data.getStringExtra(ActivityAliyunLogin.KEY_ACCESS_ID))
                    .setAccessKeySecret(data.getStringExtra(ActivityAliyunLogin.KEY_ACCESS_SECRET))
                    .setBucketName(data.getStringExtra(ActivityAliyunLogin.KEY_BUCKET_NAME))
                    .setRegion(data.getStringExtra(ActivityAliyunLogin.KEY_REGION))
                    .build().saveToString();
        }
        // A result is set only once a server string exists, so backing out of a login never sends
        // RESULT_ADD_SERVER to the caller.
        if (serverStr != null) {
            Intent intent = new Intent();
            intent.putExtra(SERVER_STR, serverStr);
            setResult(RESULT_ADD_SERVER, intent);
            finish();
        }
        // super runs in every case, after finish() as well.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
