/*
 * Loads the camera named by the devid extra and wires four buttons to one click handler. Renaming
 * runs at once on the main thread through the data center. The password button opens
 * AccPwdActivity with the same devid. Reboot runs directly, while factory reset runs only after a
 * confirm dialog. Both go through runCommand on a worker thread, which shows a success toast when
 * the command returns.
 */
package com.brasalia.meiboyi.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;
import com.brasalia.meiboyi.util.UiUtil;

/**
 * Settings of one camera ("devid" extra): rename, change password, reboot, factory reset.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private LuCameraModel camModel;
    private EditText nameEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_title));
        camModel = LuPPCSDataCenter.getInstance().camModelForDevID(getIntent().getStringExtra("devid"));
        ((TextView) findViewById(R.id.id_tv)).setText(camModel.devId);
        nameEt = findViewById(R.id.name_et);
        nameEt.setText(camModel.camAlias);
        // All four buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        for (int id : new int[]{R.id.rename_btn, R.id.pwd_btn, R.id.reboot_btn, R.id.reset_btn}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        final LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
        final String devid = camModel.devId;
        switch (v.getId()) {
            case R.id.rename_btn:
                dataCenter.updateCameraAlias(nameEt.getText().toString(), camModel);
                // Rewrites the field from the model, so it shows the alias as the data center
                // stored it.
                nameEt.setText(camModel.camAlias);
                showMsg(this, getString(R.string.global_operation_succeed));
                break;
            case R.id.pwd_btn:
                // Passes the id on, because AccPwdActivity looks the camera up again by it.
                startActivity(new Intent(this, AccPwdActivity.class).putExtra("devid", devid));
                break;
            case R.id.reboot_btn:
                runCommand(new Runnable() {
                    @Override
                    public void run() {
                        dataCenter.rebootDevice(devid);
                    }
                });
                break;
            case R.id.reset_btn:
                // Cancel only closes the dialog and sends nothing; OK starts the reset.
                UiUtil.showConfirmDialog(this, getString(R.string.global_tip),
                        getString(R.string.settings_reset_tip), new UiUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                runCommand(new Runnable() {
                                    @Override
                                    public void run() {
                                        dataCenter.resetDevice(devid);
                                    }
                                });
                            }
                        });
                break;
        }
    }

    /** Talks to the camera off the main thread, then says it is done. */
    private void runCommand(final Runnable command) {
        // Each click gets its own thread. The toast is posted back with runOnUiThread so it is
        // shown from the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                command.run();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMsg(SettingsActivity.this, getString(R.string.global_operation_succeed));
                    }
                });
            }
        }).start();
    }
}
