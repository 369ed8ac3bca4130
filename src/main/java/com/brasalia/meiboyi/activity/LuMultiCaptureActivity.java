/*
 * Shows live video from one selected camera and saves still pictures from it. The camera is either
 * a USB UVC camera, previewed into a TextureView through the shared LuPPCSDataCenter.mUVCCamera
 * proxy, or a network camera whose H.264 frames arrive in handleVideoData and are pushed to the
 * LuDisplayManager view. The play button starts, stops or pauses a session, and a "DoCapture"
 * broadcast triggers a snapshot. The three newest snapshots are kept in static bitmaps and shown
 * in three image views. The flags isOpenedVideo, isPlaying, isPaused and bWaitKeyframe are shared
 * between button handlers and camera callbacks. View updates from callbacks go through mUIHandler
 * messages.
 */
package com.brasalia.meiboyi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lgh.uvccamera.UVCCameraProxy;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.DataCenter.LuLocalFileModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.brasalia.meiboyi.DataCenter.LuMediaObject;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenterInterface;
import com.brasalia.meiboyi.DisplayManager.LuDisplayManager;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;
import com.brasalia.meiboyi.util.DisplayUtil;
import com.brasalia.meiboyi.util.FileUtil;
import com.brasalia.meiboyi.util.SharedPreferencesManager;
import com.brasalia.meiboyi.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing LuPPCSDataCenterInterface lets the data center deliver video frames and USB attach,
 * detach and connect events here once onResume has passed this activity to setInterface.
 */
public class LuMultiCaptureActivity extends BaseActivity implements LuPPCSDataCenterInterface{
    @BindView(R.id.uvccamera_textureview)
    public TextureView mUVCTextureView;

    @BindView(R.id.display_manager)
    public LuDisplayManager mDispMan;
    @BindView(R.id.play_imageView)
    public ImageView mPlayImgView;
    @BindView(R.id.selectDeviceBtn)
    public ImageButton mSelectBtn;

    @BindView(R.id.preview_imageview)
    public ImageView mPreviewImgView;
    @BindView(R.id.snap_imageview_1)
    public ImageView mSnapImgView1;
    @BindView(R.id.snap_imageview_2)
    public ImageView mSnapImgView2;
    @BindView(R.id.snap_imageview_3)
    public ImageView mSnapImgView3;


    /**
     * Message codes for mUIHandler: open hides the preview image, stop shows it with the play
     * icon, update refreshes the three thumbnails, and do_capture runs capture().
     */
    private static final int g_handler_opened_video = 1;
    private static final int g_handler_stop_video   = 2;
    private static final int g_handler_update_capture = 3;
    private static final int g_handler_do_capture = 4;
    /**
     * Records which branch updateInterface took for the current device.
     */
    private static final int CurrentDeviceType_unknown = 0x0;
    private static final int CurrentDeviceType_usb = 0x1;
    private static final int CurrentDeviceType_ipc = 0x2;
    private LuCameraModel mDevice = null;
    /**
     * Set by back() so that lastSnap no longer puts a bitmap into the preview view once the
     * activity is leaving.
     */
    private boolean isCanceled = false;

    /**
     * True from startVideo until stopVideo. It decides whether capture works, whether back() must
     * stop the stream and whether onConnectDev reopens the USB camera.
     */
    private boolean isOpenedVideo = false;
    private boolean isPaused = false;
    /**
     * Starts true so that network frames are dropped until the first key frame. stopVideo and
     * every detected frame gap set it back to true.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Holds -1 so that a first frame numbered 0 gives a gap of exactly 1 and is not treated as a
     * missed frame.
     */
    private long mLastFrameNum = -1;
    /**
     * Becomes true on the first frame of a session so that the "opened" message is posted only
     * once. stopVideo clears it.
     */
    private boolean isPlaying = false;
    private int mCurrentDeviceType = CurrentDeviceType_unknown;
    /**
     * Copy of the newest USB preview frame. The buffer is allocated from the first frame's length
     * and then reused. lastSnap encodes it as NV21 using mWidth and mHeight.
     */
    private byte [] mUSBPreviewUVC = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Thumbnails ordered newest first (1, 2, 3). They are static, so they outlive a single
     * activity instance until initSnapBitmaps reloads them from disk.
     */
    private static Bitmap mSnapBitmap1;
    private static Bitmap mSnapBitmap2;
    private static Bitmap mSnapBitmap3;

