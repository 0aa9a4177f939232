/*
 * Shows the settings fragment full screen, locked to portrait, under a custom action bar titled
 * "Настройки". Both exits, the action bar view's click listener and the back key, set RESULT_OK
 * before finishing, so MainActivity reloads its title pager on return.
 */
package com.ixlelia.vesti.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.customViews.ActionBarView;
import com.ixlelia.vesti.fragments.PrefFragment;

public class PrefActivity extends AppCompatActivity {
    ActionBarView actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.prefContainer, PrefFragment.NewInstance()).commit();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        actionBarView = new ActionBarView(this,
                "Настройки", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefActivity.this.setResult(RESULT_OK);
                finish();
            }
        }, null);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarView);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
