/*
 * Shows how much disk the image loader's cache uses, with a row and a button that each clear it
 * after a confirmation dialog. refreshContent reads the cached size through the ImageLoader
 * singleton, formats it with FileUtil and writes it into the row. It runs once when the view is
 * created and again after every clear. clearAllCaches and clearImageCaches both call
 * removeAllCachedImages, so the two actions have the same effect. Their boolean results are not
 * used.
 */
package cn.fentelin.ufile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.dialog.DialogAlert;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

public class FragmentSettingsCache extends Fragment implements View.OnClickListener, ViewSettingItemNavigation.OnNavigatedListener {

    private ViewSettingItemNavigation item_cache;
    private Button btn_clear_all;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_clear_cache, container, false);

        item_cache = (ViewSettingItemNavigation) view.findViewById(R.id.setting_item_image_cache);
        btn_clear_all = (Button) view.findViewById(R.id.btn_clear_all);

        item_cache.setOnNavigatedListener(this);
        btn_clear_all.setOnClickListener(this);

        // The size is read only here and after a clear. No onResume refresh exists, so changes
        // made elsewhere show only when the view is recreated.
        refreshContent();
        return view;
    }

    private void refreshContent() {
        String size = FileUtil.getSizeFormat(ImageLoader.getInstance().getCachedImageSize());
        item_cache.setContent(size);
    }

    @Override
    public void onNavigated(View view) {
        switch (view.getId()){
            case R.id.setting_item_image_cache:
                new DialogAlert.Builder(getContext())
                        .setTitle(R.string.settings_confirm_clear_image_cache)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                clearImageCaches();
                                // Reloads the size so the row shows what remains after the
                                // removal.
                                refreshContent();
                            }
                        })
                        .show();
                break;
        }
    }
    private boolean clearAllCaches(){
        // Returns the loader's result, which onClick ignores.
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    private boolean clearImageCaches() {
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_clear_all:
                new DialogAlert.Builder(getContext())
                        .setTitle(R.string.settings_confirm_clear_all_caches)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                clearAllCaches();
                                // Same refresh as after clearing the image cache, since the
                                // removal call is identical.
                                refreshContent();
                            }
                        })
                        .show();
                break;
        }
    }

}
