/*
 * Settings screen that routes each navigation row to its own activity and keeps two toggles,
 * wifi-only and a local HTTP service, in step with stored configuration. refreshContent reloads
 * every shown value from Configurations; it runs on resume, when the fragment is shown again after
 * being hidden, and after a restore to defaults. The HTTP service control is built once in
 * onCreateView, and the toggle starts or stops it. Its error callback does not touch the views
 * itself: it sends a message to mHandler, which resets the toggle and its title. httpservice_isrun
 * is this instance's only record of whether the service was started, and refreshContent reads it
 * to set the toggle.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityAbout;
import cn.fentelin.ufile.activity.ActivityClearCache;
import cn.fentelin.ufile.activity.ActivityContactsBackupShare;
import cn.fentelin.ufile.activity.ActivityDeclare;
import cn.fentelin.ufile.activity.ActivityIdentifier;
import cn.fentelin.ufile.activity.ActivityLanguage;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivitySetDefaultShowingDir;
import cn.fentelin.ufile.activity.ActivityVideoHistory;
import cn.fentelin.ufile.backup.client.ActivityBackupEntry;
import cn.fentelin.ufile.backup.client.ActivityContactsBackupAccount;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemToggle;

import java.util.Random;

import org.lorrenia.ws.Constants;
import org.lorrenia.ws.serv.WebServer;
import org.lorrenia.ws.ui.PreferActivity;
import org.lorrenia.ws.util.HttpServiceControl;

public class FragmentSettings extends Fragment implements View.OnClickListener, ViewSettingItemNavigation.OnNavigatedListener, ViewSettingItemToggle.OnToggleListener {

    /**
     * Row widgets bound in onCreateView. Every listener call and refreshContent assumes they are
     * non-null, so none of them may run before the view is created.
     */
    private ViewSettingItemNavigation item_backup, item_backup_contacts, item_backup_share,item_video_history, item_cache, item_init_dir, item_identifier, item_language, item_declare, item_about;
    private ViewSettingItemToggle item_wifi;
    private ViewSettingItemToggle item_httpservice;
    private Button btn_restore_default;
    private View view;
    /**
     * Created in onCreateView and only started or stopped through the item_httpservice toggle in
     * onToggle.
     */
    private HttpServiceControl httpServiceControl;
    /**
     * Set true right after start() returns while wifi is available. Cleared by a stop from the
     * toggle or by the service's onError callback. It lives only in this fragment instance, so it
     * does not read the service's real state.
     */
    private Boolean httpservice_isrun = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        item_backup = (ViewSettingItemNavigation) view.findViewById(R.id.item_backup);
        item_backup_contacts = (ViewSettingItemNavigation) view.findViewById(R.id.item_backup_contacts);
        item_backup_share = (ViewSettingItemNavigation) view.findViewById(R.id.item_backup_share);
        item_video_history = (ViewSettingItemNavigation) view.findViewById(R.id.item_video_history);
        item_init_dir = (ViewSettingItemNavigation) view.findViewById(R.id.item_init_dir);
        item_wifi = (ViewSettingItemToggle) view.findViewById(R.id.item_wifi);
        item_httpservice = (ViewSettingItemToggle) view.findViewById(R.id.item_httpservice);
        item_identifier = (ViewSettingItemNavigation) view.findViewById(R.id.item_identifier);
        item_language = (ViewSettingItemNavigation) view.findViewById(R.id.item_language);
        item_cache = (ViewSettingItemNavigation) view.findViewById(R.id.item_cache);
        item_declare = (ViewSettingItemNavigation) view.findViewById(R.id.item_declare);
        item_about = (ViewSettingItemNavigation) view.findViewById(R.id.item_about);
        btn_restore_default = (Button) view.findViewById(R.id.btn_restore_default);

        item_backup.setOnNavigatedListener(this);
        item_backup_contacts.setOnNavigatedListener(this);
        item_backup_share.setOnNavigatedListener(this);
        item_video_history.setOnNavigatedListener(this);
        item_wifi.setOnToggleListener(this);
        item_httpservice.setOnToggleListener(this);
        item_cache.setOnNavigatedListener(this);
        item_init_dir.setOnNavigatedListener(this);
        item_identifier.setOnNavigatedListener(this);
        item_language.setOnNavigatedListener(this);
        item_declare.setOnNavigatedListener(this);
        item_about.setOnNavigatedListener(this);
        btn_restore_default.setOnClickListener(this);
        // Only onError reacts. onStarted and onStopped are empty, so a start is treated as
        // successful as soon as start() returns, and the running flag is set then in onToggle.
        httpServiceControl = new HttpServiceControl(getActivity().getPackageName(), getContext(),
                new WebServer.OnWebServListener() {
                    @Override
                    public void onStarted() {}

                    @Override
                    public void onError(int errortype) {
                        httpservice_isrun = false;
                        // Picks a new port in the range 1024 to 8887, since nextInt's bound is
                        // exclusive.
                        Constants.Config.PORT = 1024 + new Random().nextInt(8888 - 1024);
                        // Runs after the new port is written to Constants.Config.PORT, before the
                        // UI is told about the failure.
                        PreferActivity.restoreAll();
                        // what 0 is the one code mHandler handles: it shows the retry toast and
                        // puts the toggle back to off.
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                    @Override
                    public void onStopped() {}
                });
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding a fragment in a transaction does not call onResume, so the values and
        // the action bar are refreshed here when it becomes visible. The cast requires the host
        // activity to be ActivityMain.
        if(!hidden) {
            refreshContent();
            ((ActivityMain) getActivity()).switchActionBar();
        }
    }
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment. For what 0 it shows the retry toast, restores the default
     * service title that replaced the address, and sets the toggle off. Any other code is ignored.
     */
    public Handler mHandler = new Handler() {

        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0) {
                toast(getContext().getResources().getString(R.string.task_retry));
                item_httpservice.settitle(getString(R.string.httpservice));
                item_httpservice.setValue(false);
            }
        }
    };
    private void toast(String str){
        Toast.makeText(getContext(), str,Toast.LENGTH_SHORT).show();
    }
    /**
     * Shows the default folder with a readable root. If the path starts with the internal root's
     * namePath, that prefix is swapped for the internal storage label. Only if that fails and an
     * sd card exists is the sd card root tried the same way. For example, with internal root R,
     * the path R/Download shows as the internal storage label followed by /Download. A path
     * matching neither root is shown as stored.
     */
    public void refreshContent(){
        String path = Configurations.getDefaultLocalRootPath();
        if(path.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())){
            path = path.replaceFirst(MyLocalHostServer.getInstance().getInternalRootDir().namePath(),
                    getActivity().getString(R.string.internal_storage));
        }else if(MyLocalHostServer.getInstance().isHasSdcard()){
            if (path.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())){
                path = path.replaceFirst(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(),
                        getActivity().getString(R.string.sdcard));
            }
        }
        // An empty stored path, which is what a restore to defaults writes, shows the modify label
        // instead of a blank row.
        if ("".equals(path)) {
            path = getActivity().getString(R.string.modify);
        }
        item_init_dir.setContent(path);
        item_wifi.toggleValue(Configurations.isWifiOnly());
        // Reflects this instance's flag, not a query of the running service.
        item_httpservice.toggleValue(httpservice_isrun);
        // Any value other than IP is shown as alias.
        item_identifier.setContent(Configurations.getServerIdentifier() == Configurations.SERVER_IDENTIFY_IP ?
                R.string.settings_identifier_ip : R.string.settings_identifier_alias);
        // Simplified Chinese is the fallback, so any unlisted value shows it too.
        int languageId = R.string.settings_simple_chinese;
        switch (Configurations.getLanguage()) {
            case Configurations.LANGUAGE_ENGLISH:
                languageId = R.string.settings_english;
                break;
            case Configurations.LANGUAGE_SIMPLE_CHINESE:
                break;
            case Configurations.LANGUAGE_TRADITIONAL_CHINESE:
                languageId = R.string.settings_traditional_chinese;
                break;
        }
        item_language.setContent(languageId);
    }

    @Override
    public void onNavigated(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.item_backup:
                intent = new Intent(getContext(), ActivityBackupEntry.class);
                startActivity(intent);
                break;
            case R.id.item_backup_contacts:
                intent = new Intent(getContext(), ActivityContactsBackupAccount.class);
                startActivity(intent);
                break;
            case R.id.item_backup_share:
                intent = new Intent(getContext(), ActivityContactsBackupShare.class);
                startActivity(intent);
                break;
            case R.id.item_video_history:
                intent = new Intent(getContext(), ActivityVideoHistory.class);
                startActivity(intent);
                break;
            case R.id.item_cache:
                intent = new Intent(getContext(), ActivityClearCache.class);
                startActivity(intent);
                break;
            case R.id.item_init_dir:
                intent = new Intent(getActivity(), ActivitySetDefaultShowingDir.class);
                startActivity(intent);
                break;
            case R.id.item_identifier:
                intent = new Intent(getActivity(), ActivityIdentifier.class);
                startActivity(intent);
                break;
            case R.id.item_language:
                intent = new Intent(getContext(), ActivityLanguage.class);
                startActivity(intent);
                break;
            case R.id.item_declare:
                intent = new Intent(getContext(), ActivityDeclare.class);
                startActivity(intent);
                break;
            case R.id.item_about:
                intent = new Intent(getContext(), ActivityAbout.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onToggle(View view, boolean bool) {
        switch (view.getId()){
            case R.id.item_wifi:
                // Turning wifi-only off needs confirmation, but turning it on is saved at once.
                // Both dialog callbacks set the toggle from the stored value. A cancel therefore
                // flips the row back to on, because nothing was saved.
                if (!bool) {
                    //show dialog
                    new DialogAlert.Builder(getContext(), R.style.customizedEditTextDialog)
                            .setTitle(R.string.warning)
                            .showSubTitle(R.string.network_allow_none_wifi)
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    Configurations.setWifiOnly(false, getContext());
                                    // Re-reads the setting rather than using false, so the row
                                    // shows what was actually stored.
                                    item_wifi.toggleValue(Configurations.isWifiOnly());
                                }
                            })
                            .setCancelCallback(new DialogAlert.CancelCallback() {
                                @Override
                                public void cancel() {
                                    item_wifi.toggleValue(Configurations.isWifiOnly());
                                }
                            })
                            .show();

                } else {
                    Configurations.setWifiOnly(bool, getActivity());
                }
                break;
            case  R.id.item_httpservice:
                // The service starts only while wifi is available. The title then shows the
                // service address from getaddress(). Without wifi, the toggle is pushed back to
                // off and the flag stays false.
                if (bool) {
                    if (NetworkUtil.isWifiAvailable(getContext())) {
                        httpServiceControl.start();
                        item_httpservice.settitle(httpServiceControl.getaddress());
                        httpservice_isrun = bool;
                    } else {
                        toast(getContext().getResources().getString(R.string.network_wifi_unavailable));
                        item_httpservice.setValue(false);
                    }
                } else {
                    // stop() is called only if this instance started the service. Turning the
                    // toggle off after a refused start or after onError therefore does nothing.
                    if (httpservice_isrun) {
                        httpServiceControl.stop();
                        item_httpservice.settitle(getString(R.string.httpservice));
                        httpservice_isrun = false;
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_restore_default:
                new DialogAlert.Builder(getContext())
                        .setTitle(R.string.settings_confirm_restore_default)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                Configurations.setServerIdentifier(Configurations.SERVER_IDENTIFY_IP, getActivity());
                                Configurations.setWifiOnly(true, getActivity());
                                Configurations.setDefaultLocalRootPath("", getActivity());
                                refreshContent();
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values may have been changed in the activities opened from this screen, so they are
        // reloaded on every return.
        refreshContent();
    }
}
