package cn.fentelin.ufile.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that hold androidx fragments; they keep the platform action bar
 * (getActionBar) and the language of the settings.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseActivity.applyLocale(this);
        super.onCreate(savedInstanceState);
    }
}