    private boolean isTextureAvailable = false;
    private Surface mUVCSurface = null;//显示UVC视频帧的

    private boolean isRequest;
    private boolean isPreview;

    /**
     * Static reference to the running activity, set in onCreate and used for Intents, toasts,
     * dialogs and the receiver.
     */
    public static Context mContext;
    public static final String TAG = "LuMultiCaptureActivity";

    private LuDeviceParamReceiver mParamReceiver   = null;
    /**
     * mUIHandler is created with the activity, so its messages run on the main thread, where the
     * views can be touched. The callback returns false after handling each message.
     */
    Handler mUIHandler = new Handler(new Handler.Callback()  {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case g_handler_opened_video: {
                    // Hides the still preview and clears the play overlay's image while keeping
                    // the overlay itself visible, so it stays over the running video.
                    mPreviewImgView.setVisibility(View.GONE);
                    mPlayImgView.setImageBitmap(null);
                    mPlayImgView.setVisibility(View.VISIBLE);

                }
                    break;
                case g_handler_stop_video: {
                    mPlayImgView.setImageResource(R.mipmap.play_video);
                    mPreviewImgView.setVisibility(View.VISIBLE);
                    mPlayImgView.setVisibility(View.VISIBLE);
                }
                    break;

                case g_handler_update_capture: {
                    loadSnapBitmaps();
                }
                    break;
                case g_handler_do_capture: {
                    capture();
                }
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so the static flag is already in place when the layout creates
        // the LuDisplayManager view.
        LuDisplayManager.isWhiteBackground = true;
        // The layout is set before super.onCreate, so the base class already sees the inflated
        // views when it runs.
        setContentView(R.layout.activity_lu_multi_capture);

        super.onCreate(savedInstanceState);

        mContext = this;

        setTitle(getString(R.string.tabbar_device));
        // Before opening VideoActivity, stops the current session and closes the USB camera, so
        // the new screen can take the camera. VideoActivity receives the devid, plus "isUSBDevice"
        // for USB cameras.
        showRightIcon(R.mipmap.video_icon_sf_pressed, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"................22....44");
                if(mDevice!=null) {
                    if (isOpenedVideo){
                        stopVideo();
                        if (mDevice.isUSBCamera){
                            LuPPCSDataCenter.mUVCCamera.closeCamera();
                        }
                    }
                    Intent videoIntent = new Intent(mContext, VideoActivity.class );
                    videoIntent.putExtra("devid", mDevice.devId);
                    if(mDevice.isUSBCamera){
                        videoIntent.putExtra("isUSBDevice",true);
                    }
                    startActivity(videoIntent);
                }
            }
        });

        // Device choice: an attached USB camera overrides the stored devid. If the devid is the
        // USB camera's id, the USB model is used only while it is attached, and devid is cleared
        // either way so the id lookup below is skipped. A stored USB id with nothing attached
        // therefore leaves mDevice null and clears the preference.
        String devid = SharedPreferencesManager.getLastOperateDevid(mContext);
        if(LuPPCSDataCenter.getInstance().isAttachUSBDevice){//插入了USB摄像头,默认选中insert USB Device
            devid = LuPPCSDataCenter.getInstance().mUSBCamModel.devId;
        }
        Log.d(TAG,"last device is "+devid);
        if(devid != null && devid.equals(LuPPCSDataCenter.getInstance().mUSBCameraDevid)) {
            if(LuPPCSDataCenter.getInstance().isAttachUSBDevice) {
                mDevice = LuPPCSDataCenter.getInstance().mUSBCamModel;
            }
            devid = null;
        }

        if (mDevice == null && devid != null) {
            mDevice = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        }
        if (mDevice == null){
            SharedPreferencesManager.setLastOperateDevid(mContext, null);
        }

        if (mDevice != null){
            updateInterface();
        }

        // Applies the current orientation once at start. Later changes arrive through
        // onConfigurationChanged.
        checkScreenOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("g_controlResultNotification");
        // Unregistered in back() or onDestroy(). The exception there is ignored so a repeated
        // unregister does not throw.
        mContext.registerReceiver(mParamReceiver, itFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mParamReceiver);
        }catch (Exception e){

        }
    }

    /**
     * Registers preview and picture callbacks on the shared UVC proxy. onResume calls it each
     * time, so the proxy's callbacks point at this instance again after another screen has used
     * the camera.
     */
    public void initUVCCameraCallback() {
        LuPPCSDataCenter.mUVCCamera.setPreviewCallback(new PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] bytes,int width, int height) {
                // The frame is copied so that lastSnap can encode the newest picture after this
                // callback has returned.
                mWidth = width;
                mHeight = height;
                if (mUSBPreviewUVC == null){
                    mUSBPreviewUVC = new byte[bytes.length];
                }
                System.arraycopy(bytes,0,mUSBPreviewUVC,0,bytes.length);
                // The first USB frame after startVideo posts the "opened" message once, in the
                // same way the network path does in handleVideoData.
                if(isOpenedVideo){
                    if (!isPlaying){
                        isPlaying = true;
                        mUIHandler.sendEmptyMessage(g_handler_opened_video);
                    }
                }
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "++++++++++++onSurfaceTexture++++++++++available");

                // Wraps the new texture in a Surface and hands it to the camera. mUVCSurface stays
                // null until this runs, which is what onResume passes on its first call.
                mUVCSurface = new Surface(surface);
                LuPPCSDataCenter.mUVCCamera.setPreviewDisplay(mUVCSurface);
            }

            @Override
            public void onSurfaceTextureDestroyed() {

            }
        });
        LuPPCSDataCenter.mUVCCamera.setPictureTakenCallback(new PictureCallback() {
            @Override
            public void onPictureTaken(final String filepath) {
                // The file is recorded in the SQLite table with info "0_<size>_<name>". For
                // example, 20480 bytes named a.jpg gives "0_20480_a.jpg".
                long filesize = FileUtil.getFileSize(filepath);
                File file = new File(filepath);
                String fileInfo = String.format("%d_%d_%s",0x0, filesize, file.getName());
                LuLocalFileModel fileModel = new LuLocalFileModel(mContext,filepath,mDevice.devId,0x0,fileInfo);
                LuLocalFileSQLiteOpenHelper.getInstance(mContext).insertModel(fileModel);

                Bitmap bitmap = UiUtil.getLocalBitmap(filepath);
                if (bitmap != null) {
                    // Shifts the thumbnails: the new picture goes to slot 1, the old slot 1 to
                    // slot 2, the old slot 2 to slot 3, and the old slot 3 is dropped.
                    Bitmap bitmap1 = mSnapBitmap1;
                    Bitmap bitmap2 = mSnapBitmap2;
                    mSnapBitmap1 = bitmap;
                    mSnapBitmap2 = bitmap1;
                    mSnapBitmap3 = bitmap2;
                    mUIHandler.sendEmptyMessage(g_handler_update_capture);
                }

                // The toast is posted with runOnUiThread so it is shown on the main thread
                // whatever thread delivers this callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMsg(mContext,getString(R.string.hw_device_record_cut_out_screen_succeed));
                    }
                });
            }

            @Override
            public void didEndRecord(int errorcode, String filepath) {

            }
        });
    }

    @Override
    protected void onResume() {
        // Rebinds the UVC proxy to this activity's surface and texture view. It reloads the last
        // preview and the three newest snapshots from disk, then routes data-center callbacks
        // here.
        super.onResume();
        Log.d(TAG,"onSurfaceTexture onResume");
        initUVCCameraCallback();
        LuPPCSDataCenter.mUVCCamera.setPreviewDisplay(mUVCSurface);
        LuPPCSDataCenter.mUVCCamera.setPreviewTexture(mUVCTextureView);
        if (mDevice != null){
            Bitmap bitmap = UiUtil.getLastSnap(mContext, mDevice);
            mPreviewImgView.setImageBitmap(bitmap);
            initSnapBitmaps();
            loadSnapBitmaps();
        }
        LuPPCSDataCenter.getInstance().setInterface(this);
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    public void back(View view) {
        isCanceled = true;
        try {
            mContext.unregisterReceiver(mParamReceiver );
        }catch (Exception e){

        }
        if (mDevice != null && isOpenedVideo) {
            stopVideo();
        }
        if (mDevice != null && mDevice.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.closeCamera();
        }
        super.back(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }


    /**
     * Loads up to three newest pictures from the device's photo folder. The comparator returns 1
     * when o2 is newer, so newer files sort first. For files modified at 100 and 200, compare
     * gives 200-100 > 0, which puts the 200 file first. A file that does not decode leaves its
     * slot null and does not move later files up. If the folder does not exist, the current
     * bitmaps are kept.
     */
    public void initSnapBitmaps(){
        if (mDevice == null){
            return;
        }
        String devid = mDevice.devId;
        String path = FileUtil.getPhotoPath(mContext, devid);
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long ret = o2.lastModified() - o1.lastModified();// 最后修改时间排序
                    if (ret > 0) return 1; else if (ret == 0) return 0; else return -1;
                }

                @Override
                public boolean equals(Object obj) {
                    return true;
                }
            });
            mSnapBitmap1 = null;
            mSnapBitmap2 = null;
            mSnapBitmap3 = null;
            for (int nIndex = 0; nIndex < 3; ++nIndex) {
                if (nIndex>=files.length){
                    break;
                }
                String tmppath = files[nIndex].getAbsolutePath();
                Bitmap bitmap = UiUtil.getLocalBitmap(tmppath);
                if (bitmap != null) {
                    if (nIndex == 0) {
                        mSnapBitmap1 = bitmap;
                    } else if (nIndex == 1) {
                        mSnapBitmap2 = bitmap;
                    } else if (nIndex == 2) {
                        mSnapBitmap3 = bitmap;
                    }
                }
            }

        }
    }

    /**
     * Touches views, so it is reached from the main thread: directly in onResume and the picker,
     * and otherwise through g_handler_update_capture.
     */
    public void loadSnapBitmaps(){
        mSnapImgView1.setImageBitmap(mSnapBitmap1);
        mSnapImgView2.setImageBitmap(mSnapBitmap2);
        mSnapImgView3.setImageBitmap(mSnapBitmap3);
    }

    /**
     * In portrait the window leaves fullscreen and shows the R.id.ti bar. In landscape it goes
     * fullscreen and hides the bar. Both cases then resize the video view.
     */
    public void checkScreenOrientation(boolean landscape){
        if (!landscape) {
            Log.d(TAG, "default is landscape false");
            isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.ti).setVisibility(View.VISIBLE);
        }
        else {
            Log.d(TAG, "default is landscape true");
            isLandscape = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.ti).setVisibility(View.GONE);
        }
        relayoutDisplayview();
    }

    private boolean isLandscape = false;

    /**
     * Landscape fills the parent and stretches the images with FIT_XY. Portrait uses half the
     * screen width and keeps the camera's aspect ratio in integer math. For example, a 1080 px
     * screen with a 640x480 camera gives 540 x 540*480/640 = 540x405.
     */
    public void relayoutDisplayview(){
        if (isLandscape) {
            RelativeLayout.LayoutParams mParamSurface = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mParamSurface.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUVCTextureView.setLayoutParams(mParamSurface);
            mSnapImgView1.setScaleType(ImageView.ScaleType.FIT_XY);
            mSnapImgView2.setScaleType(ImageView.ScaleType.FIT_XY);
            mSnapImgView3.setScaleType(ImageView.ScaleType.FIT_XY);
            mPreviewImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
            RelativeLayout.LayoutParams mParamSurface = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParamSurface.width = DisplayUtil.widthPixels(mContext)/2;
            mParamSurface.height =  mParamSurface.width * LuPPCSDataCenter.mUVCCamera.getHeight() / LuPPCSDataCenter.mUVCCamera.getWidth();
            Log.e(TAG, "-------onSurfaceTextureSizeChanged = " + mParamSurface.width +"x"+mParamSurface.height);
            mParamSurface.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUVCTextureView.setLayoutParams(mParamSurface);
            mSnapImgView1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mSnapImgView2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mSnapImgView3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mPreviewImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Switches the screen between the two camera kinds. A USB camera shows the TextureView, hides
     * the display manager and the device picker button, and points the proxy's autoCaptureFilepath
     * at the USB camera's photo folder, creating that folder if needed. A network camera shows the
     * display manager in live mode and gives it the device's previewPath.
     */
    public void updateInterface(){
        mPlayImgView.setImageResource(R.mipmap.play_video);
        if(mDevice.isUSBCamera){
            mCurrentDeviceType = CurrentDeviceType_usb;
            UVCCameraProxy.autoCaptureFilepath =  FileUtil.getPhotoPath(this, LuPPCSDataCenter.getInstance().mUSBCamModel.devId);
            FileUtil.createDirIfNotExist(UVCCameraProxy.autoCaptureFilepath);
            mUVCTextureView.setVisibility(View.VISIBLE);
            mDispMan.setVisibility(View.GONE);
            mSelectBtn.setVisibility(View.GONE);
        }
        else {
            mCurrentDeviceType = CurrentDeviceType_ipc;
            mDispMan.previewPath = mDevice.previewPath;
            mUVCTextureView.setVisibility(View.GONE);
            mDispMan.setVisibility(View.VISIBLE);
            mDispMan.isPlaybackMode = false;
        }
    }

    /**
     * For USB, isOpenedVideo is set before the permission request so that onConnectDev, when it
     * arrives, opens the camera. For network cameras the decoder is initialised before the stream
     * is requested, so it exists before frames reach handleVideoData.
     */
    public void startVideo(){
        if(mDevice.isUSBCamera){
            Log.d(TAG,"will start video with start preview");
            isOpenedVideo = true;
            mPlayImgView.setVisibility(View.GONE);
            LuPPCSDataCenter.mUVCCamera.requestPermission(LuPPCSDataCenter.getInstance().mAttachedUsbDevice);
            Log.d(TAG,"did start video with start preview");

            relayoutDisplayview();

        }
        else {
            mPlayImgView.setVisibility(View.GONE);
            mDispMan.initMediaDecoder(mDevice.devId);
            LuPPCSDataCenter.getInstance().startVideo(mDevice.devId,0x1, mDevice.stream);
            isOpenedVideo = true;
        }
    }

    /**
     * lastSnap runs first because it needs the last USB frame or the live decoder, and the decoder
     * is torn down below. The stop message restores the preview image and play icon.
     */
    public void stopVideo(){
        lastSnap();
        isOpenedVideo = false;
        if(mDevice.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.stopPreview();
        }
        else {
            LuPPCSDataCenter.getInstance().stopVideo(mDevice.devId);
            mDispMan.deinitMediaDecoder();
        }
        mUIHandler.sendEmptyMessage(g_handler_stop_video);
        // Reset so the next session waits for a key frame, starts unpaused and posts
        // g_handler_opened_video again on its first frame.
        isPlaying = false;
        isPaused = false;
        bWaitKeyframe = true;
    }

    /**
     * Cases: with no device the picker opens. If no session is open, it starts when the device is
     * online and otherwise shows the device's error text. An open session with no frame yet is
     * stopped. A playing USB session toggles pause, which only swaps the overlay and saves a
     * preview while the camera keeps running. A playing network session is stopped.
     */
    public void playBtnAction(View view){
        Log.d(TAG,"playBtnAction");

        if (mDevice == null){
            selectDeviceBtnAction(null);
            return;
        }
        if (!isOpenedVideo || !isPlaying){
            if (isOpenedVideo){
                stopVideo();

            }
            else {
                if (mDevice.isOnline()){
                    startVideo();
                }
                else {
                    showMsg(mContext,LuDeviceStateCenter.getInstance().errorForDevid(mDevice.devId));
                }
            }
        }
        else if(mDevice != null && mDevice.isUSBCamera){
            isPaused = !isPaused;
            if(isPaused) {
                lastSnap();
                mUIHandler.sendEmptyMessage(g_handler_stop_video);
            }else{
                mUIHandler.sendEmptyMessage(g_handler_opened_video);
            }
        }
        else {
            stopVideo();
        }
    }

    /**
     * Lists the attached USB camera first, then the data center's devices. Each label is the alias
     * alone when it equals the devId, otherwise "alias(devId)", for example "Door(A1B2)". The
     * current device is preselected by reference, falling back to index 0.
     */
    public void selectDeviceBtnAction(View view){
        final List<LuCameraModel> devices = new ArrayList<LuCameraModel>();
        if(LuPPCSDataCenter.getInstance().isAttachUSBDevice)
        devices.add(LuPPCSDataCenter.getInstance().mUSBCamModel);
        devices.addAll(LuPPCSDataCenter.getInstance().getDevlist());
        if (devices.size() == 0){
            UiUtil.showMsg(this,getString(R.string.global_no_device));
            return;
        }
        List<String> options = new ArrayList<String>();
        int selected = 0;
        for (int nIndex = 0; nIndex < devices.size(); ++nIndex) {
            LuCameraModel camModel = devices.get(nIndex);
            if (camModel.camAlias.equals(camModel.devId)){
                options.add(camModel.camAlias);
            }
            else {
                options.add(String.format("%s(%s)",camModel.camAlias,camModel.devId));
            }
            if (camModel == mDevice){
                selected = nIndex;
            }
        }

        Log.d(TAG,"selectDeviceBtnAction 66");
        OptionsPickerView pickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3,View v) {
                //返回的分别是三个级别的选中位置
                LuCameraModel camModel = devices.get(options1);
                // Choosing a different device stores it as the last one used and stops any running
                // session before swapping mDevice. The views are then refreshed for the new
                // device. Choosing the same device only shows the toast.
                if (camModel != mDevice){
                    SharedPreferencesManager.setLastOperateDevid(mContext, camModel.devId);
                    if (isOpenedVideo){
                        stopVideo();
                    }
                    mDevice = camModel;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInterface();
                            Bitmap bitmap = UiUtil.getLastSnap(mContext, mDevice);
                            mPreviewImgView.setImageBitmap(bitmap);
                            initSnapBitmaps();
                            loadSnapBitmaps();
                        }
                    });
                }

                Toast.makeText(mContext,camModel.devId,Toast.LENGTH_SHORT).show();
            }
        })
                .setCancelText(getString(R.string.global_cancel))
                .setSubmitText(getString(R.string.global_ok))
                .setItemVisibleCount(7) //设置默认显示的选项个数
                .build();

        pickerView.setNPicker(options, null, null);
        pickerView.setSelectOptions(selected, 0,0);
        pickerView.show();
    }

    /**
     * Runs only while a session is open. The photo folder string is joined directly with the file
     * name. For USB, takePicture finishes asynchronously and the file is recorded in
     * onPictureTaken. For network cameras, a snapshot return of 0 means the file was written, and
     * it is then recorded and thumbnailed at once.
     */
    private void capture(){
        if(isOpenedVideo && mDevice != null) {
            if(mDevice.isUSBCamera) {
                String fileName = FileUtil.getPhotoName();
                String filepath = FileUtil.getPhotoPath(this,mDevice.devId) + fileName;
                LuPPCSDataCenter.mUVCCamera.takePicture(filepath);

            }else{
                String fileName = FileUtil.getPhotoName();
                String filepath = FileUtil.getPhotoPath(this,mDevice.devId) + fileName;
                int ret = mDispMan.snapshot(filepath);
                if (ret == 0){
                    long filesize = FileUtil.getFileSize(filepath);
                    String fileInfo = String.format("%d_%d_%s",0x0, filesize, fileName);
                    LuLocalFileModel fileModel = new LuLocalFileModel(mContext,filepath,mDevice.devId,0x0,fileInfo);
                    LuLocalFileSQLiteOpenHelper.getInstance(mContext).insertModel(fileModel);

                    Bitmap bitmap = UiUtil.getLocalBitmap(filepath);
                    if (bitmap != null){
                        Bitmap bitmap1 = mSnapBitmap1;
                        Bitmap bitmap2 = mSnapBitmap2;
                        mSnapBitmap1 = bitmap;
                        mSnapBitmap2 = bitmap1;
                        mSnapBitmap3 = bitmap2;
                        mUIHandler.sendEmptyMessage(g_handler_update_capture);
                    }

                    UiUtil.showMsg(mContext,getString(R.string.hw_device_record_cut_out_screen_succeed));
                }
            }
        }
    }

    /**
     * Saves the current picture to the device's previewPath and shows it. For USB, ret becomes 0
     * only when at least one preview frame has been copied. For network cameras it is the display
     * manager's snapshot result.
     */
    private void lastSnap(){
        if (mDevice == null){return;}
        int ret = -1;
        String path = mDevice.previewPath;
        if (mDevice.isUSBCamera) {
            if(mUSBPreviewUVC != null){
                saveYuv2Jpeg(path,mUSBPreviewUVC,mWidth,mHeight);
                ret = 0;
            }
        }
        else {
            ret = mDispMan.snapshot(path);
        }
        if (ret == 0){
            Bitmap bitmap = UiUtil.getLocalBitmap(path);
            if (!isCanceled && bitmap != null){
                mPreviewImgView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void handleVideoData(String devid, int channelid, byte[] buffer, int length, int netSpeed, int dropFrameCount,
                                long framenum, int frameflag, long timestamp, long totalSize, int[] codes) {
        // A frame number that jumps by more than one means frames were lost, so decoding waits for
        // the next key frame. For example, framenum 7 after 5 gives a gap of 2.
        if(framenum - mLastFrameNum > 1){
            Log.d(TAG,"missed frame...");
            bWaitKeyframe = true;
        }
        mLastFrameNum = framenum;
        boolean isKeyFrame = false;
        // A frameflag of 1 marks a key frame. Only a key frame clears bWaitKeyframe, so frames
        // after a gap are dropped until one arrives.
        if (frameflag == 1) {
            isKeyFrame = true;
        }
        if (bWaitKeyframe && isKeyFrame){
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe){
            Log.d(TAG,"wait key frame...");
            return;//如果没有包含关键帧，认为不是完整的视频帧，直接丢弃
        }

        // The frame is wrapped as H.264 with its timestamp, total size and number, and queued to
        // the display manager for decoding.
        LuMediaObject mediaObject = new LuMediaObject(buffer, length, netSpeed, dropFrameCount, "H264", true, isKeyFrame);
        mediaObject.timestamp = timestamp;//音频播放的时间值
        mediaObject.videoDuration = totalSize;
        mediaObject.videoTimespace = timestamp; //视频播放的时间值
        mediaObject.framenum = framenum;

        mDispMan.pushMediaData(mediaObject);

        if (!isPlaying){
            isPlaying = true;
            mUIHandler.sendEmptyMessage(g_handler_opened_video);
        }
    }

    @Override
    public void handleAudioData(String devid, byte[] buffer, int length, int type) {

    }

    @Override
    public void handleDownloadData(String devid, byte[] buffer, int length, int type, int datatype) {

    }

    @Override
    public void onAttachDev(UsbDevice device) {

    }

    /**
     * A USB detach during a session closes the camera at once, but the stream is stopped and the
     * preview restored only when the user taps OK in the dialog.
     */
    @Override
    public void onDettachDev(UsbDevice device) {
        Log.d(TAG,"-----------onDettachDev------------");
        if(isOpenedVideo){
            if(mDevice!=null&&mDevice.isUSBCamera) {
                Log.d(TAG,"-----------onDettachDev--------111----");
                Log.d(TAG,"-----------onDettachDev--------222----");
                LuPPCSDataCenter.mUVCCamera.closeCamera();
                Log.d(TAG,"-----------onDettachDev-------333-----");
                UiUtil.showOnlyOKDialog(mContext, this.getString(R.string.global_tip), "连接中断，请检查您的USB接口是否正常。", new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        stopVideo();
                    }
                });
            }
        }
    }

    /**
     * Reopens the USB camera whenever a device connects while a session is open. This is how a
     * session started in startVideo gets its camera opened.
     */
    @Override
    public void onConnectDev(UsbDevice device) {
        Log.d(TAG,"-----onConnectDev------"+device.getDeviceName());
        if(isOpenedVideo){
                Log.d(TAG,"-----onConnectDev------will open camera");
                LuPPCSDataCenter.mUVCCamera.openCamera();
                Log.d(TAG,"-----onConnectDev------did open camera");
        }
    }

    @Override
    public void onDisConnectDev(UsbDevice device) {

    }


    /**
     * Handles "g_controlResultNotification" broadcasts only for the current device. A JSON
     * userinfo whose cmd is "DoCapture" posts g_handler_do_capture, so capture runs through
     * mUIHandler. A JSON parse error is logged and ignored.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("g_controlResultNotification")){
                String devid = intent.getExtras().getString("devid");
                if (devid == null || mDevice == null || !devid.equals(mDevice.devId)){ return;}
                String infoContent = intent.getExtras().getString("userinfo");

                try {
                    JSONObject jsonO = new JSONObject(infoContent);
                    String cmd = jsonO.getString("cmd");

                    if (cmd.equals("DoCapture")) {
                        mUIHandler.sendEmptyMessage(g_handler_do_capture);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Encodes a raw frame, taken as NV21, to a full-frame JPEG at quality 100 and writes it to
     * path. If encoding fails, nothing is written. The in-memory stream is closed in both cases.
     */
    private void saveYuv2Jpeg(String path, byte[] yuv,int width,int height) {
        YuvImage image = new YuvImage(yuv, ImageFormat.NV21,width,height,null);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(yuv.length);
        boolean bConvert = image.compressToJpeg(new Rect(0, 0, width,height),100,outStream);
        if(bConvert){
            yuv = outStream.toByteArray();
            File file = new File(path);
            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(yuv);
                outputStream.close();
                outputStream = null;
                Log.d(TAG,"did save image "+path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
