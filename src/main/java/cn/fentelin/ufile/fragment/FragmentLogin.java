/*
 * Base for server login screens. getServerEntity runs the subclass's argument check, builds the
 * server and checks it is not already added. Input is disabled during the attempt and enabled
 * again on each failure path.
 */
package cn.fentelin.ufile.fragment;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

public abstract class FragmentLogin extends Fragment {

	protected CommonProtocolServer oldServer;
	protected boolean isSwitchAccount = false;

	protected abstract void initView();

	protected abstract AbsRemoteServer prepareServer();

	protected abstract boolean checkArguments();

	protected abstract boolean checkServerNotAdded(AbsRemoteServer server);

	public abstract void disableInput();

	public abstract void enableInput();

	public abstract void setAddressAndProtocol(String address, int protocol);

	public AbsRemoteServer getServerEntity() {
		// 校验期间禁用输入，失败时恢复
		this.disableInput();

		if (!this.checkArguments()) {
			this.enableInput();
			return null;
		}

		AbsRemoteServer server = prepareServer();
		if (null == server) {
			Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
			this.enableInput();
			return null;
		}

		// On success input stays disabled and the server is returned to the caller.
		if (this.checkServerNotAdded(server))
			return server;

		this.enableInput();
		return null;
	}

	/**
	 * The argument must be a CommonProtocolServer or the cast throws; it also marks the screen as
	 * switching accounts.
	 */
	public void setLoggedInServer(AbsRemoteServer server) {
		oldServer = (CommonProtocolServer) server;
		isSwitchAccount = true;
	}

}
