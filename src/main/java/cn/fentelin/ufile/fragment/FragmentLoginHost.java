/*
 * Drives a login form for servers reached by address and port, all built from
 * fragment_login_server. onCreateView inflates the layout, then runs initView, initData and
 * enableInput in that order. checkArguments validates the fields and fills in a missing port
 * before prepareServer builds a CommonProtocolServer from them. The isSwitchAccount and oldServer
 * fields decide whether the server fields are prefilled and locked. Subclasses supply the protocol
 * code and default port, may reshape the address through getServerAddress, and must call
 * super.initView first, because that is where the fields get bound.
 */
package cn.fentelin.ufile.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

/**
 * The form shared by the servers reached by an address and a port (FTP, SFTP, SMB, NFS): address,
 * port, name and account. Each subclass gives its protocol code and default port, and shows or
 * hides the rows of fragment_login_server its protocol has.
 */
abstract class FragmentLoginHost extends FragmentLogin {

    protected View contentView;
    protected EditText edt_server_ip;
    protected EditText edt_server_port;
    protected EditText edt_server_path;
    protected EditText edt_server_alias;
    protected EditText edt_usr;
    protected EditText edt_pwd;
    protected MyToggleButton tg_anonymous;

    /**
     * Protocol code passed to CommonProtocolServer.Builder.setType.
     */
    protected abstract int getType();

    /**
     * Used when the port field is empty and when a discovered host is filled in.
     */
    protected abstract int getDefaultPort();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView binds the fields before initData writes into them, so this order must hold.
        contentView = inflater.inflate(R.layout.fragment_login_server, container, false);
        initView();
        initData();
        // 切换账号时从一开始就锁定服务器的地址、端口和名称
        enableInput();
        return contentView;
    }

    @Override
    protected void initView() {
        edt_server_ip = (EditText) contentView.findViewById(R.id.edt_server_ip);
        // Lets the name track the address while they match.
        edt_server_ip.addTextChangedListener(new AliasTextWatcher());
        edt_server_port = (EditText) contentView.findViewById(R.id.edt_server_port);
        edt_server_path = (EditText) contentView.findViewById(R.id.edt_server_path);
        edt_server_alias = (EditText) contentView.findViewById(R.id.edt_server_alias);
        edt_usr = (EditText) contentView.findViewById(R.id.edt_userName);
        edt_pwd = (EditText) contentView.findViewById(R.id.edt_pwd);
        tg_anonymous = (MyToggleButton) contentView.findViewById(R.id.tg_anonymous);
        // Toggling anonymous re-runs enableInput, which enables or disables the user and password
        // fields.
        tg_anonymous.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                enableInput();
            }
        });
    }

    /**
     * Hides with GONE, so a hidden row takes no space.
     */
    protected void showRow(int id, boolean shown) {
        contentView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the form from the logged-in server when switching its account. The password is never
     * filled in, so it must be entered again.
     */
    private void initData() {
        // Only the user name is filled; the password field is left empty.
        if (isSwitchAccount && oldServer != null) {
            // A host with a path (NFS) is "address/path".
            String host = oldServer.getHost();
            int slash = host.indexOf("/");
            edt_server_ip.setText(slash < 0 ? host : host.substring(0, slash));
            edt_server_path.setText(slash < 0 ? "" : host.substring(slash + 1));
            edt_server_port.setText(String.valueOf(oldServer.getPort()));
            edt_server_alias.setText(oldServer.getAlias());
            tg_anonymous.toggleValue(oldServer.getAccountInfo().isAnonymous());
            edt_usr.setText(oldServer.getAccountInfo().getUser());
        }
    }

    @Override
    public void enableInput() {
        // Server fields stay locked while switching accounts; the anonymous toggle is always
        // usable, and the account fields only when anonymous is off.
        edt_server_ip.setEnabled(!isSwitchAccount);
        edt_server_port.setEnabled(!isSwitchAccount);
        edt_server_path.setEnabled(!isSwitchAccount);
        edt_server_alias.setEnabled(!isSwitchAccount);
        tg_anonymous.setEnabled(true);
        edt_usr.setEnabled(!tg_anonymous.getToggleValue());
        edt_pwd.setEnabled(!tg_anonymous.getToggleValue());
    }

    @Override
    public void disableInput() {
        // Unlike enableInput, this also disables the anonymous toggle.
        edt_server_ip.setEnabled(false);
        edt_server_port.setEnabled(false);
        edt_server_path.setEnabled(false);
        edt_server_alias.setEnabled(false);
        tg_anonymous.setEnabled(false);
        edt_usr.setEnabled(false);
        edt_pwd.setEnabled(false);
    }

    @Override
    protected boolean checkArguments() {
        // An empty port takes the protocol's default port.
        if (edt_server_port.getText().toString().isEmpty()) {
            edt_server_port.setText(String.valueOf(getDefaultPort()));
        }
        // Stops at the first failed check, so only one toast is shown.
        if (TextUtils.isEmpty(edt_server_ip.getText())) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (Integer.parseInt(edt_server_port.getText().toString()) > 65535) {
            Toast.makeText(getActivity(), getString(R.string.port_beyond_range, "0", "65535"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(edt_server_alias.getText())) {
            Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!tg_anonymous.getToggleValue()
                && (TextUtils.isEmpty(edt_usr.getText()) || TextUtils.isEmpty(edt_pwd.getText()))) {
            Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected boolean checkServerNotAdded(AbsRemoteServer server) {
        // Rejects a server that ServerContainer already holds.
        if (ServerContainer.getInstance().serverExists(server)) {
            Toast.makeText(getActivity(), R.string.add_server_server_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The NFS form overrides this to append its path.
     */
    protected String getServerAddress() {
        return edt_server_ip.getText().toString();
    }

    @Override
    protected AbsRemoteServer prepareServer() {
        // Parses the port field, which checkArguments has filled with the default if it was empty.
        return new CommonProtocolServer.Builder(getActivity().getApplicationContext())
                .setHost(getServerAddress()).setAlias(edt_server_alias.getText().toString()).setType(getType())
                .setPort(Integer.parseInt(edt_server_port.getText().toString()))
                .setUser(edt_usr.getText().toString()).setPassword(edt_pwd.getText().toString())
                .setAnonymous(tg_anonymous.getToggleValue()).build();
    }

    /**
     * A host picked in discovery: its address and the default port, with the account cleared.
     */
    @Override
    public void setAddressAndProtocol(String address, int protocol) {
        // The protocol argument is not read here; the FTP form reads it before calling this.
        // Setting the address may also update the name through AliasTextWatcher.
        edt_server_ip.setText(address);
        edt_server_port.setText(String.valueOf(getDefaultPort()));
        edt_usr.setText("");
        edt_pwd.setText("");
    }

    /**
     * The name follows the address while the user has not given it a name of its own.
     */
    class AliasTextWatcher implements TextWatcher {

        /**
         * Set before each change: true when the name equals the address as it was before that
         * change.
         */
        private boolean follow;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // For example, with address "192.168.1" and name "192.168.1", typing "0" makes the
            // name "192.168.10"; a name such as "NAS" stays unchanged.
            follow = edt_server_alias.getText().toString().equals(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (follow) {
                edt_server_alias.setText(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
