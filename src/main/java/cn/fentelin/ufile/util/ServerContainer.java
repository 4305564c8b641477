/*
 * Keeps the process-wide list of remote servers, plus the last upload folder chosen on each one
 * keyed by server identifier. Both are persisted as one string set in the app's shared
 * preferences. The single instance loads that set when first requested, so getInstance needs the
 * application object to exist already. Changes made through the returned list or through
 * setServerUploadPath stay in memory until save is called; removeServer and removeAll call save
 * themselves.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerContainer {
	/**
	 * volatile so the double-checked locking in getInstance never hands out a reference before the
	 * constructor's load has finished.
	 */
	private static volatile ServerContainer instance = null;
	private List<AbsRemoteServer> serverList = new ArrayList<>();

	private static final String key = "SERVERS";
	public final static String SEPARATOR = "\t";

	private HashMap<String, SmartPath> serverUploadPath = new HashMap<>();//每个服务器上次文件上传路径
	
    //获取单例
	public static ServerContainer getInstance() {
		if (instance == null) {
			synchronized (ServerContainer.class) {
				if (instance == null) {
					instance = new ServerContainer();
				}
			}
		}
		return instance;
	}

	//服务器列表
	public List<AbsRemoteServer> getServerList() { return serverList; }

	//查找服务器是否已经存在
	public boolean serverExists(AbsRemoteServer server) {
		// Equality here is by server identifier only, unlike removeServer, which relies on the
		// list's contains and equals.
		for (AbsRemoteServer s: serverList) {
			if (s.getServerIdentifier().equals(server.getServerIdentifier())) {
				return true;
			}
		}
		return false;
	}

	//设置每个服务器上次文件上传路径
	public void setServerUploadPath(String serverIdentifier, SmartPath smartPath) {
		serverUploadPath.put(serverIdentifier, smartPath);
	}

	//获取每个服务器上次文件上传路径
	public SmartPath getServerUploadPath(String serverIdentifier) {
		// A missing entry yields a fresh empty SmartPath on each call; it is not stored, so the
		// map only grows through setServerUploadPath or load.
		SmartPath p = serverUploadPath.get(serverIdentifier);
		if (p == null) {
			return new SmartPath();
		}
		return p;
	}

	//构造方法
	private ServerContainer() { load(BaseApplication.getThis().getApplicationContext()); }

	//根据key拼接服务器名称和路径保存至sharedfRefernce
	public boolean save(Context context) {
		// Each entry is saveToString(), a tab, the name path, a tab, then the id path. load()
		// splits on that tab, so no part may contain one.
		Set<String> saveTo = new HashSet<>();
		for (AbsRemoteServer server: serverList) {
			StringBuilder sb = new StringBuilder(server.saveToString());
			sb.append(SEPARATOR);
			SmartPath p = serverUploadPath.get(server.getServerIdentifier());
			// Servers with no recorded folder still get two empty fields, so every entry keeps the
			// same three-part shape.
			if (p == null) {
				p = new SmartPath();
			}
			sb.append(p.namePath());
			sb.append(SEPARATOR);
			sb.append(p.idPath());
			saveTo.add(sb.toString());
		}
		SharedPreferences preferences = Configurations.getSP(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(key, saveTo);
		return editor.commit();
	}

	//根据key从sharedPreference加载服务器名称和路径
	private void load(Context context) {
		serverList.clear();
		SharedPreferences preferences = Configurations.getSP(context);
		Set<String> set = preferences.getStringSet(key, null);
		if (set != null) {
			for (String ser : set) {
				// String.split drops trailing empty strings, so an entry saved as a server string
				// followed by two tabs splits into a single element and takes the empty defaults
				// below.
				String[] segs = ser.split(SEPARATOR);
				AbsRemoteServer server = AbsRemoteServer.loadFromString(context, segs[0]);
				// Entries whose server string cannot be parsed are skipped, and their saved folder
				// is dropped with them.
				if (server != null) {
					String name = "";
					String id = "";
					if (segs.length == 3) {
						name = segs[1];
						id = segs[2];
					}
					serverList.add(server);
					serverUploadPath.put(server.getServerIdentifier(), new SmartPath(name, id, true));//设置每个服务器上次文件上传路径
				}
			}
		}
	}
	//根据serverIdentifier在serverList中查找服务器
	public AbsServer findServer(String serverIdentifier) {
		// An empty identifier yields null, and the local-host identifier resolves to the
		// MyLocalHostServer singleton, which is not in serverList, so findServerIndex returns -1
		// for it.
		if (TextUtils.isEmpty(serverIdentifier)) {
			return null;
		} else if (serverIdentifier.equals(LocalServer.SERVER_STR)) {
			return MyLocalHostServer.getInstance();
		}
		for (AbsRemoteServer s: serverList) {
			if (s.getServerIdentifier().equals(serverIdentifier)) {
				return s;
			}
		}
		return null;
	}

	//根据serverIdentifier在serverList中查找服务器索引
	public int findServerIndex(String serverIdentifier) {
		for (int i = 0; i < serverList.size(); ++i) {
			if (serverList.get(i).getServerIdentifier().equals(serverIdentifier)) {
				return i;
			}
		}
		return -1;
	}

	//在服务器列表中删除服务器
	public boolean removeServer(AbsRemoteServer server, Context context) {
		// Returns false without saving when the server is absent; otherwise it returns the removal
		// result, not whether save succeeded.
		if (serverList.contains(server)) {
			boolean r = serverList.remove(server);
			if (r) {
				save(context);
			}
			return r;
		}
		return false;
	}

	//清空服务器列表
	public boolean removeAll(Context context) {
		// Only the server list is cleared; upload-folder entries stay in memory, but save no
		// longer writes them because it iterates the now empty list.
		serverList.clear();
		return save(context);
	}

	//服务器图标
	public static int getServerResId(AbsRemoteServer abs) {
		// Maps the protocol type code to an icon resource; three codes share the FTP icon, and any
		// unlisted code gets the generic upload_server icon.
		switch (abs.getProtocol().getType()) {
			case 3100: return R.drawable.upload_server_awss3;
			case 3400: return R.drawable.upload_server_aliyun;
			case 3300: return R.drawable.upload_server_baiduyun;
			case 2300: return R.drawable.upload_server_dropbox;
			case 2200: return R.drawable.upload_server_google_drive;
			case 2100: return R.drawable.upload_server_one_drive;
			case 3600: return R.drawable.upload_server_sugar_sync;
            case 3200: return R.drawable.upload_server_tengxunyun;
			case 3500: return R.drawable.upload_server_qiniuyun;
			case 1300: return R.drawable.upload_server_samba;
			case 1500: return R.drawable.upload_server_nfs;
			case 1100:
			case 1101:
			case 1102: return R.drawable.upload_server_ftp;
            case 1200: return R.drawable.upload_server_sftp;
			case 1400: return R.drawable.upload_server_webdav;
            case 2400: return R.drawable.upload_server_box;
			default: return R.drawable.upload_server;
		}
	}
}
