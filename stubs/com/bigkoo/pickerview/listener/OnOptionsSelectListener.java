package com.bigkoo.pickerview.listener;

import android.view.View;

// SKELETON (issue 8)
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
