/*
 * Shows the privacy policy text from an asset chosen by the app's language setting, and provides
 * the back-arrow action bar that ActivityIdentifier also uses.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.AssetUtil;
import cn.fentelin.ufile.util.Configurations;

import com.githang.statusbar.StatusBarCompat;

/**
 * 隐私政策界面
 */
public class ActivityPolicy extends BaseActivity {

    /**
     * Indexed by the language code: 0 English, 1 simplified Chinese, 2 traditional Chinese.
     */
    private static final String[] POLICY_ASSETS = {"policy_english.txt", "policy_chinese_simple.txt", "policy_chinese_traditional.txt"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same scrolling text screen as the user agreement.
        setContentView(R.layout.activity_declare);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar(this, R.string.about_privacy);
        TextView tv_policy = (TextView) findViewById(R.id.tv_declare);
        // Configurations.getLanguage() must return 0, 1 or 2 to pick one of the three assets.
        tv_policy.setText(AssetUtil.readAsset(this, POLICY_ASSETS[Configurations.getLanguage()]));
    }

    /**
     * The action bar with a back arrow and a title; ActivityIdentifier uses it too.
     */
    static void initActionBar(final Activity activity, int titleId) {
        ActionBar actionBar = activity.getActionBar();
        // Themes without an action bar give null, and the screen then has no title or back arrow.
        if (actionBar != null) {
            // Inflating against a throwaway FrameLayout without attaching to it gives the custom
            // view its layout params.
            View layout = LayoutInflater.from(activity).inflate(R.layout.action_bar_title_navi, new FrameLayout(activity), false);
            // Shows the custom view only, so the default title and home icon are hidden.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(layout);
            ImageView ivBack = (ImageView) layout.findViewById(R.id.iv_action);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow just finishes the activity that was passed in.
                    activity.finish();
                }
            });
            TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
            tvTitle.setText(titleId);
        }
    }
}
