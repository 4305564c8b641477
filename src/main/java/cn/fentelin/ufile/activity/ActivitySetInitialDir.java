/*
 * Shows the activity_set_initial_dir screen under a custom action bar whose icon closes the
 * activity.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.fentelin.ufile.R;

import com.githang.statusbar.StatusBarCompat;

public class ActivitySetInitialDir extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_initial_dir);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);

        initActionBar();
        initView();
    }

    /**
     * When getActionBar returns null, no custom view or close icon is installed.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.action_bar_initial_dir, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(v);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_action);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * The scroll is posted so it runs after layout, when fullScroll can bring the path bar's right
     * end into view.
     */
    private void initView() {
        final HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.hs_dir);
        hs.post(new Runnable() {
            @Override
            public void run() {
                hs.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
    }
}
