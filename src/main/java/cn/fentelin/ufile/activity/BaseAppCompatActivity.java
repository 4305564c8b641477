package cn.fentelin.ufile.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the AppCompat screens (toolbar as support action bar), in the language of the settings.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseActivity.applyLocale(this);
        super.onCreate(savedInstanceState);
    }
}
