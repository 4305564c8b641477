/*
 * Lets the user pick one of three languages and applies the choice only when Save in the custom
 * action bar is tapped. initViews marks the item that matches Configurations.getLanguage() and
 * seeds newLanguage with that value. Each tap goes through onSelected, which clears the other two
 * items and records the pending value in newLanguage. Save compares that value with the current
 * language: an unchanged one just closes the screen, and a changed one that
 * Configurations.setLanguage accepts restarts the app from ActivityMain.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

import com.githang.statusbar.StatusBarCompat;

public class ActivityLanguage extends BaseActivity implements ViewSettingItemSelection.OnSelectedListener {
    private     ViewSettingItemSelection       item_english;
    private     ViewSettingItemSelection       item_simple_chinese;
    private     ViewSettingItemSelection       item_traditional_chinese;
    /**
     * Pending choice, written by onSelected and read by the Save handler. It starts equal to the
     * current language, so Save without any tap only closes the screen.
     */
    private     int     newLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        initViews();
    }

    private void initActionBar(){
        ActionBar actionBar = getActionBar();
        // When there is no action bar, neither Save nor the back icon gets a listener.
        if (actionBar != null){
            View layout = LayoutInflater.from(this).inflate(R.layout.action_bar_settings_language,
                    new FrameLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(layout);

            TextView tv_save = (TextView) layout.findViewById(R.id.tv_save);
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: the current language is English and the user taps simplified
                    // Chinese, so newLanguage becomes LANGUAGE_SIMPLE_CHINESE. The values differ,
                    // so setLanguage is tried. If it returns false, the screen stays open with the
                    // new item still marked.
                    if (newLanguage != Configurations.getLanguage()) {
                        if (Configurations.setLanguage(newLanguage, ActivityLanguage.this)) {
                            reStart();
                        }
                    } else {
                        finish();
                    }
                }
            });

            ImageView iv_back = (ImageView) layout.findViewById(R.id.action_bar_language_iv_back);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLanguage.this.finish();
                }
            });
        }
    }

    private void initViews() {
        item_english = (ViewSettingItemSelection) findViewById(R.id.setting_item_english);
        item_simple_chinese = (ViewSettingItemSelection) findViewById(R.id.setting_item_simple_chinese);
        item_traditional_chinese = (ViewSettingItemSelection) findViewById(R.id.setting_item_traditional_chinese);
        // Any other value selects 繁體中文.
        if(Configurations.getLanguage()== Configurations.LANGUAGE_ENGLISH){
            item_english.setItemSelected(true);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(false);
        } else if (Configurations.getLanguage() == Configurations.LANGUAGE_SIMPLE_CHINESE) {
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(true);
            item_traditional_chinese.setItemSelected(false);
        } else {
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(true);
        }

        item_english.setOnSelectedListener(this);
        item_simple_chinese.setOnSelectedListener(this);
        item_traditional_chinese.setOnSelectedListener(this);

        // Seeded after the marks are set, so newLanguage and the marked item agree before any tap.
        newLanguage = Configurations.getLanguage();
    }

    /**
     * Starts ActivityMain first. finishAffinity then closes this activity and the activities below
     * it in the same task, so the fresh ActivityMain is what remains.
     */
    private void reStart() {
        Intent i = new Intent(this, ActivityMain.class);
        startActivity(i);
        finishAffinity();
        finish();
    }

    /**
     * 语言切换的逻辑是这样的：点击哪个语言按钮就把哪个按钮选中，点击保存后，语言才真正切换
     *         也就是每次进入语言的界面，选中哪个按钮是根据当前的语言来确定的。
     * @param view
     */
    @Override
    public void onSelected(View view) {
        // Only the other two items are cleared here; the tapped item's own mark is not set in this
        // method.
        switch (view.getId()) {
            // A view id that matches none of the three cases falls through the switch and leaves
            // newLanguage unchanged.
            case R.id.setting_item_english:
                item_simple_chinese.setItemSelected(false);
                item_traditional_chinese.setItemSelected(false);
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
                // initViews shows any value other than English and simplified Chinese as
                // traditional Chinese, so this value maps back to this item.
                newLanguage = Configurations.LANGUAGE_TRADITIONAL_CHINESE;
                break;
        }
    }
}
