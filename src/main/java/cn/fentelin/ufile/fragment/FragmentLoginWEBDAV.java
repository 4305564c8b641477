/*
 * Builds a form for adding a WebDAV server, or for changing the account of an existing one, and
 * turns what the user enters into a CommonProtocolServer. The form has a protocol prefix (http or
 * https) picked from a popup, plus host, path, port, alias, user, password and an anonymous
 * toggle. onCreateView binds the widgets and their listeners, then fills them from oldServer when
 * switching account. checkArguments writes a default port into an empty port field before
 * validating, and prepareServer parses that field, so checkArguments must run first. Text watchers
 * on the host and path fields keep the alias equal to getServerAddress() until the user edits the
 * alias to something else.
 */
package cn.fentelin.ufile.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.popup.PopWindowSelector;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

import java.util.Arrays;

public class FragmentLoginWEBDAV extends FragmentLogin implements View.OnClickListener {

    private TextView tv_server_ip;
    private TextView tv_server_alias;
    private TextView tv_server_path;
    private TextView tv_anonymous;
    private TextView tv_user;
    private TextView tv_password;

    private HorizontalScrollView hs_address;

    private TextView tv_protocol;

    private PopWindowSelector popWindowSelector;

    private EditText edt_server_ip;
    private EditText edt_server_path;
    private EditText edt_server_port;
    private EditText edt_server_alias;
    private EditText edt_usr;
    private EditText edt_pwd;
    private MyToggleButton tg_anonymous;

    /**
     * Popup entries from R.array.network_protocol; MyProtocolSelectListener maps position 0 to
     * http, position 1 to https, and any other position back to http.
     */
    private String[] protocols;

    private View contentView;

    /**
     * These prefixes are kept as the text of tv_protocol and begin every address built by
     * getServerAddress; checkArguments compares that text with PROTOCOL_HTTPS to choose the
     * default port.
     */
    private static final String PROTOCOL_HTTP = "http://";
    private static final String PROTOCOL_HTTPS = "https://";

    /**
     * Written into the port field only when it is empty at validation time.
     */
    static final int DEFAULT_PORT_HTTP = 80;
    static final int DEFAULT_PORT_HTTPS = 443;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment returns the view itself for the
        // framework to attach.
        contentView = inflater.inflate(R.layout.fragment_login_webdav, container, false);

        // initView must come first: initData writes into the widgets bound there, and the watchers
        // attached there react to those writes.
        initView();
        initData();

