/*
 * Draws one row per camera model in the list given to setData. Every view is filled again on each
 * getView, so a recycled row carries nothing over. The state text comes from LuDeviceStateCenter,
 * and the picture is decoded from the camera's preview file at each bind. The two buttons pass the
 * devId to the shared listener as their view tag.
 */
package com.brasalia.meiboyi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device page: name, state in words and last picture of each camera. The time-sync
 * and settings views carry the camera's devId as their tag and go to the listener.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final View.OnClickListener listener;
    private List<LuCameraModel> data = new ArrayList<>();

    public DeviceListAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy. The list view redraws only after
     * notifyDataSetChanged.
     */
    public void setData(List<LuCameraModel> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's position is its id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        LuCameraModel camModel = data.get(position);
        ((TextView) convertView.findViewById(R.id.device_name_tv)).setText(camModel.camAlias);
        ((TextView) convertView.findViewById(R.id.device_state_tv))
                .setText(LuDeviceStateCenter.getInstance().errorForDevid(camModel.devId));
        // Null when there is no preview file. That clears any picture left over from a recycled
        // row.
        Bitmap snap = UiUtil.getLastSnap(context, camModel);
        ((ImageView) convertView.findViewById(R.id.device_preview_iv))
                .setImageDrawable(snap == null ? null : new BitmapDrawable(context.getResources(), snap));
        // The listener looks the id up among the saved cameras, which never hold the USB camera.
        int buttons = camModel.isUSBCamera ? View.GONE : View.VISIBLE;
        // Visibility is set in both cases, because a recycled row may have belonged to the USB
        // camera, whose buttons were hidden. The tag tells the listener which camera was tapped.
        for (int id : new int[]{R.id.setting_time_rl, R.id.setting_rl}) {
            View button = convertView.findViewById(id);
            button.setTag(camModel.devId);
            button.setOnClickListener(listener);
            button.setVisibility(buttons);
        }
        return convertView;
    }
}
