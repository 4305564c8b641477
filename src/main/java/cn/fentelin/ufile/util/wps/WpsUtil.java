/*
 * Hands a file to the named viewer package through a FileProvider URI and listens for its save and
 * close broadcasts on the given activity. The receiver is registered before the activity starts,
 * so no early broadcast is missed. Each save passes the saved path to doRequest. The close
 * broadcast unregisters the receiver and then calls doFinish.
 */
package cn.fentelin.ufile.util.wps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a document in WPS Office through its third-party interface: WPS is asked to broadcast when
 * it saves ("cn.wps.moffice.file.save", extra "SavePath") and closes ("cn.wps.moffice.file.close"),
 * and those reach the WpsInterface.
 */
public class WpsUtil {
    public interface WpsInterface {
        void doRequest(String url);

        void doFinish();
    }

    private final WpsInterface wpsInterface;
    private final Activity activity;
    private final boolean editable;

    public WpsUtil(WpsInterface wpsInterface, Activity activity, boolean editable) {
        this.wpsInterface = wpsInterface;
        this.activity = activity;
        this.editable = editable;
    }

    public void openDocument(File file, String wpsPackage) {
        IntentFilter filter = new IntentFilter("cn.wps.moffice.file.save");
        filter.addAction("cn.wps.moffice.file.close");
        // Exported because the broadcasts come from another app.
        ContextCompat.registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("cn.wps.moffice.file.save".equals(intent.getAction())) {
                    wpsInterface.doRequest(intent.getStringExtra("SavePath"));
                } else {
                    // Any action other than save is taken as close; unregistering first means
                    // doFinish runs with the receiver already gone.
                    context.unregisterReceiver(this);
                    wpsInterface.doFinish();
                }
            }
        }, filter, ContextCompat.RECEIVER_EXPORTED);
        Bundle bundle = new Bundle();
        // editable picks Normal or ReadOnly mode, and the two Send flags ask for the broadcasts
        // handled above.
        bundle.putString("OpenMode", editable ? "Normal" : "ReadOnly");
        bundle.putBoolean("SendSaveBroad", true);
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putString("ThirdPackage", activity.getPackageName());
        Uri uri = FileProvider.getUriForFile(activity, "cn.fentelin.ufile.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Restricts the view intent to the given package, so no chooser appears.
        intent.setPackage(wpsPackage);
        // The MIME type comes from the provider, which maps it from the file's extension.
        intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
