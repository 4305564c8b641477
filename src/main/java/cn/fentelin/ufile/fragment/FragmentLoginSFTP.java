/*
 * SFTP form: protocol code 1200, default port 22, and the anonymous row hidden so the user cannot
 * switch it on.
 */
package cn.fentelin.ufile.fragment;

import cn.fentelin.ufile.R;

/**
 * SFTP (1200, port 22): always with an account.
 */
public class FragmentLoginSFTP extends FragmentLoginHost {

    @Override
    protected void initView() {
        super.initView();
        showRow(R.id.layout_anonymous, false);
    }

    @Override
    protected int getType() {
        return 1200;
    }

    @Override
    protected int getDefaultPort() {
        return 22;
    }
}
