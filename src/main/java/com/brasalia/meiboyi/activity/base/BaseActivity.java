package com.brasalia.meiboyi.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.util.UiUtil;

/**
 * Base of every screen. Subclasses set their content view before calling super.onCreate, so the
 * views are bound here and the title bar (layout title_bar) can be filled.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        View backView = findViewById(R.id.title_back_iv);
        if (backView != null) {
            backView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        TextView titleTv = findViewById(R.id.title_tv);
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    public void showRightIcon(int resId, View.OnClickListener listener) {
        ImageView rightIv = findViewById(R.id.title_right_iv);
        rightIv.setImageResource(resId);
        rightIv.setOnClickListener(listener);
        rightIv.setVisibility(View.VISIBLE);
    }

    /** The title bar's back button (android:onClick="back"). */
    public void back(View view) {
        finish();
    }

    public void showMsg(Context context, String msg) {
        UiUtil.showMsg(context, msg);
    }
}
