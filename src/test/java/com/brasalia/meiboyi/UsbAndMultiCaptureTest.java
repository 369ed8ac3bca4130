/*
 * Covers a USB camera attached to the host, which the app lists first as USBDevice, and
 * LuMultiCaptureActivity. That screen previews one chosen camera, fills snapshot slots from
 * captures and hands off to the video screen. A USB preview needs two host events Robolectric does
 * not produce by itself: the TextureView's surface becoming available and the permission
 * broadcast, and showSurfaceAndAllow sends both. Results are checked in the photo and video
 * folders, the local file database and the bitmaps on screen.
 */
package com.brasalia.meiboyi;

import static android.hardware.usb.UsbManager.EXTRA_DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.activity.LuMultiCaptureActivity;
import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.activity.VideoActivity;
import com.brasalia.meiboyi.fragment.DeviceFragment;
import com.brasalia.meiboyi.util.FileUtil;
import com.brasalia.meiboyi.util.SharedPreferencesManager;
import com.brasalia.meiboyi.util.UiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** The USB camera (a USB video device plugged into the host) and the multi-capture screen. */
public class UsbAndMultiCaptureTest extends AppTestBase {
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager lets the test add the device and mark it permitted.
     */
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);
    /** The host's part: the preview surface appears, then the user lets the app use the device. */
    private void showSurfaceAndAllow(TextureView view) {
        // The surface must be available, at 640x360, before permission arrives. The device is
        // marked permitted before the grant broadcast, which is aimed at the app's own package
        // with the device and EXTRA_PERMISSION_GRANTED set.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        app.sendBroadcast(new Intent("com.lgh.uvccamera.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    private static Bitmap shown(ImageView view) {
        // Null when nothing is shown; otherwise the drawable must be a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void attachedCameraIsListedFirstPreviewsCapturesRecordsAndStopsOnDetach() {
        // Captures and recordings are saved to storage, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cameras.addCamera("CAPT-000015-FIRST", "123456");
        MainActivity main = startApp();
        plugUsbCamera(true);
        waitFor("both cameras listed", () -> DeviceFragment.mDevList.size() == 2);
        LuCameraModel usbCamera = DeviceFragment.mDevList.get(0);
        // The USB camera comes first, with devId USBDevice, and counts as online.
        assertEquals("USBDevice", usbCamera.devId);
        assertTrue(usbCamera.isOnline());

        ((ListView) main.findViewById(R.id.device_lv)).performItemClick(null, 0, 0);
        VideoActivity video = nextScreen(main, VideoActivity.class);
        showSurfaceAndAllow(video.mUVCTextureView);
        File photos = new File(FileUtil.getPhotoPath(app, "USBDevice"));
        // Capture is clicked on every poll until one photo exists, since frames may not have
        // arrived at the first click.
        waitFor("a snapshot of the frames", () -> {
            video.captureBtn.performClick();
            return photos.list().length == 1;
        });
        video.recordBtn.performClick();
        File videos = new File(FileUtil.getVideoPath(app, "USBDevice"));
        // The recording is stopped only once its file passes 20000 bytes, showing frames were
        // written.
        waitFor("frames in the recording", () -> videos.listFiles()[0].length() > 20000);
        video.recordBtn.performClick();
        assertEquals(app.getString(R.string.hw_device_record_video_finish), ShadowToast.getTextOfLatestToast());
        LuLocalFileSQLiteOpenHelper files = LuLocalFileSQLiteOpenHelper.getInstance(app);
        waitFor("the recording's row", () -> files.getAllModels().size() == 2);
        String rows = "";
        for (LuLocalFileModel row : files.getAllModels()) {
            rows += row.path + " " + row.type + " ";
        }
        // The rows come back video first, then photo: type 1 for the mp4 and 0 for the picture.
        assertEquals(videos.listFiles()[0] + " 1 " + photos.listFiles()[0] + " 0 ", rows);
        assertTrue(rows.contains(".mp4 1"));

        // Unplugging during the preview raises a dialog; once it is confirmed, capture saves
        // nothing, so the count stays at 1.
        plugUsbCamera(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        video.captureBtn.performClick();
        assertEquals(1, photos.list().length);
        assertFalse(DeviceFragment.mDevList.contains(usbCamera));
    }

    @Test
    public void multiCaptureScreenChoosesTheAttachedCameraFirstAndPreviewsIt() {
        MainActivity main = startApp();
        plugUsbCamera(true);
        main.findViewById(R.id.title_left_iv).performClick();
        LuMultiCaptureActivity screen = nextScreen(main, LuMultiCaptureActivity.class);
        // With the USB camera attached, the select button is hidden.
        assertEquals(View.GONE, screen.mSelectBtn.getVisibility());

        screen.mPlayImgView.performClick();
        showSurfaceAndAllow(screen.mUVCTextureView);
        // The preview picture hides once USB frames are shown.
        waitFor("the USB preview", () -> screen.mPreviewImgView.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.mUVCTextureView.getVisibility());
        screen.mPlayImgView.performClick(); // pause: the preview picture covers the video
        idle();
        assertEquals(View.VISIBLE, screen.mPreviewImgView.getVisibility());
        screen.mPlayImgView.performClick();
        idle();
        assertEquals(View.GONE, screen.mPreviewImgView.getVisibility());
        screen.onBackPressed();
    }

    @Test
    public void multiCaptureScreenPicksPlaysCapturesStopsOpensVideoAndTurns() throws Exception {
        cameras.addCamera("CAPT-000016-AAAAA", "123456");
        StandInCamera camera = cameras.addCamera("CAPT-000016-BBBBB", "123456");
        // The dashless form of the second camera's id, the key the screen and data center use.
        String devid = "CAPT000016BBBBB";
        MainActivity main = startApp();
        waitFor("both cameras online", () -> DeviceFragment.mDevList.size() == 2 && DeviceFragment.mDevList.get(1).isOnline());
        // B's last picture becomes an 8x8 PNG, so the width of 8 after picking proves the screen
        // shows that file.
        String lastPicture = LuPPCSDataCenter.getInstance().camModelForDevID(devid).previewPath;
        try (FileOutputStream out = new FileOutputStream(lastPicture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.title_left_iv).performClick();
        // Built by hand from the started intent so the controller can later apply configuration
        // changes.
        ActivityController<LuMultiCaptureActivity> controller = Robolectric.buildActivity(
                LuMultiCaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LuMultiCaptureActivity screen = controller.get();

        screen.mPlayImgView.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the picker is B; choosing it is saved as the last operated device.
        assertEquals(devid, picker.getListView().getItemAtPosition(1));
        shadowOf(picker.getListView()).performItemClick(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(devid, SharedPreferencesManager.getLastOperateDevid(screen));
        assertEquals(8, shown(screen.mPreviewImgView).getWidth());

        screen.mPlayImgView.performClick();
        waitFor("frames shown", () -> screen.mPreviewImgView.getVisibility() == View.GONE
                && shown((ImageView) screen.mDispMan.getChildAt(0)) != null);
        File photos = new File(FileUtil.getPhotoPath(screen, devid));
        // Each press must add exactly one photo before the next, so sorted names follow capture
        // order.
        for (int n = 1; n <= 4; n++) {
            camera.pressCapture();
            int count = n;
            waitFor("snapshot " + n, () -> photos.list().length == count);
        }
        File[] files = photos.listFiles();
        Arrays.sort(files);
        // Sorted oldest first, files[3] is the fourth capture in slot 1 and files[1] the second in
        // slot 3, so the slots fill newest first.
        assertTrue(shown(screen.mSnapImgView1).sameAs(UiUtil.getLocalBitmap(files[3].getPath())));
        assertTrue(shown(screen.mSnapImgView3).sameAs(UiUtil.getLocalBitmap(files[1].getPath())));

        screen.mPlayImgView.performClick();
        idle();
        assertEquals(View.VISIBLE, screen.mPreviewImgView.getVisibility());
        // After stopping, the preview holds a picture wider than the 8x8 file, taken from the
        // stream.
        assertTrue(shown(screen.mPreviewImgView).getWidth() > 8);
        // A restarted stream waits for a key frame again, though its numbers start low: with the
        // camera gone quiet, the frames handed on here are the new stream's first.
        camera.setOnline(false);
        waitFor("camera offline", () -> !LuPPCSDataCenter.getInstance().camModelForDevID(devid).isOnline());
        screen.startVideo();
        ImageView picture = (ImageView) screen.mDispMan.getChildAt(0);
        Bitmap stopped = shown(picture);
        byte[] frame = keyFrame();
        // Frame number 0 with key flag 0 is not drawn; the picture stays the same object.
        screen.handleVideoData(devid, 0, frame, frame.length, 0, 0, 0, 0, 0, 0, null);
        idle();
        assertSame(stopped, shown(picture));
        // Frame number 1 with key flag 1 is a key frame and replaces the picture.
        screen.handleVideoData(devid, 0, frame, frame.length, 0, 0, 1, 1, 0, 0, null);
        waitFor("the key frame shown", () -> shown(picture) != stopped);
        screen.findViewById(R.id.title_right_iv).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(devid, video.getStringExtra("devid"));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // In landscape the ti view is hidden; portrait shows it again.
        assertEquals(View.GONE, screen.findViewById(R.id.ti).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ti).getVisibility());

        screen.onBackPressed();
        main.findViewById(R.id.title_left_iv).performClick();
        LuMultiCaptureActivity again = nextScreen(main, LuMultiCaptureActivity.class);
        // A fresh screen brings back the last preview and the snapshot slots.
        assertTrue(shown(again.mPreviewImgView).getWidth() > 8);
        assertNotNull(shown(again.mSnapImgView3));
    }
}
