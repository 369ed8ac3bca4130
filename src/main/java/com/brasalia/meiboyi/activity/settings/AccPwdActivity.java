/*
 * Checks the form on the main thread, then talks to the camera on a new thread: the old password
 * is verified, SetDevPwd is sent, and only an accepted reply updates the app's stored password.
 * The outcome is a single string id that is shown as a toast on the main thread. The screen closes
 * only on success, so a failed attempt can be repeated.
 */
package com.brasalia.meiboyi.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes a camera's password ("devid" extra): the old one is checked on the camera, the new one
 * is set there (SetDevPwd) and then saved in the app.
 */
public class AccPwdActivity extends BaseActivity {

    private LuCameraModel camModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_acc_pwd);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_change_pwd));
        // Looked up once here; both the check and the save use this model's devId.
        camModel = LuPPCSDataCenter.getInstance().camModelForDevID(getIntent().getStringExtra("devid"));
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = text(R.id.old_pwd_et);
                String newPwd = text(R.id.new_pwd_et);
                // The checks run in this order: an empty new password, then a mismatch with the
                // repeat field. The old password may be empty; only the camera judges it.
                if (newPwd.isEmpty()) {
                    showMsg(AccPwdActivity.this, getString(R.string.acc_pwd_empty));
                } else if (!newPwd.equals(text(R.id.new_pwd2_et))) {
                    showMsg(AccPwdActivity.this, getString(R.string.acc_pwd_mismatch));
                } else {
                    changePassword(oldPwd, newPwd);
                }
            }
        });
    }

    /**
     * Returns "" for an empty field, so the checks above need no null test.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /** Waits for the camera's answers off the main thread. */
    private void changePassword(final String oldPwd, final String newPwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
                // The message narrows as each step passes: a wrong old password keeps this one, a
                // right one moves to failed, and only an accepted reply reaches succeeded.
                int msgId = R.string.acc_pwd_wrong_old;
                if (dataCenter.checkDevicePwd(camModel.devId, oldPwd) == 0) {
                    msgId = R.string.global_operation_failed;
                    try {
                        JSONObject cmd = new JSONObject().put("cmd", "SetDevPwd")
                                .put("oldpwd", oldPwd).put("newpwd", newPwd);
                        JSONObject reply = dataCenter.sendUserData(cmd, camModel.devId, true);
                        // A missing reply, or one without a result, counts as failure because
                        // optInt then gives -1. A result of 0 or more is taken as accepted.
                        if (reply != null && reply.optInt("result", -1) >= 0) {
                            // The app's copy changes only after the camera has taken the new
                            // password.
                            dataCenter.updateCameraPwd(newPwd, camModel);
                            msgId = R.string.global_operation_succeed;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final int shownId = msgId;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMsg(AccPwdActivity.this, getString(shownId));
                        if (shownId == R.string.global_operation_succeed) {
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
