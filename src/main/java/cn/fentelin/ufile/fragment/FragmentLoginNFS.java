/*
 * Turns the shared host form into an NFS form: it shows the path row, hides the account rows, and
 * joins address and path into the host string. Anonymous is forced on, so no account is required.
 */
package cn.fentelin.ufile.fragment;

import android.text.TextUtils;
import android.widget.Toast;

import cn.fentelin.ufile.R;

/**
 * NFS (1500, port 2049): the address and the exported path, no account. The host is
 * "address/path".
 */
public class FragmentLoginNFS extends FragmentLoginHost {

    @Override
    protected void initView() {
        super.initView();
        showRow(R.id.layout_path, true);
        showRow(R.id.layout_anonymous, false);
        showRow(R.id.layout_account, false);
        // Keeps the account check in checkArguments from failing and leaves the user and password
        // fields disabled.
        tg_anonymous.toggleValue(true);
    }

    @Override
    protected int getType() {
        return 1500;
    }

    @Override
    protected int getDefaultPort() {
        return 2049;
    }

    @Override
    protected boolean checkArguments() {
        // The path is checked before the shared checks and uses the same message as an empty
        // address.
        if (TextUtils.isEmpty(edt_server_path.getText())) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return super.checkArguments();
    }

    @Override
    protected String getServerAddress() {
        return super.getServerAddress() + "/" + edt_server_path.getText().toString();
    }
}
