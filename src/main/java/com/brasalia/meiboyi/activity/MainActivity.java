/*
 * Hosts the main screen, where a bottom navigation bar swaps a device fragment and a photo
 * fragment into one content frame. onCreate sets the layout, binds views, registers the activity
 * with ActivityManager, builds both fragments and then starts USB camera setup through the data
 * center. onResume and onPause toggle an application-wide notification flag. onResume also opens
 * VideoActivity for a device id left pending in AppApplication, and consumes that id.
 */
package com.brasalia.meiboyi.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brasalia.meiboyi.AppApplication;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;
import com.brasalia.meiboyi.fragment.DeviceFragment;
import com.brasalia.meiboyi.fragment.PhotoFragment;
import com.brasalia.meiboyi.util.ActivityManager;
import com.brasalia.meiboyi.util.StatusBarUtil;

public class MainActivity extends BaseActivity {

    private static String TAG = "MainActivity";

    private FragmentTransaction transaction;
    private DeviceFragment deviceFragment;
    private PhotoFragment photoFragment;

    /**
     * Static flag that becomes true once onCreate has built the view; nothing in this class sets
     * it back to false.
     */
    public static boolean g_didInitMainActivity = false;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Each tab replaces whatever sits in content_frame, and the same two fragment instances
        // are reused on every switch. Returning true lets the bar mark the item as selected, while
        // any other id returns false and leaves the selection unchanged.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, deviceFragment);
                    transaction.commit();
                    return true;

                case R.id.navigation_notifications:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, photoFragment);
                    transaction.commit();
                    return true;
            }
            return false;
        }
    };

    private void initView() {

        Resources resource = this.getBaseContext().getResources();

        // States and colors are paired by index. A checked item gets title_blue and an unchecked
        // one (the negated attribute) gets darker_gray. ColorStateList uses the first state that
        // matches.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                resource.getColor(R.color.title_blue),
                resource.getColor(android.R.color.darker_gray)
        };

        photoFragment = new PhotoFragment();
        deviceFragment = new DeviceFragment();

        Bundle bundle = getIntent().getExtras();
        // The launching intent's extras, including any "did" value, reach the device fragment as
        // its arguments only when extras exist; otherwise the fragment starts with no arguments.
        if (bundle != null) {
            bundle.putString("did", bundle.getString("did"));
            deviceFragment.setArguments(bundle);
        }

        // 设置bottom item_camera_grid 的默认选中和监听
        transaction = getFragmentManager().beginTransaction();
        // The device fragment is shown at start-up, before the navigation listener is attached.
        transaction.replace(R.id.content_frame, deviceFragment);
        transaction.commit();
        BottomNavigationView navigation = findViewById(R.id.navigation);

        //使用自定义的selector设置按钮图标颜色
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // This color list replaces the null icon tint set above, so both icons and labels follow
        // the checked and unchecked colors.
        ColorStateList csl = new ColorStateList(states, colors);
        navigation.setItemTextColor(csl);
        navigation.setItemIconTintList(csl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate and before ButterKnife.bind, because the binding
        // and the findViewById call in initView both look up views in it.
        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);

        StatusBarUtil.setStatusBarLayoutStyle(this);

        ButterKnife.bind(this);
        ActivityManager.getInstance().addActivity(this);

        initView();

        g_didInitMainActivity = true;

        // USB camera setup runs last, after the views and fragments exist.
        LuPPCSDataCenter.getInstance().initUSBCamera(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is true only while this activity is in the foreground, between onResume and
        // onPause.
        AppApplication.g_enableNotification = true;

        if(AppApplication.g_pushEventDid != null) {

            String pushDid = AppApplication.g_pushEventDid;

            // The pending id is cleared before VideoActivity starts, so a later resume does not
            // open the same device again.
            AppApplication.g_pushEventDid = null;

            Log.d(TAG, "will open video by MainActivity resume " + pushDid);

            // The activity is started from the application context, which needs NEW_TASK.
            // CLEAR_TOP with SINGLE_TOP brings an existing VideoActivity to the top instead of
            // stacking a new one. The id travels under the key "devid", not "did".
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            // 放置在最上层
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("devid", pushDid);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppApplication.g_enableNotification = false;
    }

    private void getVer(){

        // Fetches version information from the update URL. The success callback returns no UIData,
        // and the failure callback ignores its message.
        AllenVersionChecker.getInstance()
                .requestVersion()
                .setRequestUrl("http://updates.example:8800/version.html")
                .request(new RequestVersionListener() {
                    @Nullable
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        return null;
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {

                    }
                })
                .executeMission(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
