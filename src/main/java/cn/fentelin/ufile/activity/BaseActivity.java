package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;

import cn.fentelin.ufile.util.Configurations;

/**
 * Base of the screens that use the platform action bar. Each screen is shown in the language
 * chosen in the settings (Configurations.getCurLocale).
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyLocale(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Also used by BaseFragmentActivity and BaseAppCompatActivity.
     */
    static void applyLocale(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(Configurations.getCurLocale(context));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The folder pickers' action bar (action_bar_move_copy): the title, cancel, and a back arrow that
     * starts hidden. Returns the back arrow, or null when the screen has no action bar.
     */
    protected ImageView initMoveCopyActionBar(int titleResId, View.OnClickListener listener) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy, new LinearLayout(this), false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(view);
        ((TextView) view.findViewById(R.id.tv_title)).setText(titleResId);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_action);
        iv_back.setVisibility(View.GONE);
        iv_back.setOnClickListener(listener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        return iv_back;
    }
}
