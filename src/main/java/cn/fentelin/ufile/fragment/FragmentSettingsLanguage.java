/*
 * Language picker with three exclusive rows, whose choice is held in newLanguage until Save is
 * tapped in a custom action bar. Save either stores a changed language and restarts ActivityMain,
 * or, when nothing changed, removes this fragment and shows the settings fragment again. The back
 * icon only forwards to a BackImgCallback set by the host, and does nothing if none was set. The
 * action bar is installed once from onCreateView, after newLanguage is seeded with the stored
 * language.
 */
package cn.fentelin.ufile.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

import java.util.List;

public class FragmentSettingsLanguage extends Fragment implements ViewSettingItemSelection.OnSelectedListener {

    private ViewSettingItemSelection item_english, item_simple_chinese, item_traditional_chinese;
    /**
     * Pending choice that is not yet saved. It starts as the stored language and is compared
     * against it on Save.
     */
    private int newLanguage;
    private View view;
    private BackImgCallback backImgCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_language, container, false);
        item_english = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_english);
        item_simple_chinese = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_simple_chinese);
        item_traditional_chinese = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_traditional_chinese);

        // Any stored value other than English or simplified Chinese selects traditional Chinese.
        if(Configurations.getLanguage() == Configurations.LANGUAGE_ENGLISH){
            item_english.setItemSelected(true);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(false);
        }
        else if(Configurations.getLanguage() == Configurations.LANGUAGE_SIMPLE_CHINESE){
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(true);
            item_traditional_chinese.setItemSelected(false);
        }
        else{
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(true);
        }

        item_english.setOnSelectedListener(this);
        item_simple_chinese.setOnSelectedListener(this);
        item_traditional_chinese.setOnSelectedListener(this);

        // Seeded before the action bar is installed, so pressing Save with no tap counts as
        // unchanged and takes the return path, not a restart.
        newLanguage = Configurations.getLanguage();
        changeActionBar();

        return view;
    }

    @Override
    public void onSelected(View view) {
        switch (view.getId()){
            case R.id.setting_item_english:
                item_simple_chinese.setItemSelected(false);
                item_traditional_chinese.setItemSelected(false);
                // Only the pending value changes. Nothing is saved until Save is pressed in the
                // action bar.
                newLanguage = Configurations.LANGUAGE_ENGLISH;
                break;
            case R.id.setting_item_simple_chinese:
                item_english.setItemSelected(false);
                item_traditional_chinese.setItemSelected(false);
                newLanguage = Configurations.LANGUAGE_SIMPLE_CHINESE;
                break;
            case R.id.setting_item_traditional_chinese:
                item_english.setItemSelected(false);
                item_simple_chinese.setItemSelected(false);
                newLanguage = Configurations.LANGUAGE_TRADITIONAL_CHINESE;
                break;
        }
    }
    /**
     * Finishes the host and starts ActivityMain with FLAG_ACTIVITY_CLEAR_TOP, so the screens are
     * rebuilt after the new language has been stored.
     */
    private void reStart(){
        getActivity().finish();
        Intent i = new Intent(getActivity(), ActivityMain.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    public void changeActionBar() {
        // Uses the platform ActionBar. If getActionBar() returns null, no Save or back controls
        // are installed and this fragment offers no way to save.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The throwaway FrameLayout, with attach set to false, lets the inflater give the
            // layout's root layout params without adding it to any parent.
            View customView = inflater.inflate(R.layout.action_bar_settings_language, new FrameLayout(getActivity()), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            TextView tv_save = (TextView)customView.findViewById(R.id.tv_save);
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(newLanguage != Configurations.getLanguage()) {
                        Configurations.setLanguage(newLanguage, getActivity());
                        reStart();
                    }else {
                        FragmentManager fragmentManager = getFragmentManager();
                        List<Fragment> fragments = fragmentManager.getFragments();
                        // Only the first fragment in the manager's list is checked. If it is not a
                        // FragmentSettings, Save with no change does nothing and this fragment
                        // stays on screen.
                        if (fragments.size() > 0 && fragments.get(0) instanceof FragmentSettings) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // The removal and the show are committed in one transaction, so the
                            // settings screen reappears as this one goes.
                            fragmentTransaction.remove(FragmentSettingsLanguage.this);
                            fragmentTransaction.show(fragments.get(0));
                            fragmentTransaction.commit();
                        }
                    }
                }
            });
            ImageView iv_back = (ImageView)customView.findViewById(R.id.action_bar_language_iv_back);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null callback makes the back icon do nothing.
                    if(backImgCallback != null){
                        backImgCallback.back();
                    }
                }
            });
        }
    }

    public void setBackImgCallback(BackImgCallback backImgCallback) {
        this.backImgCallback = backImgCallback;
    }

    /**
     * Implemented by the host to handle the back icon. The fragment itself never navigates back.
     */
    public interface BackImgCallback{
        public void back();
    }

}
