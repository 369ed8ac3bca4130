/*
 * Drives the app from launch to the live video screen and checks what the screen shows and saves
 * against the StandInCamera that cameras.addCamera registers. Every test starts with openVideo,
 * which fills the camera, main and videoScreen fields and returns only once a first picture is on
 * screen, so later steps can rely on them. The shown helper reads the bitmap in the first child of
 * mDispMan, and the tests tell a new picture from an old one by Bitmap identity, with settle and
 * waitFor giving background work time to reach the main looper. Saved snapshots and recordings are
 * checked both as files under the FileUtil folders for ID and as rows in the
 * LuLocalFileSQLiteOpenHelper database, and the last test also reads them back on the main
 * screen's photo tab.
 */
package com.brasalia.meiboyi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.brasalia.meiboyi.DataCenter.LuLocalFileModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.activity.MainActivity;
import com.brasalia.meiboyi.activity.VideoActivity;
import com.brasalia.meiboyi.util.FileUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** Live video, its controls, snapshots and recordings, and the photo page, from the app's start. */
public class VideoActivityTest extends AppTestBase {
    /**
     * The camera is registered under the dashed P2P_ID, while the data center, handleVideoData and
     * the file paths are all given ID, the same characters without dashes.
     */
    private static final String P2P_ID = "VIDE-000001-AAAAA", ID = "VIDE000001AAAAA";
    private StandInCamera camera;
    private MainActivity main;
    private ActivityController<VideoActivity> videoScreen;