        return contentView;
    }

    @Override
    protected void initView() {
        tv_server_ip = (TextView) contentView.findViewById(R.id.tv_server_ip);
        tv_server_alias = (TextView) contentView.findViewById(R.id.tv_server_alias);
        tv_server_path = (TextView) contentView.findViewById(R.id.tv_server_path);
        tv_protocol = (TextView) contentView.findViewById(R.id.tv_protocol);
        // Starting at http means getServerAddress has a prefix even if the user never opens the
        // protocol popup.
        tv_protocol.setText(PROTOCOL_HTTP);
        tv_protocol.setOnClickListener(this);

        edt_server_ip = (EditText) contentView.findViewById(R.id.edt_server_ip);
        // Watchers are attached before initData sets any text, so prefilling the host and path
        // also rewrites the alias; initData restores the stored alias afterwards.
        edt_server_ip.addTextChangedListener(new MyIPTextWatcher());
        edt_server_path = (EditText) contentView.findViewById(R.id.edt_server_path);
        edt_server_path.addTextChangedListener(new MyPathTextWatcher());
        edt_server_port = (EditText) contentView.findViewById(R.id.edt_server_port);
        edt_server_port.addTextChangedListener(new MyPortTextWatcher());
        tg_anonymous = (MyToggleButton) contentView.findViewById(R.id.tg_anonymous);
        tg_anonymous.setOnToggleListener(new MyToggleListener());
        edt_server_alias = (EditText) contentView.findViewById(R.id.edt_server_alias);
        edt_server_alias.setSelectAllOnFocus(true);
        tv_anonymous = (TextView) contentView.findViewById(R.id.tv_anonymous);
        tv_user = (TextView) contentView.findViewById(R.id.tv_user);
        tv_password = (TextView) contentView.findViewById(R.id.tv_password);
        edt_usr = (EditText) contentView.findViewById(R.id.edt_userName);
        edt_pwd = (EditText) contentView.findViewById(R.id.edt_pwd);
        edt_pwd.setTypeface(Typeface.DEFAULT);
        edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
        hs_address = (HorizontalScrollView) contentView.findViewById(R.id.hs_address);

        //protocol popup selector
        protocols = getResources().getStringArray(R.array.network_protocol);
        // The popup is anchored to the activity's decor view, spans its full width, and reports
        // picks through MyProtocolSelectListener.
        popWindowSelector = new PopWindowSelector(getContext(), Arrays.asList(protocols), getResources().getString(R.string.add_server_webdav_protocol_type),
                getActivity().getWindow().getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true,
                new MyProtocolSelectListener());
    }


    //Scroll the address row back to its beginning once it has been laid out.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the scroll until the row has been measured; scrolling straight away would
        // act before the child widths are known.
        hs_address.post(new Runnable() {
            @Override
            public void run() {
                hs_address.fullScroll(View.FOCUS_LEFT);
            }
        });
    }

    @Override
    public void enableInput() {
        // When switching account, the address fields stay locked, so only the credentials and the
        // anonymous choice can change.
        if (isSwitchAccount) {
            tv_protocol.setEnabled(false);
            tv_server_ip.setEnabled(false);
            tv_server_path.setEnabled(false);
            tv_server_alias.setEnabled(false);
            edt_server_ip.setEnabled(false);
            edt_server_path.setEnabled(false);
            edt_server_port.setEnabled(false);
            edt_server_alias.setEnabled(false);
        } else {
            tv_protocol.setEnabled(true);
            tv_server_ip.setEnabled(true);
            tv_server_path.setEnabled(true);
            tv_server_alias.setEnabled(true);
            edt_server_ip.setEnabled(true);
            edt_server_path.setEnabled(true);
            edt_server_port.setEnabled(true);
            edt_server_alias.setEnabled(true);
        }
        // The toggle is always re-enabled, and its current value decides which side is editable:
        // the anonymous label, or the user and password rows.
        tg_anonymous.setEnabled(true);
        if (tg_anonymous.getToggleValue()) {
            tv_anonymous.setEnabled(true);
            edt_usr.setEnabled(false);
            edt_pwd.setEnabled(false);
            tv_user.setEnabled(false);
            tv_password.setEnabled(false);
        } else {
            tv_anonymous.setEnabled(false);
            edt_usr.setEnabled(true);
            edt_pwd.setEnabled(true);
            tv_user.setEnabled(true);
            tv_password.setEnabled(true);
        }
    }

    @Override
    public void disableInput() {
        // Locks every input. tv_anonymous is left as it was; enableInput sets it again from the
        // toggle value.
        tv_protocol.setEnabled(false);
        tv_server_ip.setEnabled(false);
        tv_server_path.setEnabled(false);
        tv_server_alias.setEnabled(false);
        edt_server_ip.setEnabled(false);
        edt_server_path.setEnabled(false);
        edt_server_port.setEnabled(false);
        edt_server_alias.setEnabled(false);
        edt_usr.setEnabled(false);
        edt_pwd.setEnabled(false);
        tg_anonymous.setEnabled(false);
        tv_user.setEnabled(false);
        tv_password.setEnabled(false);
    }

    @Override
    public boolean checkArguments() {
        // Values are read before the default port is written, and the port itself is never checked
        // here; MyPortTextWatcher keeps it in range.
        String host = edt_server_ip.getText().toString();
        String path = edt_server_path.getText().toString();
        String alias = edt_server_alias.getText().toString();
        String user = edt_usr.getText().toString();
        String pwd = edt_pwd.getText().toString();
        boolean anonymous = tg_anonymous.getToggleValue();

        //set default port
        if (edt_server_port.getText().toString().isEmpty()) {
            String protocol = tv_protocol.getText().toString();
            if (PROTOCOL_HTTPS.equals(protocol)) {
                edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTPS));
            } else {
                edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
            }
        }

        // Checks run in order and stop at the first failure, each with its own toast: host and
        // path, then alias, then user and password only when not anonymous.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(alias)) {
            Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!anonymous && (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd))) {
            Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean checkServerNotAdded(AbsRemoteServer server) {
        // Duplicate detection is left to the ServerContainer singleton; a match shows a toast and
        // returns false.
        if (ServerContainer.getInstance().serverExists(server)) {
            Toast.makeText(getActivity(), R.string.add_server_server_exists, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public AbsRemoteServer prepareServer() {
        // Integer.valueOf throws on an empty field, which is why checkArguments must already have
        // filled in the default port.
        int port = Integer.valueOf(edt_server_port.getText().toString());
        String alias = edt_server_alias.getText().toString();
        String user = edt_usr.getText().toString();
        String pwd = edt_pwd.getText().toString();
        boolean anonymous = tg_anonymous.getToggleValue();
        // The host passed to the builder is the full address, with protocol prefix and path, not
        // the bare host field; the port is passed separately.
        String host = getServerAddress();

        // User and password are passed even when anonymous is set; the anonymous flag travels
        // alongside them.
        AbsRemoteServer server = new CommonProtocolServer.Builder(getActivity().getApplicationContext())
                .setHost(host).setAlias(alias).setType(1400)
                .setPort(port).setUser(user).setPassword(pwd).setAnonymous(anonymous).build();

        return server;
    }

    protected String getServerAddress() {
        return tv_protocol.getText().toString() + edt_server_ip.getText().toString() + "/"
                + edt_server_path.getText().toString();
    }

    class MyProtocolSelectListener implements PopWindowSelector.popSelectorListener {

        @Override
        public void onSelected(int position) {
            // Besides changing the label, an alias that begins with the other prefix is rewritten,
            // so an alias that still matches the generated address keeps matching and the watchers
            // go on following it.
            String currentAlias = edt_server_alias.getText().toString();
            switch (position) {
                case 0: //http protocol
                    tv_protocol.setText(PROTOCOL_HTTP);
                    if (currentAlias.startsWith(PROTOCOL_HTTPS))
                        edt_server_alias.setText(currentAlias.replaceFirst(PROTOCOL_HTTPS, PROTOCOL_HTTP));
                    break;
                case 1: //https protocol
                    tv_protocol.setText(PROTOCOL_HTTPS);
                    if (currentAlias.startsWith(PROTOCOL_HTTP))
                        edt_server_alias.setText(currentAlias.replaceFirst(PROTOCOL_HTTP, PROTOCOL_HTTPS));
                    break;
                // Positions other than 0 and 1 fall back to http and leave the alias untouched.
                default:
                    tv_protocol.setText(PROTOCOL_HTTP);
                    break;
            }
        }
    }

    class MyToggleListener implements MyToggleButton.onToggleListener {

        @Override
        public void onToggle(MyToggleButton toggleButton, boolean value) {
            // Only the anonymous label and the credential fields change here; the user and
            // password labels are updated by enableInput.
            if (value) {
                tv_anonymous.setEnabled(true);
                edt_usr.setEnabled(false);
                edt_pwd.setEnabled(false);
            } else {
                tv_anonymous.setEnabled(false);
                edt_usr.setEnabled(true);
                edt_pwd.setEnabled(true);
            }
        }
    }

    class MyPortTextWatcher implements TextWatcher {

        int MIN = 0;
        int MAX = 65535;

        /**
         * Read when the watcher is built in initView, so the fragment must already be attached to
         * an activity at that point.
         */
        String format = getActivity().getString(R.string.port_beyond_range);


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is skipped so the user can clear the field; checkArguments later fills in
            // a default.
            if (!s.toString().isEmpty()) {
                int prot = Integer.valueOf(s.toString());
                if (prot < MIN) {
                    edt_server_port.setText(String.valueOf(MIN));
                    Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)),
                            Toast.LENGTH_SHORT).show();
                } else if (prot > MAX) {
                    // Example: typing "70000" replaces the text with "65535" and shows the range
                    // in a toast. The setText call re-enters this method with an in-range value,
                    // so the loop stops after one pass.
                    edt_server_port.setText(String.valueOf(MAX));
                    Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    class MyPathTextWatcher implements TextWatcher {

        /**
         * Set in beforeTextChanged, while the field still holds the old text, and read in
         * onTextChanged once the new text is in place.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!TextUtils.isEmpty(s) && !edt_server_alias.getText().toString().equals(getServerAddress())) {
                shouldFollowChange = false;
            } else {
                shouldFollowChange = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The field already holds the new text here, so getServerAddress reflects the edit.
            if (shouldFollowChange)
                edt_server_alias.setText(getServerAddress());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    class MyIPTextWatcher implements TextWatcher {

        /**
         * Each watcher keeps its own flag; this one follows edits to the host field with the same
         * rule as MyPathTextWatcher.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Compares against the address as it was before this edit, so one keystroke never
            // counts as a user change of the alias.
            if (!TextUtils.isEmpty(s) && !edt_server_alias.getText().toString().equals(getServerAddress())) {
                shouldFollowChange = false;
            } else {
                shouldFollowChange = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (shouldFollowChange)
                edt_server_alias.setText(getServerAddress());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void initData() {
        // Runs only when switching account with an old server; otherwise the form stays blank
        // except for the http label.
        if (isSwitchAccount && oldServer != null) {
            String host = oldServer.getHost();
            int port = oldServer.getPort();
            String alias = oldServer.getAlias();
            boolean anonymous = oldServer.getAccountInfo().isAnonymous();
            String user = oldServer.getAccountInfo().getUser();

            if (host.startsWith(PROTOCOL_HTTP)) {
                tv_protocol.setText(PROTOCOL_HTTP);
                host = host.replaceFirst(PROTOCOL_HTTP, "");

                // The stored host must contain a slash after the prefix, as getServerAddress
                // produces. Everything after the first slash, including further slashes, becomes
                // the path.
                int slash = host.indexOf("/");
                String ip = host.substring(0, slash);
                String path = host.substring(slash + 1, host.length());
                edt_server_ip.setText(ip);
                edt_server_path.setText(path);
            } else if (host.startsWith(PROTOCOL_HTTPS)) {
                tv_protocol.setText(PROTOCOL_HTTPS);
                host = host.replaceFirst(PROTOCOL_HTTPS, "");

                int slash = host.indexOf("/");
                String ip = host.substring(0, slash);
                String path = host.substring(slash + 1, host.length());
                edt_server_ip.setText(ip);
                edt_server_path.setText(path);
            } else {
                tv_protocol.setText(PROTOCOL_HTTP);
                host = host.replaceFirst(PROTOCOL_HTTP, "");

                int slash = host.indexOf("/");
                String ip = host.substring(0, slash);
                String path = host.substring(slash + 1, host.length());
                edt_server_ip.setText(ip);
                edt_server_path.setText(path);
            }
            // Writing the port passes it through MyPortTextWatcher, which clamps anything above
            // 65535.
            edt_server_port.setText(String.valueOf(port));
            // Set after host and path so it overrides the alias their watchers generated while
            // being filled.
            edt_server_alias.setText(alias);
            if (anonymous) {
                tg_anonymous.toggleValue(true);
            } else {
                tg_anonymous.toggleValue(false);
                // Only the user name is restored; the password field stays empty, so
                // checkArguments rejects the form until the password is typed again when not
                // anonymous.
                edt_usr.setText(user);
            }
            // Only these two labels are disabled here; enableInput disables the rest of the
            // address fields when switching account.
            tv_server_ip.setEnabled(false);
            tv_server_alias.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        // Only tv_protocol registers this fragment as a click listener; it opens the protocol
        // popup.
        switch (v.getId()) {
            case R.id.tv_protocol:
                popWindowSelector.show();
                break;
            default:
                break;
        }
    }


    @Override
    public void setAddressAndProtocol(String address, int port) {
        // Goes through MyIPTextWatcher, so an alias that still follows the address updates. The
        // port becomes the HTTP default, credentials are cleared, and the protocol label is left
        // as it was.
        edt_server_ip.setText(address);
        edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
        edt_usr.setText("");
        edt_pwd.setText("");
    }
}
