package cn.fentelin.ufile.activity;

import android.os.Bundle;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.fragment.FragmentSettingsIdentifier;

import com.githang.statusbar.StatusBarCompat;

/**
 * Server identifier screen: hosts FragmentSettingsIdentifier, which stores the choice (IP or
 * alias) as soon as it is tapped.
 */
public class ActivityIdentifier extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        ActivityPolicy.initActionBar(this, R.string.settings_identifier);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentSettingsIdentifier()).commit();
        }
    }
}
