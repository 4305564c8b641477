package cn.fentelin.ufile.fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.widgets.controls.MyToggleButton;

/**
 * FTP (1100, port 21) or, with the FTPS switch on, FTP over implicit TLS (1102, port 990).
 */
public class FragmentLoginFTP extends FragmentLoginHost {

    /**
     * Its state selects both the protocol code and the default port.
     */
    private MyToggleButton tg_ftps;

    @Override
    protected void initView() {
        super.initView();
        showRow(R.id.layout_ftps, true);
        tg_ftps = (MyToggleButton) contentView.findViewById(R.id.tg_ftps);
        // When switching accounts, the toggle is restored from the stored server's protocol: 1102
        // turns it on, anything else leaves it off.
        if (isSwitchAccount && oldServer != null) {
            tg_ftps.toggleValue(oldServer.getProtocol().getType() == 1102);
        }
        // 切换 FTP/FTPS 时端口换成对应的默认端口
        tg_ftps.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                // Any port the user typed is replaced, for example 21 becomes 990 when the switch
                // is turned on.
                edt_server_port.setText(String.valueOf(getDefaultPort()));
            }
        });
    }

    @Override
    protected int getType() {
        return tg_ftps.getToggleValue() ? 1102 : 1100;
    }

    @Override
    protected int getDefaultPort() {
        return tg_ftps.getToggleValue() ? 990 : 21;
    }

    @Override
    public void enableInput() {
        super.enableInput();
        // Locked while switching accounts, like the address and port.
        tg_ftps.setEnabled(!isSwitchAccount);
    }

    @Override
    public void disableInput() {
        super.disableInput();
        tg_ftps.setEnabled(false);
    }

    @Override
    public void setAddressAndProtocol(String address, int protocol) {
        // The toggle is set before super runs because super calls getDefaultPort; protocol 1102
        // therefore yields port 990, not 21.
        tg_ftps.toggleValue(protocol == 1102);
        super.setAddressAndProtocol(address, protocol);
    }
}
