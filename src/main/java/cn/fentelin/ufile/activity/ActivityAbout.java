/*
 * About screen that colours the status bar, installs a custom action bar with a back button and
 * title, and wires the setting items; the version name is shown only when the version.txt asset
 * has content. onCreate runs initActionBar, initView and initData in that order, and initData
 * relies on tv_version being found by initView. Privacy and visit items answer through
 * onNavigated, opening the policy screen or a browser, while the service item uses a plain click
 * listener and is handled in onClick, where it opens the declaration screen.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.AssetUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import com.githang.statusbar.StatusBarCompat;

import java.util.HashMap;

public class ActivityAbout extends BaseActivity implements ViewSettingItemNavigation.OnNavigatedListener, View.OnClickListener {

	ViewSettingItemNavigation item_function;
	ViewSettingItemNavigation item_privacy;
	ViewSettingItemNavigation item_servire;
	ViewSettingItemNavigation item_visit_us;

	TextView tv_version;
	TextView tv_protocol;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_about);
		StatusBarCompat.setStatusBarColor (this, getResources ().getColor (R.color.action_bar_blue), false);
		initActionBar ();
		initView ();
		initData ();
	}

	private void initActionBar () {
		ActionBar actionBar = getActionBar ();
		if (actionBar != null) {
			LayoutInflater actionBarInflater = LayoutInflater.from (this);
			// Inflating against a throwaway LinearLayout with attachToRoot false lets the XML
			// root's layout params apply without adding the view to that parent.
			View layout = actionBarInflater.inflate (R.layout.action_bar_title_navi, new LinearLayout (this), false);
			// Setting only DISPLAY_SHOW_CUSTOM hides the default title and home icon, so the
			// custom view is all that appears.
			actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView (layout);
			ImageView ivBack = (ImageView) layout.findViewById (R.id.iv_action);
			ivBack.setOnClickListener (new View.OnClickListener () {

				@Override
				public void onClick (View v) {
					finish ();
				}
			});
			TextView tvTitle = (TextView) layout.findViewById (R.id.tv_title);
			tvTitle.setText (R.string.settings_about);
		}
	}

	private void initView () {
		tv_version = (TextView) findViewById (R.id.tv_version);
		item_function = (ViewSettingItemNavigation) findViewById (R.id.vsi_functions);
		item_function.setOnNavigatedListener (this);
		// The functions item keeps its listener but is hidden, so onNavigated never receives it.
		item_function.setVisibility (View.GONE);
		item_privacy = (ViewSettingItemNavigation) findViewById (R.id.vsi_privacy);
		item_privacy.setOnNavigatedListener (this);
		item_servire = (ViewSettingItemNavigation) findViewById (R.id.vsi_servire);
		// This item uses a click listener rather than the navigation listener, which is why it is
		// handled in onClick and not onNavigated.
		item_servire.setOnClickListener (this);
		item_visit_us = (ViewSettingItemNavigation) findViewById (R.id.vsi_visit);
		item_visit_us.setOnNavigatedListener (this);
		item_function.setTv_img (false);
		item_servire.setTv_img (false);
		item_visit_us.setTv_img (false);
		item_privacy.setTv_img (false);
		tv_protocol = (TextView) findViewById (R.id.tv_protocol);
		// The protocol text is hidden even though it has a click listener; onClick has no case for
		// it.
		tv_protocol.setVisibility (View.GONE);
		tv_protocol.setOnClickListener (this);
	}

	private void initData () {
		String content = AssetUtil.readAsset (this, "version.txt");
		// 如果内容可读
		if (!TextUtils.isEmpty (content)) {
			splitIntoHash (content);
			String version = this.getAppVersionName ();
			tv_version.setText (version);
		}

	}

	/**
	 * 获取版本名称
	 * 
	 * @return 当前应用的版本名称
	 */
	public String getAppVersionName () {
		// Starts as an empty string, so a NameNotFoundException yields "" rather than null.
		String version = "";
		try {
			PackageManager manager = this.getPackageManager ();
			PackageInfo info = manager.getPackageInfo (this.getPackageName (), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace ();
		}
		return version;
	}

	private boolean isApkInDebug (Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo ();
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	private HashMap<String, String> splitIntoHash (String content) {
		HashMap<String, String> map = new HashMap<String, String> ();
		if (!TextUtils.isEmpty (content)) {
			// Splits only on CRLF, so a file with bare LF line endings is treated as one line.
			String[] lines = content.split ("\r\n");
			for (String item : lines) {
				String[] values = item.split ("=");
				// Only lines with exactly one '=' are kept: "a=b=c" gives three parts and "key="
				// gives one part, because split drops trailing empty strings, so both are skipped;
				// a repeated key keeps its last value.
				if (values.length == 2) {
					String key = values[0];
					String value = values[1];
					map.put (key, value);
				}
			}
		}
		return map;
	}

	@Override
	public void onClick (View v) {
		switch (v.getId ()) {
			case R.id.vsi_servire :
				Intent i = new Intent (this, ActivityDeclare.class);
				startActivity (i);
				break;
		}
	}

	@Override
	public void onNavigated (View v) {
		switch (v.getId ()) {
			case R.id.vsi_visit :
				// ACTION_VIEW with an http Uri leaves the choice of handler to the system,
				// normally a browser.
				Intent intent = new Intent (Intent.ACTION_VIEW);
				Uri content_url = Uri.parse ("http://www.vendor.example");
				intent.setData (content_url);
				startActivity (intent);
				break;
			case R.id.vsi_privacy :
				Intent i = new Intent (this, ActivityPolicy.class);
				startActivity (i);
				break;
		}
	}

	private void open () {
	}
}
