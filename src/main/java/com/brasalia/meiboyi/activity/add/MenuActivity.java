package com.brasalia.meiboyi.activity.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;

/**
 * The add-camera menu: by id, or by a LAN search that fills the id in ManualActivity.
 */
public class MenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_menu);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.menu_add_title));
        findViewById(R.id.add_id_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual(false);
            }
        });
        findViewById(R.id.add_lan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual(true);
            }
        });
    }

    private void openManual(boolean lanSearch) {
        ManualActivity.autoStartLanActivity = lanSearch;
        startActivity(new Intent(this, ManualActivity.class));
        // The device page comes back once the camera is saved.
        finish();
    }
}
