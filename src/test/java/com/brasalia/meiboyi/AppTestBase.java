package com.brasalia.meiboyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.brasalia.meiboyi.DataCenter.LanSearchState;
import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.activity.add.ManualActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;

import standin.CameraStandIn;

/**
 * Runs the app as it starts itself (AppApplication, then MainActivity) against the camera
 * stand-in. Robolectric keeps the process, so each test leaves the data center empty again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CameraStandIn cameras;

    @Before
    public void startCameras() {
        cameras = CameraStandIn.start();
    }

    @After
    public void forgetEverything() {
        searchOver();
        LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
        for (LuCameraModel camModel : new ArrayList<>(dataCenter.getDevlist())) {
            dataCenter.deleteDevice(camModel.devId);
        }
        cameras.removeAllCameras();
        dataCenter.isAttachUSBDevice = false;
        dataCenter.mUSBCamModel = null;
        dataCenter.mAttachedUsbDevice = null;
        AppApplication.g_pushEventDid = null;
        ManualActivity.autoStartLanActivity = false;
    }

    /** Waits out a LAN search round: while one runs, a new one is skipped, and each id is reported once. */
    protected static void searchOver() {
        waitFor("the LAN search to end", LanSearchState::ended);
    }

    /** A USB video camera as the host sees it. */
    protected final UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
            UsbConstants.USB_CLASS_VIDEO, 0, 0, "Maker", "Webcam", "1", new UsbConfiguration[0], "SN",
            false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                public String getSerial(String packageName) {
                    return "SN";
                }
            });

    /** The host's part of plugging the USB camera in or out: the device list and the broadcast. */
    protected void plugUsbCamera(boolean in) {
        ShadowUsbManager usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        usb.addOrUpdateUsbDevice(usbDevice, false);
        if (!in) {
            usb.removeUsbDevice(usbDevice);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED
                : UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        idle();
    }

    /** The home screen, started as the launcher starts it. */
    protected MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** An H.264 frame that decodes on its own (a blank 320x240 key frame), as a session hands frames on. */
    protected static byte[] keyFrame() {
        ByteBuffer encoded = H264Encoder.createH264Encoder().encodeFrame(Picture.create(320, 240, ColorSpace.YUV420J),
                ByteBuffer.allocate(100000)).getData();
        byte[] frame = new byte[encoded.remaining()];
        encoded.get(frame);
        return frame;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int tries = 0; tries < 1000; tries++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Builds and shows the screen that the given one started last, which must be of that class. */
    protected static <T extends Activity> ActivityController<T> nextScreenController(Activity from, Class<T> screenClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(screenClass, intent).setup();
        idle();
        return screen;
    }

    protected static <T extends Activity> T nextScreen(Activity from, Class<T> screenClass) {
        return nextScreenController(from, screenClass).get();
    }
}
