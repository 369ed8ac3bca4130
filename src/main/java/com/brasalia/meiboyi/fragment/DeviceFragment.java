/*
 * Shows the user's cameras in a pull-to-refresh list and sends each tap to live video, password
 * entry, reconnection, settings, editing, deletion or a QR code of the device id. refreshDevlist
 * rebuilds the static mDevList from LuPPCSDataCenter, with an attached USB camera first, then
 * online devices, then offline ones, and passes it to the adapter. Message 0 on uiHandler then
 * redraws the list on the main thread. A broadcast receiver registered in initView handles LAN
 * search results and state updates. Search results for ids that are neither ignored nor known to
 * the data center are added automatically, and each state update rebuilds the list.
 */
package com.brasalia.meiboyi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.LuMultiCaptureActivity;
import com.brasalia.meiboyi.activity.VideoActivity;
import com.brasalia.meiboyi.activity.add.ManualActivity;
import com.brasalia.meiboyi.activity.add.MenuActivity;
import com.brasalia.meiboyi.activity.settings.AccPwdActivity;
import com.brasalia.meiboyi.activity.settings.SettingsActivity;
import com.brasalia.meiboyi.fragment.base.BaseFragment;
import com.brasalia.meiboyi.util.UiUtil;
import com.brasalia.meiboyi.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends BaseFragment {

    /**
     * Static list shared by every instance and handed to the adapter. Click positions index
     * straight into it, so its order must match what the adapter shows.
     */
    public static List<LuCameraModel> mDevList = new ArrayList<>();
    /**
     * Device ids the search receiver must not add. initView seeds it from the current list, and
     * the receiver adds each id it registers, so a repeated search result for the same id is
     * ignored.
     */
    static List<String> g_ignoreDevIDArrM = new ArrayList<>();
    public Context m_context = null;
    public String TAG = "DeviceFragment";
    DeviceListAdapter adapter;
    private View rootView;
    private AlertDialog alertMenuDialog;
    private AlertDialog.Builder builder;
    private AlertDialog passwordErrDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isRefreshing = false;
    private ListView deviceLv;
    private LuGeneralReceiver mReceiver = null;
    /**
     * Created without a Looper, so it uses the looper of the thread that builds the fragment,
     * normally the main thread. This lets the worker thread in refreshList ask for a redraw
     * safely.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });
    private String recvDid;
    private boolean isFromRecv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_context = getActivity();
        // The view is inflated only once and kept, so initData, initView and the LAN search run on
        // the first call only.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_device, null);

            initData();
            initView();
            Log.d(TAG, "DeviceFragment ..onCreateView.");

            // initView has already registered the receiver for "g_lanDeviceSearchNotification" by
            // this point, so the handler is in place before the search starts.
            LuPPCSDataCenter.getInstance().searchLanDevice();
        } else {
            // A reused rootView can still be attached to its previous container. It must be
            // detached before it is returned, or adding it again throws IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }


    private void initView() {
        setTitle(getString(R.string.global_device_mine_device), rootView);
        showLeftIcon(rootView, R.mipmap.home_nav_st, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), LuMultiCaptureActivity.class);
                startActivityForResult(it, 0);
            }
        }, getResources().getColor(R.color.title_blue));

        showRightIcon(rootView, R.mipmap.add_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), MenuActivity.class), 0);
            }
        }, getResources().getColor(R.color.title_blue));

        showRight2Icon(rootView, R.mipmap.home_nav_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is set before the launch, so it is already in place when
                // ManualActivity starts.
                ManualActivity.autoStartLanActivity = true;
                startActivityForResult(new Intent(getActivity(), ManualActivity.class), 0);
            }
        }, getResources().getColor(R.color.title_blue));
//        find View
        deviceLv = rootView.findViewById(R.id.device_lv);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources()
                .getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.title_blue), getResources().getColor(R.color.translucent_black));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // refreshList reconnects on a worker thread. For the next 2000 ms isRefreshing is
                // true and item taps are ignored. After that a LAN search starts and the spinner
                // stops.
                refreshList();
                isRefreshing = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter.getInstance().searchLanDevice();
                        isRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        deviceLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes mDevList, the same list the adapter shows.
                initMenuDialog(mDevList.get(position));

                return true;
            }
        });


        adapter = new DeviceListAdapter(getActivity(), new SettingsOnClickListener());
        deviceLv.setAdapter(adapter);


        // The list is built before the ignore set is seeded, so every device already listed,
        // including an attached USB camera, is excluded from auto-adding.
        refreshDevlist();

        synchronized (g_ignoreDevIDArrM) {
            g_ignoreDevIDArrM.clear();
            for (int i = 0; i < mDevList.size(); ++i) {
                g_ignoreDevIDArrM.add(mDevList.get(i).devId);
            }
        }
        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isRefreshing) {
                    return;
                }
                LuCameraModel model = mDevList.get(position);
                // A USB camera opens video directly, whatever its state.
                if (model.isUSBCamera) {
                    gotoVideo(model.p2pId(), true);
                    return;
                }
                // State 2 asks for a password, 0 requests a reconnect, 1 opens video with the P2P
                // id; any other value does nothing.
                int state = model.state();
                switch (state) {
                    case 2:
//                        输入密码
                        initPasswordDialog(model);
                        break;
                    case 0:
                        LuPPCSDataCenter.getInstance().reconnectDevice(model.devId);
                        break;
                    case 1:
                        gotoVideo(model.p2pId(), false);
                        break;
                }

            }
        });

        mReceiver = new LuGeneralReceiver();
        IntentFilter filter = new IntentFilter();
        // 设备搜索结果
        filter.addAction("g_lanDeviceSearchNotification");
        // 设备状态更新
        filter.addAction("LuDeviceStateUpdateIntentAction");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The receiver is bound to the
        // activity context held in m_context, which onDestroy uses to unregister it.
        ContextCompat.registerReceiver(m_context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * The extra "devid" carries the P2P id, not devId. "isUSBDevice" is added only for USB
     * cameras.
     */
    private void gotoVideo(String devid, boolean isUsbDev) {
        Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
        videoIntent.putExtra("devid", devid);
        if (isUsbDev) {
            videoIntent.putExtra("isUSBDevice", true);
        }
        startActivity(videoIntent);
    }

    /**
     * The list is rebuilt right after deletion so the removed device disappears without waiting
     * for a broadcast.
     */
    private void deleteDevice(LuCameraModel camModel) {
        LuPPCSDataCenter.getInstance().deleteDevice(camModel.devId);
        refreshDevlist();
    }

    /**
     * Runs off the main thread, so it does not touch the adapter directly. It only posts message
     * 0, which redraws the current mDevList without rebuilding it.
     */
    private void initDeviceList() {
        LuPPCSDataCenter.getInstance().autoReconnectDevices();

        uiHandler.sendEmptyMessage(0);
    }

    /**
     * The toast appears at once; it does not wait for the background reconnect to finish.
     */
    private void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initDeviceList();
            }
        }).start();

        showMsg(getActivity(), getString(R.string.device_refresh));
    }

    /**
     * The buttons live in the custom layout, not on the builder, so their listeners dismiss
     * through the passwordErrDialog field. That field is assigned after create() and before any
     * click can happen. On OK the typed password is stored on the model before the reconnect is
     * requested.
     */
    private void initPasswordDialog(LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_pwd_error, null);
        EditText passEt = layout.findViewById(R.id.password_et);

        TextView okBtn = layout.findViewById(R.id.ok_btn);
        TextView cancelBtn = layout.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuPPCSDataCenter.getInstance().updateCameraPwd(passEt.getText().toString(), camModel);
                LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                passwordErrDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordErrDialog.dismiss();
            }


        });


        builder.setView(layout);
        passwordErrDialog = builder.create();
        passwordErrDialog.show();
    }

    /**
     * USB cameras get no menu. The settings entry is hidden while the device is offline.
     */
    private void initMenuDialog(LuCameraModel camModel) {
        if (camModel.isUSBCamera) {
            return;
        }
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_device_menu, null);
        TextView nameTv = layout.findViewById(R.id.name_tv);
        TextView deleteBtn = layout.findViewById(R.id.delete_btn);
        TextView modifyBtn = layout.findViewById(R.id.modify_btn);
        TextView reconnectBtn = layout.findViewById(R.id.reconnect_btn);
        TextView settingsBtn = layout.findViewById(R.id.settings_btn);
        TextView qrBtn = layout.findViewById(R.id.qr_btn);
        TextView cancelBtn = layout.findViewById(R.id.cancel_btn);

        nameTv.setText(camModel.camAlias);
        if (!camModel.isOnline()) {
            settingsBtn.setVisibility(View.GONE);
        }
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "----222---gotoSettings");
                gotoSettings(camModel);
                alertMenuDialog.dismiss();
            }
        });

        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reconnect runs on its own thread and the menu closes without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                    }
                }).start();
                alertMenuDialog.dismiss();
            }
        });

        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent manualIntent = new Intent(getActivity(), ManualActivity.class);
                manualIntent.putExtra("devid", camModel.devId);
                startActivityForResult(manualIntent, 1);
                alertMenuDialog.dismiss();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDevice(camModel);
                alertMenuDialog.dismiss();
            }
        });


        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devid = camModel.devId;
                // The menu must be dismissed first, because showDeviceQr reuses the
                // alertMenuDialog field for the QR dialog.
                alertMenuDialog.dismiss();
                showDeviceQr(devid);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertMenuDialog.dismiss();
            }
        });


        builder.setView(layout);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }

    /**
     * The dialog has no buttons, so it closes through the default cancel behaviour. If
     * createQrcode returns null, the image view keeps its layout default.
     */
    private void showDeviceQr(String did) {
        builder = new AlertDialog.Builder(getActivity());
        View layout = View.inflate(getActivity(), R.layout.dialog_device_qr, null);
        ((TextView) layout.findViewById(R.id.id_tv)).setText(did);
        ImageView qrIv = layout.findViewById(R.id.qr_iv);
        Bitmap qrBp = UiUtil.createQrcode(did);
        if (qrBp != null) {
            qrIv.setImageBitmap(qrBp);
        }
        builder.setView(layout);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }

    @Override
    public void onResume() {
        // The list is rebuilt each time the fragment returns to the front, so it matches the data
        // center after the user comes back from another activity.
        refreshDevlist();
        super.onResume();
    }

    private void initData() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String did = arguments.getString("did");
            // A "did" argument shows a wait dialog and remembers the id. isFromRecv is cleared
            // again in onPause.
            if (did != null) {
                UiUtil.showWaitDialog(getActivity(), getString(R.string.wait));
                isFromRecv = true;
                recvDid = did;
            }
        }

    }

    private void gotoSettings(LuCameraModel camModel) {

        Log.d(TAG, "-------gotoSettings");

        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
        settingsIntent.putExtra("devid", camModel.devId);
        startActivity(settingsIntent);
        Log.d(TAG, "-------gotoSettings 222");
    }

    /**
     * Positive opens AccPwdActivity for the device; negative skips to live video using the P2P id.
     */
    private void showModifyPasswordDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.devlist_action_modifypwd_tip);
        builder.setPositiveButton(R.string.global_modify, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent it = new Intent(getActivity(), AccPwdActivity.class);
                it.putExtra("devid", camModel.devId);
                startActivity(it);

            }
        }).setNegativeButton(R.string.global_skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                gotoVideo(camModel.p2pId(), false);
            }
        });
        builder.show();

    }

    /**
     * Sorts by online state while keeping each group in data-center order. For example, with a USB
     * camera attached and devices A (offline), B (online) and C (online), the result is USB, B, C,
     * A.
     */
    private void refreshDevlist() {
        List<LuCameraModel> camList = LuPPCSDataCenter.getInstance().getDevlist();

        List<LuCameraModel> onLineList = new ArrayList<>();
        List<LuCameraModel> offLineList = new ArrayList<>();


        for (int i = 0; i < camList.size(); i++) {
            if (camList.get(i).isOnline()) {
                onLineList.add(camList.get(i));
            } else {
                offLineList.add(camList.get(i));
            }
        }

        // The same list instance is cleared and refilled, so the adapter's reference stays valid.
        mDevList.clear();
//        加入 USB 摄像机 如果连接了的话 插在首位
        if (LuPPCSDataCenter.getInstance().isAttachUSBDevice) {

            mDevList.add(LuPPCSDataCenter.getInstance().mUSBCamModel);
        }
        mDevList.addAll(onLineList);
        mDevList.addAll(offLineList);

        adapter.setData(mDevList);
        uiHandler.sendEmptyMessage(0);

    }

    @Override
    public void onPause() {
        super.onPause();
        isFromRecv = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bottom bar reuses this instance, so its receiver goes only with the screen.
        if (getActivity().isDestroyed()) {
            m_context.unregisterReceiver(mReceiver);
        }
    }

    // 设备搜索与状态更新广播接收器
    class LuGeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_lanDeviceSearchNotification")) {
                String devid = intent.getExtras().getString("devid");
                // Only ids outside the ignore set and unknown to the data center are registered.
                // The id goes into the ignore set before addDevice, so a second notification for
                // it is skipped. The id is passed as both the first and third argument.
                if (!g_ignoreDevIDArrM.contains(devid)) {
                    LuCameraModel cam = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
                    if (cam == null) {

                        g_ignoreDevIDArrM.add(devid);

                        LuPPCSDataCenter.getInstance().addDevice(devid, "123456", devid);
                        refreshDevlist();
                    }
                }

            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                // A state change can move a device between the online and offline groups, so the
                // whole list is rebuilt.
                refreshDevlist();
            }
        }
    }

    class SettingsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The adapter's views carry the device id as their tag. It is read before the switch
            // because both branches need it.
            String devid = (String) v.getTag();
            Log.d(TAG, "clicked view " + v);

            switch (v.getId()) {

                case R.id.setting_time_rl:

                    // Sends {"cmd":"TimeFlag","status":0} to the device. The success toast is
                    // shown as soon as sendUserData returns, without waiting for any reply.
                    JSONObject jsonobj = new JSONObject();

                    try {
                        jsonobj.put("cmd", "TimeFlag");
                        jsonobj.put("status", 0);

                        LuPPCSDataCenter.getInstance().sendUserData(jsonobj, devid);

                        showMsg(getActivity(), getString(R.string.global_operation_succeed));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    // Every other clicked view opens settings, but only when the device is online;
                    // otherwise the offline toast is shown.
                    LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
                    if (camModel.isOnline()) {
                        gotoSettings(camModel);
                    } else {
                        showMsg(getActivity(), getString(R.string.device_offline_tip));
                    }
                    break;
            }

        }

    }

}
