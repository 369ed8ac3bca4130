package com.brasalia.meiboyi.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 4 fills it)
public class DeviceListAdapter extends BaseAdapter {
    private List<LuCameraModel> data = new ArrayList<>();

    public DeviceListAdapter(Context context, View.OnClickListener listener) {
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return new View(parent.getContext());
    }
}