    /** Starts the app, lets its LAN search add the camera and taps the camera's row. */
    private VideoActivity openVideo(boolean storage) {
        // Granting happens before the app starts; the capture test passes false so that its first
        // tap meets the missing permission.
        if (storage) {
            grantStorage();
        }
        camera = cameras.addCamera(P2P_ID, "123456");
        main = startApp();
        ListView deviceLv = main.findViewById(R.id.device_lv);
        // Row 0 is tapped next, so the list must hold exactly this one camera, and its model must
        // already report online.
        waitFor("camera online", () -> deviceLv.getAdapter().getCount() == 1 && LuPPCSDataCenter.getInstance().camModelForDevID(ID).isOnline());
        deviceLv.performItemClick(null, 0, 0);
        // Kept as a controller, not just the activity, so a test can drive the screen's lifecycle
        // itself with pause, stop and restart.
        videoScreen = nextScreenController(main, VideoActivity.class);
        VideoActivity video = videoScreen.get();
        waitFor("first picture", () -> shown(video) != null);
        return video;
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Null until a picture has been set; tests compare the returned Bitmap by identity, so a
     * different object means a newer picture was drawn.
     */
    private static Bitmap shown(VideoActivity video) {
        Drawable picture = ((ImageView) video.mDispMan.getChildAt(0)).getDrawable();
        return picture == null ? null : ((BitmapDrawable) picture).getBitmap();
    }

    /** Runs the main looper for a while so that anything pending has happened. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idling with a 10 ms sleep give roughly 300 ms for other threads to post
        // their work and for the looper to run it.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static int battery(VideoActivity video) {
        // The id of the resource the battery icon was created from, compared with R.mipmap ids
        // rather than with pixels.
        return shadowOf(video.batteryImgView.getDrawable()).getCreatedFromResId();
    }

    private static List<LuLocalFileModel> savedFiles() {
        return LuLocalFileSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getAllModels();
    }

    @Test
    public void liveVideoIsShownAndFollowsTheCamera() throws Exception {
        VideoActivity video = openVideo(false);
        // The camera's pictures are 320 wide, the same size the recording test decodes at.
        assertEquals(320, shown(video).getWidth());
        waitFor("camera settings", () -> video.ledBtn.getVisibility() == View.VISIBLE && video.lightBtn.getVisibility() == View.VISIBLE
                && video.brightnessSeekBar.getProgress() == camera.brightness() && video.saturatedSeekBar.getProgress() == camera.saturation());
        // The waits prove only the mapping: this battery value gives the charging icon and 60
        // gives the third level.
        camera.setBattery(119110);
        waitFor("charging icon", () -> battery(video) == R.mipmap.video_icon_battery_charge);
        camera.setBattery(60);
        waitFor("battery icon", () -> battery(video) == R.mipmap.video_icon_battery_3);

        // After a gap in frame numbers only a frame flagged as key is decoded again.
        LuPPCSDataCenter.getInstance().stopVideo(ID);
        // The stream is stopped so that camera frames cannot replace the picture during the
        // key-flag check, and settle lets frames already on their way land first.
        waitFor("stream stopped", () -> !camera.isStreaming());
        settle();
        Bitmap before = shown(video);
        byte[] frame = keyFrame();
        // Frame number 1000000 lies far past the streamed ones and the argument after it is 0, so
        // nothing is decoded and the same Bitmap object must still be shown.
        video.handleVideoData(ID, 0, frame, frame.length, 0, 0, 1000000, 0, 0, 0, new int[] {0, 0, 60});
        settle();
        assertSame(before, shown(video));
        // The same bytes with the next number and that argument set to 1 are decoded and drawn.
        video.handleVideoData(ID, 0, frame, frame.length, 0, 0, 1000001, 1, 0, 0, new int[] {0, 0, 60});
        waitFor("key frame shown", () -> shown(video) != before);

        // Once the camera is back online the stream restarts without any action on the screen.
        camera.setOnline(false);
        waitFor("camera offline", () -> !LuPPCSDataCenter.getInstance().camModelForDevID(ID).isOnline());
        Bitmap offline = shown(video);
        camera.setOnline(true);
        waitFor("video again", () -> camera.isStreaming() && shown(video) != offline);

        video.onBackPressed();
        assertTrue(video.isFinishing());
        waitFor("stream stopped", () -> !camera.isStreaming());
    }

    @Test
    public void controlsChangeTheCameraAndItsButtonsWork() throws Exception {
        VideoActivity video = openVideo(true);
        waitFor("camera settings", () -> video.ledBtn.getVisibility() == View.VISIBLE);
        video.ledBtn.performClick();
        video.lightBtn.performClick();
        video.VFlipBtn.performClick();
        video.HFlipBtn.performClick();
        for (SeekBar seekBar : new SeekBar[] {video.brightnessSeekBar, video.saturatedSeekBar}) {
            seekBar.setProgress(seekBar == video.brightnessSeekBar ? 70 : 30);
            // setProgress alone never calls onStopTrackingTouch, so it is called by hand, as a
            // finished drag would, before the camera's values are checked.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        }
        waitFor("camera settings changed", () -> camera.led() == 1 && camera.light() == 1 && camera.verticalFlip()
                && camera.levelFlip() && camera.brightness() == 70 && camera.saturation() == 30);

        // Storage was granted in openVideo, so the camera's own capture button leads straight to
        // one file in the photo folder.
        camera.pressCapture();
        File photos = new File(FileUtil.getPhotoPath(video, ID));
        waitFor("snapshot by the camera's button", () -> photos.listFiles().length == 1);

        camera.pressPause();
        Bitmap paused = null;
        // Ends once two reads a settle apart return the same Bitmap, giving at most 20 rounds of
        // about 300 ms for frames already sent to arrive.
        for (int tries = 0; tries < 20 && paused != shown(video); tries++) {
            paused = shown(video); // until a while passes without a new picture
            settle();
        }
        // One more settle must leave the picture untouched while paused; the second press then
        // resumes drawing.
        settle();
        Bitmap stillShown = paused;
        assertSame(stillShown, shown(video));
        camera.pressPause();
        waitFor("drawing again", () -> shown(video) != stillShown);
    }

    @Test
    public void captureSavesTheShownPictureOrAsksForPermission() {
        VideoActivity video = openVideo(false);
        // Without storage permission the tap opens a dialog whose positive button leads to the
        // app's details page in Settings.
        video.captureBtn.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(video).getNextStartedActivity().getAction());

        grantStorage();
        video.captureBtn.performClick();
        // No wait is needed: once permission is granted, the file exists as soon as the click
        // returns.
        File[] photos = new File(FileUtil.getPhotoPath(video, ID)).listFiles();
        assertEquals(1, photos.length);
        assertEquals(320, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
        LuLocalFileModel saved = savedFiles().get(0);
        assertEquals(photos[0].getPath(), saved.path);
        // Type 0 marks a photo; the recording test expects 1 for a video.
        assertEquals(0, saved.type);
        assertEquals(video.getString(R.string.hw_device_record_cut_out_screen_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileRecordingEndsTheRecordingAndTheButtonStartsANewOneOnReturn() {
        VideoActivity video = openVideo(true);
        video.recordBtn.performClick();
        File videos = new File(FileUtil.getVideoPath(video, ID));
        waitFor("recording", () -> videos.listFiles().length == 1);
        // Leaving the screen while recording ends the recording and stores it in the database.
        videoScreen.pause().stop();
        waitFor("recording saved", () -> savedFiles().size() == 1);
        Bitmap stopped = shown(video);
        videoScreen.restart().start().resume();
        // The record button is back on its idle picture after returning, so the next tap starts a
        // second file.
        assertEquals(R.mipmap.video_tab_video, shadowOf(video.recordBtn.getBackground()).getCreatedFromResId());
        waitFor("video again", () -> shown(video) != stopped);
        video.recordBtn.performClick();
        waitFor("a new recording", () -> videos.listFiles().length == 2);
    }

    @Test
    public void recordingIsPlayableAndListedWithTheSnapshotOnThePhotoPage() throws Exception {
        VideoActivity video = openVideo(true);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The photo tab is opened before anything is saved, to see its empty state.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        idle();
        ListView photoLv = main.findViewById(R.id.photo_lv);
        assertEquals(0, photoLv.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.photo_empty_tv).getVisibility());

        video.captureBtn.performClick();
        video.recordBtn.performClick();
        File videos = new File(FileUtil.getVideoPath(video, ID));
        // Waiting for more than 20000 bytes gives the recording time to hold several frames, which
        // the frame count below needs.
        waitFor("recording", () -> videos.listFiles().length == 1 && videos.listFiles()[0].length() > 20000);
        video.recordBtn.performClick();
        waitFor("recording saved", () -> savedFiles().size() == 2);
        assertEquals(video.getString(R.string.hw_device_record_video_finish), ShadowToast.getTextOfLatestToast());
        // The recording, saved after the snapshot, comes first here and also heads the photo list.
        LuLocalFileModel recording = savedFiles().get(0);
        assertEquals(1, recording.type);
        assertTrue(recording.path.endsWith(".mov"));
        // The file named .mov is read with jcodec's MP4 demuxer, and every packet must decode as
        // H.264 into a 320 by 240 YUV420 picture.
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(recording.path))).getVideoTrack();
        H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(track.getMeta().getCodecPrivate());
        int frames = 0;
        for (Packet packet; (packet = track.nextFrame()) != null; frames++) {
            assertNotNull(decoder.decodeFrame(packet.getData(), Picture.create(320, 240, ColorSpace.YUV420).getData()));
        }
        assertTrue(frames > 1);

        video.onBackPressed();
        // Switching tabs away and back makes the photo page show the new files; the list view is
        // then looked up again.
        navigation.setSelectedItemId(R.id.navigation_home);
        idle();
        navigation.setSelectedItemId(R.id.navigation_notifications);
        idle();
        photoLv = main.findViewById(R.id.photo_lv);
        assertEquals(2, photoLv.getAdapter().getCount());
        // (?s) lets the pattern span the newline between the file name of digits and the line
        // naming ID and the kind.
        assertTrue(photoLv.getItemAtPosition(0).toString().matches("(?s)\\d+\\.mov\n" + ID + " · Video"));
        assertTrue(photoLv.getItemAtPosition(1).toString().matches("(?s)\\d+\\.jpg\n" + ID + " · Photo"));
    }
}
