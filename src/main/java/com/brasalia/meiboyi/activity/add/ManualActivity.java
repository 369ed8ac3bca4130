/*
 * Saves a new camera to the data center, or edits the name and password of the camera whose id
 * arrives in the devid extra. A new id has its dashes removed before it is added; in edit mode the
 * id field is locked and only changed values are written. When autoStartLanActivity is set, a LAN
 * search fills the empty id field with the first reported id that is not already saved. The search
 * receiver stays registered until onDestroy.
 */
package com.brasalia.meiboyi.activity.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSSession;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds a camera by id, password and name; with a "devid" extra it edits that camera's name and
 * password. With autoStartLanActivity set it searches the LAN and fills in the first new id.
 */
public class ManualActivity extends BaseActivity {
    /**
     * One-shot: onCreate clears it before searching, so it must be set again for the next opening
     * to search.
     */
    public static boolean autoStartLanActivity = false;

    private EditText idEt;
    private EditText pwdEt;
    private EditText nameEt;
    private LuCameraModel camModel;
    private BroadcastReceiver lanReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manual);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.manual_title));
        idEt = findViewById(R.id.id_et);
        pwdEt = findViewById(R.id.pwd_et);
        nameEt = findViewById(R.id.name_et);
        LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
        camModel = dataCenter.camModelForDevID(getIntent().getStringExtra("devid"));
        // A model found for the extra puts the screen in edit mode.
        if (camModel != null) {
            idEt.setText(camModel.devId);
            idEt.setEnabled(false);
            pwdEt.setText(camModel.camPwd);
            nameEt.setText(camModel.camAlias);
        } else if (autoStartLanActivity) {
            autoStartLanActivity = false;
            startLanSearch(dataCenter);
        }
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void startLanSearch(LuPPCSDataCenter dataCenter) {
        // Taken now: the device page may save a found camera before this screen hears of it.
        final Set<String> savedIds = new HashSet<>();
        for (LuCameraModel saved : dataCenter.getDevlist()) {
            savedIds.add(saved.devId);
        }
        lanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String devid = intent.getStringExtra("devid");
                // Only an empty field is filled, so the first new id wins and an id the user typed
                // is never overwritten.
                if (idEt.length() == 0 && !savedIds.contains(devid)) {
                    idEt.setText(devid);
                }
            }
        };
        // Not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(this, lanReceiver,
                new IntentFilter(LuPPCSDataCenter.g_lanDeviceSearchNotification),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        dataCenter.searchLanDevice();
    }

    private void save() {
        String id = idEt.getText().toString().trim();
        // The password is not trimmed, so surrounding spaces stay part of it.
        String pwd = pwdEt.getText().toString();
        String name = nameEt.getText().toString();
        if (id.isEmpty()) {
            showMsg(this, getString(R.string.manual_id_empty));
            return;
        }
        LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
        if (camModel == null) {
            id = LuPPCSSession.convertToVirtualDevID(id);
            // A blank name falls back to the id, e.g. ABCD-123456-EFGHI with no name is saved as
            // ABCD123456EFGHI under the name ABCD123456EFGHI.
            dataCenter.addDevice(id, pwd, name.trim().isEmpty() ? id : name);
        } else {
            // Only changed fields reach the data center; in this mode the id serves only for the
            // empty check.
            if (!name.equals(camModel.camAlias)) {
                dataCenter.updateCameraAlias(name, camModel);
            }
            if (!pwd.equals(camModel.camPwd)) {
                dataCenter.updateCameraPwd(pwd, camModel);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only when the LAN search ran.
        if (lanReceiver != null) {
            unregisterReceiver(lanReceiver);
        }
        super.onDestroy();
    }
}
