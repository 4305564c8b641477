/*
 * Shows the current remote server's address, protocol type and user, taken from the shared server
 * subject, and lets the user ask to switch account. The switch button ends the screen with
 * RESULT_SWITCH_ACCOUNT so a caller that launched it for a result can react. The back button only
 * finishes, so the caller gets the default RESULT_CANCELED.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

public class ActivityAccount extends BaseActivity implements View.OnClickListener {

	private TextView tv_user;
	private TextView tv_server;
	private TextView tv_protocol;
	private Button btn_switch;
	/**
	 * 1001 cannot collide with RESULT_OK (-1) or RESULT_CANCELED (0), so callers can tell a switch
	 * request apart from a plain back.
	 */
	public static final int RESULT_SWITCH_ACCOUNT = 1001;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_switch_account);
		StatusBarCompat.setStatusBarColor (this, getResources ().getColor (R.color.action_bar_blue), false);
		initActionBar ();
		initView ();
	}

	private void initActionBar () {
		ActionBar actionBar = getActionBar ();
		if (actionBar != null) {
			actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
			LayoutInflater actionBarInflater = LayoutInflater.from (this);
			View layout = actionBarInflater.inflate (R.layout.action_bar_account, new RelativeLayout (this), false);
			actionBar.setCustomView (layout);
			ImageView ivBack = (ImageView) layout.findViewById (R.id.iv_action);
			ivBack.setOnClickListener (new View.OnClickListener () {

				@Override
				public void onClick (View v) {
					finish ();
				}
			});
		}
	}

	private void initView () {
		tv_server = (TextView) findViewById (R.id.tv_server);
		tv_protocol = (TextView) findViewById (R.id.tv_protocol);
		tv_user = (TextView) findViewById (R.id.tv_user);
		AbsRemoteServer server = MySubjects.getInstance ().getServerSubject ().getCurrentRemoteServer ();
		// When no server is current, the three text views keep the text from the layout instead of
		// being cleared.
		if (server != null) {
			tv_server.setText (server.getDisplayAddress ());
			tv_protocol.setText (server.getProtocol ().getTypeString ());
			tv_user.setText (server.getDisplayUser ());
		}
		btn_switch = (Button) findViewById (R.id.btn_switch);
		btn_switch.setOnClickListener (this);
	}

	@Override
	public void onClick (View v) {
		switch (v.getId ()) {
			case R.id.btn_switch :
				// The result must be set before finish so it is delivered to the calling activity.
				setResult (RESULT_SWITCH_ACCOUNT);
				finish ();
				break;
		}
	}

}
