/*
 * Lets the user pick a remote server as a backup destination, then hands off to the directory
 * screen and passes its answer back. The list shows servers through AdapterBackupServer, and a
 * footer row opens the third-party sign-in screen to add one. Tapping a row or finishing a sign-in
 * calls selectServer, which starts ActivityBackupDir with the server's position and the model
 * taken from this screen's intent. When that screen returns a path, onActivityResult forwards the
 * same data to the caller under RESULT_BACKUP_SERVER and closes, so the caller gets one result for
 * the whole chain. A newly signed-in server joins the shared ServerContainer list only if no
 * stored server has the same identifier.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityThirdPartyOAuth;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.adapter.AdapterBackupServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.List;

public class ActivityBackupServer extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the sign-in screen; its reply is handled by the second branch of
     * onActivityResult.
     */
    private static final int REQUEST_ADD_SERVER = 989;
    public static final String BACKUP_SERVER_TAG_MODEL = "tag_model";
    /**
     * MODEL_FILE and MODEL_CONTACT are the values carried under BACKUP_SERVER_TAG_MODEL; when the
     * extra is missing, currModel falls back to 0, which is MODEL_FILE.
     */
    public static final int MODEL_FILE = 0;
    public static final int MODEL_CONTACT = 1;
    public static final int REQUEST_BACKUP_PATH = 3000;
    /**
     * Result code this screen sets when it passes a chosen path back to its caller.
     */
    public static final int RESULT_BACKUP_SERVER = 4000;
    private ListView lv_backup_server;
    private AdapterBackupServer adapter;
    /**
     * Not used to change this screen; it is only forwarded to the directory screen on every
     * selection.
     */
    private int currModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_server);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue), false);
        currModel = getIntent().getIntExtra(BACKUP_SERVER_TAG_MODEL,0);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_operator,
                    new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);

            ImageView iv_back = ((ImageView) customView.findViewById(R.id.iv_back));
            iv_back.setVisibility(View.VISIBLE);
            iv_back.setOnClickListener(view -> {
                finish();
            });
            ((TextView) customView.findViewById(R.id.tv_title)).setText(R.string.backup_server_select);
            TextView tv_operator = ((TextView) customView.findViewById(R.id.tv_operator));
            // The operator text closes the screen just like the back arrow, without setting a
            // result.
            tv_operator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        lv_backup_server = ((ListView) findViewById(R.id.lv_backup_server));
        adapter = new AdapterBackupServer(this);
        View view = LayoutInflater.from(this).inflate(R.layout.footer_add_server, null);
        // The footer has its own click listener, so adding a server goes to the sign-in screen
        // rather than through onItemClick.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityBackupServer.this, ActivityThirdPartyOAuth.class);
                startActivityForResult(intent, REQUEST_ADD_SERVER);
            }
        });
        // The footer is added before setAdapter, an order that older ListView versions require.
        lv_backup_server.addFooterView(view);
        lv_backup_server.setAdapter(adapter);
        lv_backup_server.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position is passed on unchanged as the server index for the directory screen.
        selectServer(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code RESULT_BACKUP_PATH from the directory screen carries the chosen path. It is
        // relayed to the caller and this screen closes.
        if (data != null && requestCode == REQUEST_BACKUP_PATH && resultCode == ActivityBackupDir.RESULT_BACKUP_PATH){
            setResult(RESULT_BACKUP_SERVER,data);
            finish();
        }else if (requestCode == REQUEST_ADD_SERVER
                && resultCode == ActivityThirdPartyOAuth.RESULT_ADD_SERVER) {
            String server = data.getStringExtra(ActivityThirdPartyOAuth.SERVER_STR);
            if (!TextUtils.isEmpty(server)) {
                AbsRemoteServer loadServer = AbsRemoteServer.loadFromString(getApplicationContext(), server);
                if (loadServer != null) {
                    List<AbsRemoteServer> serverList = ServerContainer.getInstance().getServerList();
                    // pos stays -1 unless a stored server has the same identifier; index counts
                    // each visited entry, so after the break it holds the match, e.g. a match on
                    // the third entry gives pos 2.
                    int pos = -1;
                    int index = -1;
                    for (AbsRemoteServer storedServer : serverList) {
                        index++;
                        if (storedServer.getServerIdentifier().equals(loadServer.getServerIdentifier())) {
                            pos = index;
                            break;
                        }
                    }
                    // A new server is appended, saved, announced to observers and drawn, then
                    // chosen at its new last position, e.g. 3 when three were stored; a known
                    // server is chosen at its existing position and nothing is saved.
                    if (pos < 0) {
                        serverList.add(loadServer);
                        ServerContainer.getInstance().save(this);
                        MySubjects.getInstance().getServerSubject().Notify();
                        adapter.notifyDataSetChanged();
                        selectServer(ServerContainer.getInstance().getServerList().size() - 1);
                    } else {
                        selectServer(pos);
                    }
                }
            }
        }
        // super runs for every result, including after the relay branch has called finish.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void selectServer(int pos){
        Intent intent = new Intent(ActivityBackupServer.this, ActivityBackupDir.class);
        intent.putExtra("KEY_SERVER_INDEX", pos);
        Log.e("TAG", "selectServer: " + currModel );
        intent.putExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL,currModel);
        // REQUEST_BACKUP_PATH ties the directory screen's reply to the relay branch of
        // onActivityResult.
        startActivityForResult(intent,REQUEST_BACKUP_PATH);

    }
}
