/*
 * Screen for entering a server's host, port, user, password and alias, working in one of two modes
 * chosen by the "type" intent extra. With type 0 it adds a CardDAV contacts account: once contacts
 * permissions are granted, add() builds a CardDavAccountInfo, a background thread fetches or
 * creates the address book, and mHandler saves the account on the main thread. With any other type
 * it edits a server read from the "server" extra. In that mode the complete button rebuilds a
 * server description with buildServerString, and a background thread logs in. On success the
 * backup folder screen opens, and its result is passed back to this screen's caller. Worker
 * threads report only through mHandler messages.
 */
package cn.fentelin.ufile.backup.client;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.ufile.backup.carddavdb.ContactAccountInfoDb;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.IProtocol;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;

/**
 * ClassName: ActivityAddContactsServer
 */
public class ActivityAddContactsServer extends BaseActivity {
	private static final String TAG = "ActivityAddContactsServ";
	private EditText hostEdit;
	private EditText accountEdit;
	private EditText pwdEdit;
	private EditText aliasEdit;
	private EditText portEdit;
	public static final String TAG_ALIAS = "alias";
	private CardDavAccountInfoDb db;
	private ContactAccountInfoDb contactAccountInfoDb;
	private ImageView httpImg;
	private ImageView httpsImg;
	/**
	 * Account built by add(). The worker thread and later the LOGIN_SAVE handler both read it, so
	 * it is set before that thread starts.
	 */
	private CardDavAccountInfo info;
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	public static final String ACCOUNT_TYPE = "ufile.carddav";
	private CardDavService cardDavService;
	private CommonDialog dialog;
	private Button deleteBtn;
	private LinearLayout add_ll;
	/**
	 * 0 selects add mode; any other value selects edit mode for server. It is read once in
	 * onCreate.
	 */
	private int type;
	private CommonProtocolServer server = null;
	private String serverString;
	/**
	 * Built on the main thread before the login thread starts. Both that thread and the
	 * LOGIN_SUCCESS handler read it.
	 */
	private String editedServerString;
	public static final int REQUEST_CODE_CONTACT = 100;
	private static final int REQUEST_ADD_SERVER = 989;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contacts_server);
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
		initActionBar();
		type = getIntent().getIntExtra("type", 0);
		deleteBtn = (Button) findViewById(R.id.add_contacts_server_delete);
		hostEdit = (EditText) findViewById(R.id.contacts_add_server_edit_host);
		accountEdit = (EditText) findViewById(R.id.contacts_add_server_edit_user);
		pwdEdit = (EditText) findViewById(R.id.contacts_add_server_edit_pwd);
		aliasEdit = (EditText) findViewById(R.id.contacts_add_server_edit_alias);
		portEdit = (EditText) findViewById(R.id.contacts_add_server_edit_port);
		httpImg = (ImageView) findViewById(R.id.add_contact_server_img_http);
		httpsImg = (ImageView) findViewById(R.id.add_contact_server_img_https);
		add_ll = (LinearLayout) findViewById(R.id.add_ll);
		db = CardDavAccountInfoDb.getInstance();
		contactAccountInfoDb = ContactAccountInfoDb.getInstance();
		dialog = new CommonDialog(this);
		// An alias extra loads a stored CardDAV account into the form. The type check below runs
		// afterwards, and in add mode it hides the delete button again.
		String alias = getIntent().getStringExtra(TAG_ALIAS);
		if (alias != null) {
			deleteBtn.setVisibility(View.VISIBLE);
			showAccount(alias);
		}
		if (type == 0) {
			add_ll.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
			pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);// 设置为密码显示
		} else {
			add_ll.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);// 密码可见
			serverString = getIntent().getStringExtra("server");
			// If parsing gives no server, the form stays empty and the complete button just closes
			// the screen.
			server = (CommonProtocolServer) AbsRemoteServer.loadFromString(this, serverString);
			if (server != null) {
				hostEdit.setText(server.getDisplayAddress());
				portEdit.setText(server.getPort() + "");
				accountEdit.setText(server.getDisplayUser());
				pwdEdit.setText(server.getAccountInfo().getPassword());
				aliasEdit.setText(server.getAlias());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String alias = getIntent().getStringExtra(TAG_ALIAS);
		if (alias != null) {
			deleteBtn.setVisibility(View.VISIBLE);
			showAccount(alias);
		} else {
			deleteBtn.setVisibility(View.GONE);
		}
	}

	private void showAccount(String alias) {
		CardDavAccountInfo info = db.getAccount(alias);
		if (info != null) {
			accountEdit.setText(info.getAccount());
			pwdEdit.setText(info.getPwd());
			aliasEdit.setText(info.getAlias());
			String host = info.getHost();
			if (host == null) {
				return;
			}
			if (host.startsWith("https")) {
				httpsImg.setImageResource(R.drawable.backup_selected_icon);
				httpImg.setImageResource(R.drawable.backup_unselected_icon);
			} else {
				httpImg.setImageResource(R.drawable.backup_selected_icon);
				httpsImg.setImageResource(R.drawable.backup_unselected_icon);
			}
			int end = host.lastIndexOf(":");
			portEdit.setText(host.substring(end + 1));
			int lastSlash = host.lastIndexOf("/");
			hostEdit.setText(info.getHost().substring(lastSlash + 1, end));
		}
	}

	/**
	 * Scheme used by add(). It stays true until the https option is clicked.
	 */
	private boolean isHttp = true;

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			LayoutInflater inflate = LayoutInflater.from(this);
			View barView = inflate.inflate(R.layout.action_bar_operator,
					new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(barView);
			ImageView actionBarImage = (ImageView) barView
					.findViewById(R.id.action_bar_operator_iv_back);
			actionBarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView actionBarTitle = (TextView) barView
					.findViewById(R.id.action_bar_operator_text_title);
			actionBarTitle.setText(R.string.settings_backup_contacts);
			TextView actionBarOperator = (TextView) barView
					.findViewById(R.id.action_bar_operator_text_operator);
			actionBarOperator.setText(R.string.actionbar_op_complete);
			// In add mode, add() runs only if the contacts permissions are already granted;
			// otherwise it waits for onRequestPermissionsResult. In edit mode the login runs on a
			// new thread and reports its outcome through mHandler.
			actionBarOperator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (type == 0) {
						if (PermissionsUtil.checkAndRequestPermission(
								ActivityAddContactsServer.this,
								REQUEST_CODE_CONTACT,
								Manifest.permission.WRITE_CONTACTS,
								Manifest.permission.READ_CONTACTS)) {
							add();
						}
					} else {
						if (server == null) {
							finish();
						} else {
							// Built here on the main thread because it reads the EditText fields.
							// It is null when a required field is blank.
							editedServerString = buildServerString();
							new Thread(new Runnable() {
								@Override
								public void run() {
									AbsRemoteServer server = editedServerString == null ? null
											: AbsRemoteServer.loadFromString(ActivityAddContactsServer.this, editedServerString);
									try {
										// Only a login result of 1 counts as success; a form with
										// an empty field gives no server, which fails too. An
										// IOException is reported as a connection error, not a
										// failed login.
										if(server != null && server.login() == 1) {
											mHandler.sendEmptyMessage(LOGIN_SUCCESS);
										}else {
											mHandler.sendEmptyMessage(LOGIN_FAILED);
										}
									} catch (IOException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(CONNECT_ERROR);
									}
								}
							}).start();
						}
					}
				}
			});
		}
	}

	/**
	 * Runs on the main thread and turns worker results into UI. LOGIN_SUCCESS opens the backup
	 * folder screen for the edited server, and LOGIN_FAILED and CONNECT_ERROR show toasts.
	 * LOGIN_SAVE dismisses the loading dialog that add() showed and tries to save the account.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				selectServer(editedServerString);
				break;
			case LOGIN_FAILED:
				Toast.makeText(ActivityAddContactsServer.this,"请输入正确的信息",
						Toast.LENGTH_SHORT).show();
				break;
			case CONNECT_ERROR:
				Toast.makeText(ActivityAddContactsServer.this,R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_SAVE:
				dialog.dismissLoadingDialog();
				saveAccount(info);
				break;
			// An empty address book URL is treated as a failure before any save is tried.
			case REQUEST_CODE_CONTACT:
				dialog.dismissLoadingDialog();
				if (TextUtils.isEmpty(info.getAddressBookUrl())) {
					Toast.makeText(ActivityAddContactsServer.this, R.string.failed_get_sync_address,
							Toast.LENGTH_SHORT).show();
				} else {
					saveAccount(info);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Opens ActivityBackupDir with the edited server description and the model extra this screen
	 * received, defaulting to MODEL_FILE. Its reply arrives in onActivityResult under
	 * REQUEST_BACKUP_PATH.
	 */
	private void selectServer(String desc) {
		Intent intent = new Intent(this, ActivityBackupDir.class);
		intent.putExtra("KEY_SERVER_INDEX", -8);
		intent.putExtra("KEY_SERVER_STRING", desc);
		intent.putExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL,
				getIntent().getIntExtra(ActivityBackupServer.BACKUP_SERVER_TAG_MODEL, ActivityBackupServer.MODEL_FILE));
		startActivityForResult(intent, REQUEST_BACKUP_PATH);
	}
	
	public static final int REQUEST_BACKUP_PATH = 3000;
	public static final int RESULT_BACKUP_SERVER = 4000;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code RESULT_BACKUP_PATH from the backup path screen forwards its data as
		// RESULT_BACKUP_SERVER and closes this screen.
		if (data != null && requestCode == REQUEST_BACKUP_PATH
				&& resultCode == ActivityBackupDir.RESULT_BACKUP_PATH) {
			setResult(RESULT_BACKUP_SERVER, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Message codes for mHandler. REQUEST_CODE_CONTACT (100) is also handled there, so none of
	 * these values may collide with it.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int CONNECT_ERROR = 2;
	private static final int LOGIN_SAVE = 8;

	/**
	 * The two scheme options set isHttp and swap the selected icons. Delete asks for confirmation,
	 * then removes from ContactAccountInfoDb the account whose ID comes from the "Id" extra (0
	 * when absent).
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.add_contact_server_view_http:
			isHttp = true;
			httpImg.setImageResource(R.drawable.backup_selected_icon);
			httpsImg.setImageResource(R.drawable.backup_unselected_icon);
			break;
		case R.id.add_contact_server_view_https:
			isHttp = false;
			httpImg.setImageResource(R.drawable.backup_unselected_icon);
			httpsImg.setImageResource(R.drawable.backup_selected_icon);
			break;
		case R.id.add_contacts_server_delete:
			new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
					.setTitle(R.string.confirm_to_remove_carddav_server)
					.setConfirmCallback(new DialogAlert.ConfirmCallback() {
						@Override
						public void confirm() {
							contactAccountInfoDb.deleteAccount(getIntent().getIntExtra("Id", 0) + "");
							finish();
						}
					}).show();
			break;
		}

	}

	public void add() {
		String host = hostEdit.getText().toString();
		String account = accountEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		String alias = aliasEdit.getText().toString();
		String port = portEdit.getText().toString();
		if (TextUtils.isEmpty(host)) {
			return;
		}
		if (TextUtils.isEmpty(account)) {
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			return;
		}
		if (TextUtils.isEmpty(alias)) {
			return;
		}
		if (TextUtils.isEmpty(port)) {
			return;
		}
		info = new CardDavAccountInfo();
		if (isHttp) {
			info.setHost(HTTP_PREFIX + host + ":" + port);
		} else {
			info.setHost(HTTPS_PREFIX + host + ":" + port);
		}
		info.setAccount(account);
		info.setPwd(pwd);
		info.setAlias(alias);
		dialog.showLoadingDialog();
		cardDavService = new CardDavService(info);
		new Thread(new Runnable() {
			@Override
			public void run() {
				cardDavService.getAddressBook();
				if (TextUtils.isEmpty(info.getAddressBook())) {
					cardDavService.createAddressBook();
				}
				mHandler.sendEmptyMessage(LOGIN_SAVE);
			}
		}).start();

	}

	/**
	 * Saves only when an address book URL was obtained. If insertAccount returns -1, a failure
	 * toast is shown and the screen stays open; any other ID closes the screen.
	 */
	private void saveAccount(CardDavAccountInfo info) {
		if (info.getAddressBookUrl() == null) {
			Toast.makeText(this, R.string.failed_get_sync_address, Toast.LENGTH_SHORT).show();
		} else {
			long id = db.insertAccount(info);
			if (id == -1) {
				Toast.makeText(this, R.string.failed_add_account, Toast.LENGTH_SHORT).show();
			}else {
				finish();
			}
		}
	}

	/**
	 * Resumes the add that was waiting on the permission request. A denial leaves the form as it
	 * is.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_CONTACT) {
			if (PermissionsUtil.checkPermissionsResult(grantResults)) {
				add();
			}
		}
	}
	/**
	 * Keys and separator of the line-based description that buildServerString produces and
	 * AbsRemoteServer.loadFromString parses.
	 */
	protected static final String SEPARATOR = "\n";
	protected static final String SAVE_TYPE = "TYPE";
	private static final String SAVE_HOST = "HOST";
	private static final String SAVE_PORT = "PORT";
	private static final String SAVE_ALIAS = "ALIAS";
	private static final String SAVE_ANONYMOUS = "ANONYMOUS";
	private static final String SAVE_USER = "USER";
	private static final String SAVE_PASSWORD = "PASSWORD";

	/**
	 * Returns null when host, account, password or alias is blank; an empty port is allowed and
	 * written as "PORT=". The protocol type and the anonymous flag are copied from server, which
	 * is non-null wherever this is called. The result has one KEY=value line per field, each
	 * ending with a newline, e.g. HOST=nas then PORT=5000.
	 */
	private String buildServerString() {
		String host = hostEdit.getText().toString();
		String account = accountEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		String alias = aliasEdit.getText().toString();
		String port = portEdit.getText().toString();
		Log.e(TAG, "buildServerString: "+host+"||"+account);
		// Keeps the text before the last colon, plus everything from the last slash when that slash
		// comes after the colon. For "nas:5000/dav" this gives "nas" + "/dav" = "nas/dav"; a host
		// without a colon is kept whole.
		String hostWithoutPort = host.lastIndexOf(":") < 0 ? host : host.substring(0, host.lastIndexOf(":"));
		if (host.lastIndexOf(":") >= 0 && host.lastIndexOf("/") > host.lastIndexOf(":")) {
			hostWithoutPort = hostWithoutPort + host.substring(host.lastIndexOf("/"));
		}
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		if (TextUtils.isEmpty(account)) {
			return null;
		}
		if (TextUtils.isEmpty(pwd)) {
			return null;
		}
		if (TextUtils.isEmpty(alias)) {
			return null;
		}
		String type = SAVE_TYPE + "=" + IProtocol.getTypeStringByType(server.getProtocol().getType());
		String hostLine = SAVE_HOST + "=" + hostWithoutPort;
		String portLine = SAVE_PORT + "=" + port;
		String aliasLine = SAVE_ALIAS + "=" + alias;
		String anonymous = SAVE_ANONYMOUS + "=" + server.getAccountInfo().isAnonymous();
		String user = SAVE_USER + "=" + account;
		String password = SAVE_PASSWORD + "=" + pwd;
		return type + SEPARATOR + hostLine + SEPARATOR + portLine + SEPARATOR + aliasLine + SEPARATOR + anonymous
				+ SEPARATOR + user + SEPARATOR + password+ SEPARATOR;
	}
}
