package cn.fentelin.ufile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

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
}
