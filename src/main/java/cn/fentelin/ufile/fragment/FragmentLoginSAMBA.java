package cn.fentelin.ufile.fragment;

import cn.fentelin.ufile.R;

/**
 * SMB (1300): the address and the account; the client always uses port 445.
 */
public class FragmentLoginSAMBA extends FragmentLoginHost {

    @Override
    protected void initView() {
        super.initView();
        showRow(R.id.layout_port, false);
    }

    @Override
    protected int getType() {
        return 1300;
    }

    @Override
    protected int getDefaultPort() {
        return 445;
    }
}
