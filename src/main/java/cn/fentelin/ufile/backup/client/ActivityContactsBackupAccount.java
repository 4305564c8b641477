/*
 * Lists configured contact-sync accounts of two kinds in one CardDavAdapter: CardDAV accounts and
 * accounts on other servers from a second database. onResume reloads both lists each time. Buttons
 * add a CardDAV account, pick another server through a server picker, or open the sync screen for
 * the selected entry once contact permissions are held. onActivityResult turns a picked server
 * into a ContactAccountInfo. It inserts that record, or updates the one remembered from an item
 * click. List positions run through the CardDAV entries first, then the others, and deleteServer
 * maps a long-pressed position back the same way.
 */
package cn.fentelin.ufile.backup.client;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.adapter.CardDavAdapter;
import cn.fentelin.ufile.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.ufile.backup.carddavdb.ContactAccountInfoDb;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.view.CardDavListView;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人添加账户类
 */
public class ActivityContactsBackupAccount extends BaseActivity {
    private static final String TAG = "ContactsBackupA";
    // 权限请求码
    private static final int REQUEST_PERMISSION_CODE = 100;
    // 调用备份服务的请求码
    private static final int REQUEST_BACKUP_SERVER = 101;

    private CardDavListView lv;
    // 已配置的服务器data
    private List<CardDavAccountInfo> accountInfos ;
    //已配置的其他服务器data
    private List<ContactAccountInfo> otherAccountInfos;
    private CardDavAdapter cardDavAdapter;
    //ufile的cardDav数据库操作
    private CardDavAccountInfoDb accountInfoDb;
    //其他的carddav数据库
    private ContactAccountInfoDb contactAccountInfoDb;
    //数据库中的对象
    private ContactAccountInfo contactAccountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup_account);
        lv = (CardDavListView) findViewById(R.id.contacts_list);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        accountInfos = new ArrayList<>();
        otherAccountInfos = new ArrayList<>();
        cardDavAdapter = new CardDavAdapter(accountInfos,otherAccountInfos,this);
        lv.setAdapter(cardDavAdapter);
        accountInfoDb = CardDavAccountInfoDb.getInstance();
        contactAccountInfoDb = ContactAccountInfoDb.getInstance();
        initListener();
        // Starts in add mode until an item click sets a record to edit.
        contactAccountInfo = null;
    }

    private void initListener(){
        CardDavAdapter.OnItemClickListener onItemClickListener = new CardDavAdapter.OnItemClickListener(){
            @Override
            public void onclick(ContactAccountInfo info) {
                // Edit flow: type 1 with the record's id and stored server string; its result
                // returns through REQUEST_BACKUP_SERVER.
                Intent intent = new Intent(ActivityContactsBackupAccount.this,ActivityAddContactsServer.class);
                intent.putExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL,ActivityBackupServer.MODEL_CONTACT);
                intent.putExtra("type", 1);
                intent.putExtra("Id",info.getId());
                intent.putExtra("server", info.getServerString());
                startActivityForResult(intent,REQUEST_BACKUP_SERVER);
                // Set right after launching, before any result can arrive, so onActivityResult
                // knows which record to update.
                contactAccountInfo = info;
            }
        };
        cardDavAdapter.setOnItemClickListener(onItemClickListener);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter tracks the selection, which the contacts_backup button reads through
                // getSelectedServer and getSelectedOtherServer.
                cardDavAdapter.onItemSelect(position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogAlert.Builder builder = new DialogAlert.Builder(ActivityContactsBackupAccount.this, R.style.customizedEditTextDialog);
                builder.setTitle(R.string.confirm_to_remove_carddav_server);
                builder.setConfirmCallback(new DialogAlert.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        // The position captured at long-press time is the one deleted.
                        deleteServer(position);
                    }
                }).show();
                // The long press is consumed.
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are refilled in place rather than replaced, because they are the list objects
        // handed to the adapter in onCreate.
        accountInfos.clear();
        otherAccountInfos.clear();
        List<CardDavAccountInfo> list = accountInfoDb.getAccountList();
        accountInfos.addAll(list);
        List<ContactAccountInfo> list1 = contactAccountInfoDb.getAccountList();
        otherAccountInfos.addAll(list1);
        cardDavAdapter.notifyDataSetChanged();
    }

    /**
     * 设置标题
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new
                    LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            ImageView iv_action = view.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(R.string.add_backup_contacts_server);
        }
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.contacts_add_server:
                // Type 0 opens the add screen without a result; a new CardDAV account appears
                // through the reload in onResume.
                startActivity(new Intent(this, ActivityAddContactsServer.class).putExtra("type", 0));
                break;
            case R.id.contacts_add_other_server:
                Intent intent = new Intent(this,ActivityBackupServer.class);
                intent.putExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL,ActivityBackupServer.MODEL_CONTACT);
                startActivityForResult(intent,REQUEST_BACKUP_SERVER);
                //设置该data为null，表示不是修改
                contactAccountInfo = null;
                break;
            case R.id.contacts_backup:
                // Nothing is opened on this tap unless the permissions are already held.
                boolean hasContactPermission = PermissionsUtil.checkAndRequestPermission(this, REQUEST_PERMISSION_CODE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
                if (hasContactPermission) {
                    Intent intent1 = new Intent(this, ActivityContactsBackup.class);
                    // A selected CardDAV alias takes precedence over a selected other-server
                    // entry.
                    String alias = cardDavAdapter.getSelectedServer();
                    if (!TextUtils.isEmpty(alias)) {
                        intent1.putExtra(ActivityContactsBackup.TAG_ALIAS,alias);
                        startActivity(intent1);
                    } else{
                        ContactAccountInfo contactAccountInfo = cardDavAdapter.getSelectedOtherServer();
                        if(contactAccountInfo==null){
                            Toast.makeText(this,R.string.contact_no_server,Toast.LENGTH_SHORT).show();
                        }else {
                            // The id is sent as a string because the sync screen reads TAG_ID with
                            // getStringExtra.
                            intent1.putExtra(ActivityContactsBackup.TAG_ID, contactAccountInfo.getId() + "");
                            startActivity(intent1);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BACKUP_SERVER) {
            if (resultCode == ActivityAddContactsServer.RESULT_BACKUP_SERVER) {
                // Without the extra the index defaults to 0, the first server in the container
                // list.
                int serverIndex = data.getIntExtra("KEY_SERVER_INDEX", 0);
                String namePath = data.getStringExtra("KEY_NAME_PATH");
                String idPath = data.getStringExtra("KEY_ID_PATH");
                String ModelName = data.getStringExtra("KEY_MODEL_NAME");
                String ModelId = data.getStringExtra("KEY_MODEL_ID");

                AbsRemoteServer info;
                // -8：服务器以字符串形式传回，不在服务器列表中
                if (serverIndex == -8) {
                    String serverStr = data.getStringExtra("KEY_SERVER_STRING");
                    info = AbsRemoteServer.loadFromString(this, serverStr);
                } else {
                    // The index refers to the shared server list held by ServerContainer.
                    info = ServerContainer.getInstance().getServerList().get(serverIndex);
                }

                ContactAccountInfo accountInfo = new ContactAccountInfo();
                accountInfo.setServerString(info.saveToString());
                info.getDisplayUser();
                accountInfo.setNamePath(namePath);
                accountInfo.setIdPath(idPath);
                accountInfo.setModelName(ModelName);
                accountInfo.setModelId(ModelId);
                accountInfo.setDisplayMsg(info.getDisplayAddress());
                int i;
                // Any existing entry that equals the new record, by ContactAccountInfo.equals,
                // aborts the save with a conflict toast.
                for (i = 0; i < otherAccountInfos.size(); i++) {
                    if (accountInfo.equals(otherAccountInfos.get(i))) {
                        Toast.makeText(this, R.string.save_carddav_server_conflict, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if(contactAccountInfo==null) {
                    // -1 means the insert failed; otherwise the returned row id becomes the
                    // record's id before it is added to the list.
                    long result = contactAccountInfoDb.insertAccount(accountInfo);
                    if (result == -1) {
                        Toast.makeText(this, R.string.failed_save_carddav_server, Toast.LENGTH_SHORT).show();
                    } else {
                        accountInfo.setId((int) result);
                        otherAccountInfos.add(accountInfo);
                        cardDavAdapter.notifyDataSetChanged();
                    }
                }else {
                    // Updates the remembered record by its id, passed as a string; on success only
                    // the adapter is notified.
                    long result = contactAccountInfoDb.UpdateAccount(accountInfo,contactAccountInfo.getId()+"");
                    if(result==-1){
                        Toast.makeText(this, R.string.failed_save_carddav_server, Toast.LENGTH_SHORT).show();
                    }else {
                        cardDavAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * @param position 列表中的位置
     */
    private void deleteServer(int position) {
        //删除carddav服务器
        if (position < accountInfos.size()) {
            // CardDAV accounts are deleted by alias; the row leaves the list only when the delete
            // does not return -1.
            CardDavAccountInfo accountInfo = accountInfos.get(position);
            if (accountInfoDb.deleteAccount(accountInfo.getAlias()) != -1) {
                accountInfos.remove(position);
                cardDavAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.failed_delete_carddav_server, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Positions past the CardDAV entries are offset: with 2 CardDAV entries, position 3
            // maps to index 1 of otherAccountInfos.
            ContactAccountInfo contactAccountInfo = otherAccountInfos.get(position - accountInfos.size());
            if (contactAccountInfoDb.deleteAccount(contactAccountInfo.getId() + "") != -1) {
                otherAccountInfos.remove(position - accountInfos.size());
                cardDavAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.failed_delete_carddav_server, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
