/*
 * Fills the title_bar that each page layout includes: the title text and three icon slots (left,
 * right and a second right), each filled through showIcon. Views are looked up in the given root
 * view, so these are called with the inflated layout, as from onCreateView. No call here hides an
 * icon again.
 */
package com.brasalia.meiboyi.fragment.base;

import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.util.UiUtil;

/**
 * Base of the home screen's pages. Each page layout includes title_bar; these fill it.
 */
public class BaseFragment extends Fragment {

    public void setTitle(String title, View rootView) {
        ((TextView) rootView.findViewById(R.id.title_tv)).setText(title);
    }

    public void showLeftIcon(View rootView, int resId, View.OnClickListener listener, int color) {
        showIcon(rootView.findViewById(R.id.title_left_iv), resId, listener, color);
    }

    public void showRightIcon(View rootView, int resId, View.OnClickListener listener, int color) {
        showIcon(rootView.findViewById(R.id.title_right_iv), resId, listener, color);
    }

    public void showRight2Icon(View rootView, int resId, View.OnClickListener listener, int color) {
        showIcon(rootView.findViewById(R.id.title_right2_iv), resId, listener, color);
    }

    /**
     * Sets the picture, tint, click listener and visibility in one step.
     */
    private void showIcon(ImageView iconIv, int resId, View.OnClickListener listener, int color) {
        iconIv.setImageResource(resId);
        // The icon's shape takes the colour; its transparent parts stay see-through.
        iconIv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iconIv.setOnClickListener(listener);
        iconIv.setVisibility(View.VISIBLE);
    }

    public void showMsg(Context context, String msg) {
        UiUtil.showMsg(context, msg);
    }
}
