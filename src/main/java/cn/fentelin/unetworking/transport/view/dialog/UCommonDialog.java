package cn.fentelin.unetworking.transport.view.dialog;

import android.content.Context;

import cn.fentelin.ufile.view.dialog.CommonDialog;

/**
 * The name ActivityAliyunLogin uses for CommonDialog (its DialogCallBack included).
 */
public class UCommonDialog extends CommonDialog {

    public UCommonDialog(Context context) {
        super(context);
    }
}
