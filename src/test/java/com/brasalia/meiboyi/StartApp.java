/*
 * Starts the app with two registered cameras and waits until both are listed with the second
 * online. The finally block prints each listed camera's alias with its error from
 * LuDeviceStateCenter and draws the window into target/app.png. Because of it, the printout and
 * the picture are produced even when the wait fails.
 */
package com.brasalia.meiboyi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.fragment.DeviceFragment;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here: {@code mvn test -Dtest=StartApp}. Two stand-in
 * cameras run first, so the device page finds them. Not a *Test, so plain runs skip it.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        cameras.addCamera("MBYA-100001-ABCDE", "123456");
        cameras.addCamera("MBYA-100002-ABCDE", "123456");
        MainActivity activity = startApp();
        try {
            waitFor("both cameras online", () -> DeviceFragment.mDevList.size() == 2
                    && DeviceFragment.mDevList.get(1).isOnline());
        } finally {
            System.out.println("The device page lists:");
            for (LuCameraModel camModel : DeviceFragment.mDevList) {
                System.out.println("  " + camModel.camAlias + ": "
                        + LuDeviceStateCenter.getInstance().errorForDevid(camModel.devId));
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the draw renders the whole view
            // tree into it.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/app.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/app.png");
        }
    }
}
