/*
 * Checks MainActivity's bottom-bar page switching, the device page's broadcast receiver over the
 * screen's life, and opening a camera from a push event only once. The push tests work through
 * AppApplication's static fields g_pushEventDid and g_enableNotification, read and changed across
 * pause and resume.
 */
package com.brasalia.meiboyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.activity.VideoActivity;
import com.brasalia.meiboyi.fragment.DeviceFragment;
import com.brasalia.meiboyi.fragment.PhotoFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheDevicePageWithTheCamerasAndTheBottomBarSwitchesPages() {
        cameras.addCamera("MBYA-100001-ABCDE", "123456");
        MainActivity main = startApp();
        waitFor("the camera online on the device page", () -> DeviceFragment.mDevList.size() == 1
                && DeviceFragment.mDevList.get(0).isOnline());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceFragment);

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_notifications);
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PhotoFragment);
        navigation.setSelectedItemId(R.id.navigation_home);
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceFragment);
        // After leaving and returning, exactly one device-page receiver is registered, so
        // switching pages must not add a second.
        assertEquals(1, devicePageReceivers());
    }

    private static long devicePageReceivers() {
        // Counts registered receivers whose class is nested in DeviceFragment, which tells the
        // page's receiver apart from any other.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == DeviceFragment.class).count();
    }

    @Test
    public void theDevicePageReceiverGoesWithItsScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, devicePageReceivers());
        // Destroying the screen must unregister the receiver.
        controller.pause().stop().destroy();
        assertEquals(0, devicePageReceivers());
    }

    @Test
    public void aPushEventOpensItsCameraOnceWhenTheHomeScreenResumes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Notifications are on while the home screen is up.
        assertTrue(AppApplication.g_enableNotification);

        AppApplication.g_pushEventDid = "MBYA-100001-ABCDE";
        // On resume a pending push id opens the video screen with that devid and the field is
        // cleared, so the second resume below opens nothing.
        controller.pause().resume();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("MBYA-100001-ABCDE", video.getStringExtra("devid"));
        assertNull(AppApplication.g_pushEventDid);

        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
        controller.pause();
        // Pausing turns notifications off again.
        assertTrue(!AppApplication.g_enableNotification);
    }
}
