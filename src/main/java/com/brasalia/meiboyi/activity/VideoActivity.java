/*
 * Shows live video from either a USB UVC camera or a network device, chosen by the "isUSBDevice"
 * intent extra, and offers controls for capture, record, flip, LED, light, brightness and
 * saturation. Network frames arrive in handleVideoData, where sequence gaps and keyframes gate
 * them before they are pushed to the LuDisplayManager; USB frames and pictures arrive through
 * UVCCameraProxy callbacks. Video starts in onStart, or later through the bStartVideoWhenOnline
 * flag, which is consumed by the device-state broadcast or the texture callback. Device commands
 * go out as JSON through LuPPCSDataCenter.sendUserData, and replies come back as broadcasts
 * handled by LuDeviceParamReceiver. Captured pictures and finished recordings are inserted into
 * the local file database.
 */
package com.brasalia.meiboyi.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.lgh.uvccamera.UVCCameraProxy;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.brasalia.meiboyi.AppApplication;
import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.DataCenter.LuLocalFileModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.brasalia.meiboyi.DataCenter.LuMediaObject;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenterInterface;
import com.brasalia.meiboyi.DataCenter.LuPPCSSession;
import com.brasalia.meiboyi.DisplayManager.LuDisplayManager;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.activity.base.BaseActivity;
import com.brasalia.meiboyi.util.ActivityManager;
import com.brasalia.meiboyi.util.DateUtil;
import com.brasalia.meiboyi.util.DisplayUtil;
import com.brasalia.meiboyi.util.FileUtil;
import com.brasalia.meiboyi.util.LuUtils;
import com.brasalia.meiboyi.util.UiUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives display callbacks from LuDisplayManager (tap, encoded audio, record end) and data
 * callbacks from LuPPCSDataCenter (video frames and USB attach, detach and connect events).
 */
public class VideoActivity extends BaseActivity implements LuDisplayManager.LuDisplayManagerCallback, LuPPCSDataCenterInterface{
    /**
     * Set to this activity in onCreate. It serves as the context for dialogs, toasts, receiver
     * registration and database access, including from background threads.
     */
    public Context m_context = null;
    private String TAG = "VideoActivity";
    private LuCameraModel mCamModel;
    private boolean bIgnoreVideo = false;
    /**
     * While true, handleVideoData drops every frame until one arrives with frame_flag 1. It is set
     * back to true on stop, on restart and when a frame index gap is seen, because the decoder
     * needs a keyframe to resume.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Starts at -1 so that a first frame with index 0 gives a difference of 1 and is not counted
     * as a missed frame.
     */
    private long mLastFrameNum = -1;
    /**
     * Set by doBackAction. Once set, it stops the result toasts in didEndRecord, blocks a deferred
     * start in the texture callback, and makes state broadcasts be ignored.
     */
    private boolean isDestroyed = false;
    /**
     * Becomes true on the first delivered frame (USB preview or network video) and false in
     * stopVideo. capture and record refuse to start while it is false.
     */
    private boolean isPlaying = false;//是否正在播放
    private boolean isRecording = false;
    /**
     * Set when a start was requested but could not happen yet. The USB texture callback or the
     * online-state broadcast later clears it and calls startVideo.
     */
    private boolean bStartVideoWhenOnline = false;//设备上线后开始视频
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Set once the UVC surface exists. onStart uses it to decide between starting the USB preview
     * now and deferring the start.
     */
    private boolean isTextureAvailable = false;
    private Surface mUVCSurface = null;

    @BindView(R.id.uvccamera_textureview)
    public TextureView mUVCTextureView; //UVC视频预览

    /**
     * Allocated on the first preview frame with that frame's length, then overwritten in place by
     * each later frame. mWidth and mHeight keep the size of the most recent frame.
     */
    private byte[] mUSBPreviewUVC = null;//USB摄像头码流缓存
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * True only between onStart and onStop. While it is false, the receiver ignores device-state
     * updates, so an activity in the background does not restart video.
     */
    private boolean isActiveState = false;

    private AlertDialog.Builder builder;
    private AlertDialog qualityDialog;

    //param
    @BindView(R.id.capture_btn)
    public ImageView captureBtn;
    @BindView(R.id.record_btn)
    public ImageView recordBtn;
    @BindView(R.id.led_img)
    public ImageView ledBtn;
    @BindView(R.id.light_img)
    public ImageView lightBtn;
    @BindView(R.id.brightness_seekbar)
    public SeekBar brightnessSeekBar;
    @BindView(R.id.saturated_seekbar)
    public SeekBar saturatedSeekBar;
    @BindView(R.id.saturated_img)
    public ImageView saturatedBtn;
    @BindView(R.id.brightness_img)
    public ImageView brightnessBtn;
    @BindView(R.id.v_flip_btn)
    public ImageView VFlipBtn;
    @BindView(R.id.h_flip_btn)
    public ImageView HFlipBtn;
    @BindView(R.id.bottom_bar_ll)
    public LinearLayout bottomBarLl;
    @BindView(R.id.record_flag_ll)
    public LinearLayout recordFlagLl;
    @BindView(R.id.brightness_seekbar_rl)
    public LinearLayout brightnessSeekbarRl;
    @BindView(R.id.saturated_seekbar_rl)
    public LinearLayout saturatedSeekbarRl;
    @BindView(R.id.top_bar_rl)
    public RelativeLayout topBarLl;
    @BindView(R.id.battery_imageview)
    public ImageView batteryImgView;
    //other
    @BindView(R.id.record_time_tv)
    public TextView recordTimeTv;
    @BindView(R.id.quality_tv)
    public TextView qualityTv;
    private int recordTime;

    /**
     * These two hold the last brightness and saturation values reported by a GetDevVideoInfo
     * reply. They are copied onto the seek bars when received.
     */
    private int videoBrightness;
    private int videoSaturation;
    /**
     * Set to 0 or 1 by the LED button, or from the GetDevInfo reply. For any value other than 0 or
     * 1, ledHandler leaves the button untouched.
     */
    private int ledState;
    private int lightState;
    @BindView(R.id.display_manager)
    public LuDisplayManager mDispMan;

    /**
     * Created on the main thread, so its callback runs on the UI thread even when the message is
     * posted from the broadcast receiver. For state 2 it does nothing; for 0 or 1 it shows the
     * button with the matching icon. Returning false has no further effect because no
     * handleMessage override exists.
     */
    Handler lightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (lightState != 2) {
                lightBtn.setVisibility(View.VISIBLE);
                if (lightState == 0) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light);
                }
                if (lightState == 1) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light_pressed);
                }
            }
            return false;
        }
    });
    /**
     * Same pattern as lightHandler, applied to the LED button and ledState.
     */
    Handler ledHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (ledState != 2) {
                ledBtn.setVisibility(View.VISIBLE);
                if (ledState == 0) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led);
                }
                if (ledState == 1) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led_pressed);
                }
            }
            return false;
        }
    });
    /**
     * These are message codes for mainHandler, which runs on the main thread. Code 1 runs
     * capture(), so a capture triggered by the device takes the same path as a button tap. Code 2
     * redraws the battery icon from mBatteryValue.
     */
    public static final int g_mainEvent_doCapture = 1;
    public static final int g_mainEvent_battery = 2;
    //-------------------------------------------------------------------
    Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what==g_mainEvent_doCapture)
            {
                capture();
            }else if(msg.what==g_mainEvent_battery){
                int resid;
                // The exact value 119110 is checked first and selects the charging icon. Any other
                // value falls into quarter ranges: for example, 60 fails the checks for below 25
                // and below 50, passes below 75, and shows battery_3.
                if (VideoActivity.this.mBatteryValue == 119110)
                {
                    resid = R.mipmap.video_icon_battery_charge;
                }else if (VideoActivity.this.mBatteryValue < 25){
                    resid = R.mipmap.video_icon_battery_1;
                }else if (VideoActivity.this.mBatteryValue < 50){
                    resid = R.mipmap.video_icon_battery_2;
                }else if (VideoActivity.this.mBatteryValue < 75){
                    resid = R.mipmap.video_icon_battery_3;
                }else{
                    resid = R.mipmap.video_icon_battery_4;
                }
                VideoActivity.this.batteryImgView.setImageResource(resid);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LuDisplayManager.isWhiteBackground = false;
        m_context = this;
        // Clears the application-wide notification flag as this screen is created.
        AppApplication.g_enableNotification = false;
        //无标题、全屏并保持屏幕常亮
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setContentView comes after requestWindowFeature, because a window feature must be
        // requested before content is added. The bound views are used only after super.onCreate.
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);

        // Adds this activity to the shared ActivityManager list.
        ActivityManager.getInstance().addActivity(this);

        Intent intent = this.getIntent();
        String devid = intent.getStringExtra("devid");
        boolean isUSBDevice = intent.getBooleanExtra("isUSBDevice", false);
        // In USB mode, this uses the shared USB camera model and hides the display manager. In
        // network mode, it hides the UVC texture and looks up the model by the id returned from
        // convertToVirtualDevID.
        if (isUSBDevice){
            mCamModel = LuPPCSDataCenter.getInstance().mUSBCamModel;
            mDispMan.setVisibility(View.GONE);
        }else{
            this.mUVCTextureView.setVisibility(View.GONE);
            String virtualDevid = LuPPCSSession.convertToVirtualDevID(devid);
            mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(virtualDevid);
        }
        this.initView();
        // The receiver is only created and registered for network cameras. For USB cameras
        // mParamReceiver stays null, and the try blocks around unregisterReceiver absorb whatever
        // that call throws.
        if (!mCamModel.isUSBCamera) {
            mParamReceiver = new LuDeviceParamReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("g_controlResultNotification");
            filter.addAction("LuDeviceStateUpdateIntentAction");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(m_context, mParamReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Routes the data center's video and USB callbacks to this activity. onStart repeats the
        // call so that a returning screen claims the callbacks again.
        LuPPCSDataCenter.getInstance().setInterface(this);
        this.loadDeviceInfo();

        if (mCamModel.isUSBCamera){
            Log.d(TAG, "---------setPreviewTexture");
            // The proxy's static capture path is pointed at this device's photo directory, which
            // is created if missing, before the preview is attached.
            UVCCameraProxy.autoCaptureFilepath = FileUtil.getPhotoPath(this,LuPPCSDataCenter.getInstance().mUSBCamModel.devId);
            FileUtil.createDirIfNotExist(UVCCameraProxy.autoCaptureFilepath);
            LuPPCSDataCenter.mUVCCamera.setPreviewTexture(mUVCTextureView);

            LuPPCSDataCenter.mUVCCamera.setPreviewCallback(new PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, int width, int height) {
                    VideoActivity.this.mWidth = width;
                    VideoActivity.this.mHeight = height;
                    // The buffer is sized only once, from the first frame's length. Later frames
                    // are copied into the same array.
                    if (mUSBPreviewUVC == null){
                        mUSBPreviewUVC = new byte[data.length];
                    }
                    System.arraycopy(data, 0, mUSBPreviewUVC, 0, data.length);

                    if (!isPlaying){
                        isPlaying = true;
                    }
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,int width, int height) {
                    // Wraps the new texture in a Surface and hands it to the camera. If onStart
                    // ran before the texture was ready, it deferred the start, and the start
                    // happens here instead.
                    VideoActivity.this.mUVCSurface = new Surface(surfaceTexture);
                    LuPPCSDataCenter.mUVCCamera.setPreviewDisplay(mUVCSurface);
                    isTextureAvailable = true;
                    if (!isDestroyed && bStartVideoWhenOnline){
                        bStartVideoWhenOnline = false;
                        startVideo();
                    }
                }

                @Override
                public void onSurfaceTextureDestroyed() {
                }
            });
            LuPPCSDataCenter.mUVCCamera.setPictureTakenCallback(new PictureCallback() {
                @Override
                public void onPictureTaken(String filepath) {
                    // Records the picture in the database with type 0, like the network capture
                    // path. For example, a 20480-byte file named a.jpg gives the attribute
                    // "0_20480_a.jpg".
                    long filesize = FileUtil.getFileSize(filepath);
                    File file=new File(filepath);
                    String attr = String.format("%d_%d_%s", 0, filesize, file.getName());
                    LuLocalFileModel fileModel = new LuLocalFileModel(m_context, filepath, mCamModel.devId, 0, attr);
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoActivity.this.showMsg(m_context, getString(R.string.hw_device_record_cut_out_screen_succeed));
                        }
                    });
                }

                @Override
                public void didEndRecord(int type, String filepath) {
                    // Forwards to the activity's own didEndRecord on the UI thread, so the toast
                    // and the database insert follow the same path as network recordings.
                    VideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoActivity.this.didEndRecord(type, filepath);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActiveState = true;
        LuPPCSDataCenter.getInstance().setInterface(this);
        // USB preview needs the texture and network video needs the device online. If either is
        // missing, only the flag is set and the start happens later from the texture callback or
        // the state broadcast.
        if (mCamModel.isUSBCamera){
            if (this.isTextureAvailable){
                this.bStartVideoWhenOnline = false;
                this.startVideo();
            }else{
                this.bStartVideoWhenOnline = true;
            }
        }else{
            if (this.mCamModel.isOnline()){
                this.bStartVideoWhenOnline = false;
                this.startVideo();
            }else{
                this.bStartVideoWhenOnline = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActiveState = false;
        // Resetting bWaitKeyframe here means that after a restart, frames are dropped until the
        // next keyframe.
        this.bIgnoreVideo = true;
        this.bWaitKeyframe = true;
        stopVideo();
        // Calls startAnimation(true) on the display manager once video is stopped.
        mDispMan.startAnimation(true);
    }

    @Override
    public void onBackPressed() {
        doBackAction();
    }

    /**
     * isDestroyed is set before anything else so that later callbacks and toasts are ignored.
     * stopVideo runs before the camera is closed and the display manager destroyed, because it
     * also ends any recording in progress.
     */
    public void doBackAction(){
        isDestroyed = true;
        isPlaying = false;
        stopVideo();
        if (mCamModel.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.closeCamera();
        }
        mDispMan.destroyDisplayManager();
        try {
            m_context.unregisterReceiver(mParamReceiver);
        }
        catch(Exception e) { }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Already unregistered when doBackAction closed the screen.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        }
        catch(Exception e) { }
    }

    /**
     * Sends three query commands to a network device and returns at once for USB. The replies to
     * GetDevInfo and GetDevVideoInfo come back as g_controlResultNotification broadcasts and are
     * applied in LuDeviceParamReceiver. This method is called from onCreate and again on a new
     * thread after each network startVideo.
     */
    private void loadDeviceInfo() {
        if (mCamModel.isUSBCamera){
            return;
        }
        JSONObject devInfo= new JSONObject();
        try {
            devInfo.put("cmd", "GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(devInfo, this.mCamModel.devId);  //装载camera数据

        JSONObject devInfoVideo = new JSONObject();
        try {
            devInfoVideo.put("cmd", "GetDevVideoInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(devInfoVideo, this.mCamModel.devId);  //装载camera数据

        JSONObject stream=new JSONObject();
        try {
            stream.put("cmd","GetDevStream");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(stream, this.mCamModel.devId);  //装载camera数据
    }

    /**
     * Wires every control. The listeners send JSON commands or toggle panels, while the matching
     * state is refreshed from device replies.
     */
    private void initView() {
        bottomBarLl.setVisibility(View.VISIBLE);
        topBarLl.setVisibility(View.VISIBLE);
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        VFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject command= new JSONObject();
                try {
                    command.put("cmd", "VerticalFlip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, false);
            }
        });
        HFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject command= new JSONObject();
                try {
                    command.put("cmd", "LevelFlip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, false);
            }
        });
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });
        ledBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1, including 2, becomes 1. The new state is sent and the
                // icon updated right away, without waiting for a reply.
                if (ledState == 1) {
                    ledState = 0;
                } else {
                    ledState = 1;
                }

                JSONObject command= new JSONObject();
                try {
                    command.put("cmd", "SetLed");
                    command.put("ledstatus", ledState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, true);
                ledHandler.sendEmptyMessage(0);
            }
        });
        lightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightState == 1) {
                    lightState = 0;
                } else {
                    lightState = 1;
                }

                JSONObject command= new JSONObject();
                try {
                    command.put("cmd", "SetLight");
                    command.put("lightstatus", lightState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, true);
                lightHandler.sendEmptyMessage(0);
            }
        });

        // Brightness is sent only when the finger lifts, so one drag produces a single
        // SetDevVideoInfo command rather than one per step.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setBrightness(seekBar.getProgress());
            }
        });
        saturatedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSaturation(seekBar.getProgress());
            }
        });
        // The brightness and saturation panels are mutually exclusive: opening one closes the
        // other and resets the other's icon.
        brightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saturatedSeekbarRl.setVisibility(View.GONE);
                saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                if (brightnessSeekbarRl.getVisibility() == View.GONE) {
                    brightnessSeekbarRl.setVisibility(View.VISIBLE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness_pressed);
                } else {
                    brightnessSeekbarRl.setVisibility(View.GONE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                }
            }
        });
        saturatedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessSeekbarRl.setVisibility(View.GONE);
                brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);

                if (saturatedSeekbarRl.getVisibility() == View.GONE) {
                    saturatedSeekbarRl.setVisibility(View.VISIBLE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared_pressed);
                } else {
                    saturatedSeekbarRl.setVisibility(View.GONE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                }
            }
        });

        // Only network mode connects the display manager's callbacks and preview path. USB mode
        // hides the top bar and battery and disables both flip buttons.
        if (!mCamModel.isUSBCamera) {
            mDispMan.setInterface(this);
            mDispMan.previewPath = mCamModel.previewPath;
            mDispMan.isPlaybackMode = false;
        }else{
            this.topBarLl.setVisibility(View.GONE);
            this.HFlipBtn.setEnabled(false);
            this.VFlipBtn.setEnabled(false);
            this.batteryImgView.setVisibility(View.GONE);
        }

    }

    /**
     * Sends only the brightness key, so the device receives a partial SetDevVideoInfo.
     * setSaturation below does the same with the saturation key.
     */
    private void setBrightness(int brightness) {
        JSONObject command= new JSONObject();
        try {
            command.put("cmd", "SetDevVideoInfo");
            command.put("brightness", brightness);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, false);
    }

    private void setSaturation(int saturation){
        JSONObject command= new JSONObject();
        try {
            command.put("cmd", "SetDevVideoInfo");
            command.put("saturation", saturation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(command, mCamModel.devId, false);

    }

    /**
     * Toggles recording. Starting needs a playing stream and storage permission; stopping is
     * always allowed while recording. The file name is the 17-digit yyyyMMddHHmmssSSS timestamp
     * plus ".mp4" for USB or ".mov" for network cameras, placed under the device's video
     * directory.
     */
    private void record() {
        if (!isRecording && !isPlaying) {
            return;
        }

        if (!isRecording){
            if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        LuUtils.toSelfSetting(m_context);
                    }
                });
                return;
            }else{
                isRecording = true;
                String time = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
                String filename = time + (this.mCamModel.isUSBCamera ? ".mp4" : ".mov");
                String filepath = FileUtil.getVideoPath(m_context, this.mCamModel.devId) + filename;
                Log.i(TAG, "record filepath " + filepath);
                if(this.mCamModel.isUSBCamera) {
                    LuPPCSDataCenter.mUVCCamera.startRecord(filepath);
                }else{
                    mDispMan.startRecord(filepath);
                }

            }
        }else{
            isRecording = false;
            if(this.mCamModel.isUSBCamera) {
                LuPPCSDataCenter.mUVCCamera.stopRecord();
            }else{
                mDispMan.stopRecord();
            }
        }
        // The button background follows isRecording after the toggle. It is also reset when
        // permission is lacking, since isRecording stayed false in that case.
        if (isRecording) {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video_pressed);
        } else {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        }
    }

    //---------------------------------------------------
    // 断线重连复位
    //---------------------------------------------------
    public void doStartVideo(){
        // Resets playback and stops video, then waits 200 ms on a new thread before checking
        // online state. If the device is still offline, the start is left to the next state
        // broadcast through bStartVideoWhenOnline.
        this.bIgnoreVideo = true;
        this.bWaitKeyframe = true;
        this.stopVideo();

        mDispMan.startAnimation(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mCamModel.isOnline()){
                    bStartVideoWhenOnline = false;
                    startVideo();
                }else{
                    bStartVideoWhenOnline = true;
                }
            }
        }).start();
    }

    /**
     * In USB mode this requests USB permission for the attached device and resizes the texture
     * view; the camera itself is opened in onConnectDev. In network mode it initializes the
     * decoder before asking the data center for the stream, so that early frames have a decoder to
     * go to.
     */
    public void startVideo(){
        if (this.mCamModel.isUSBCamera){
            Log.d(TAG, "will start video with start preview");
            this.bIgnoreVideo = false;
            LuPPCSDataCenter.mUVCCamera.requestPermission(LuPPCSDataCenter.getInstance().mAttachedUsbDevice);
            Log.d(TAG, "did start video with start preview");
            relayoutDisplayview();
        }else{
            int state = LuDeviceStateCenter.getInstance().stateForDevID(this.mCamModel.devId);
            // When the device state is 2, the method returns without starting. It also leaves
            // bStartVideoWhenOnline unchanged.
            if (state == 2) {

                return;
            }

            this.bIgnoreVideo = false;
            mDispMan.initMediaDecoder(this.mCamModel.devId);

            LuPPCSDataCenter.getInstance().startVideo(this.mCamModel.devId,1,this.mCamModel.stream);

            // Device info is queried again on a separate thread after the stream request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadDeviceInfo();
                }
            }).start();
        }
    }



    /**
     * Ends any recording first and resets the record button, so a stop never leaves a file open.
     * It then stops the USB preview, or the network stream and its decoder, and clears isPlaying
     * so that capture and record refuse until the next frame.
     */
    public void stopVideo() {
        if(isRecording){
            isRecording = false;
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
            if(this.mCamModel.isUSBCamera){
                LuPPCSDataCenter.mUVCCamera.stopRecord();
            }else{
                mDispMan.stopRecord();
            }
        }
        if (this.mCamModel.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.stopPreview();
        }else{
            LuPPCSDataCenter.getInstance().stopVideo(this.mCamModel.devId);
            mDispMan.deinitMediaDecoder();
        }
        this.isPlaying = false;
    }

    /**
     * USB capture finishes asynchronously in onPictureTaken. Network capture is synchronous, and
     * snapshot returns 0 on success.
     */
    private void capture() {
        if (!isPlaying) {
            return;
        }
        if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), new UiUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    LuUtils.toSelfSetting(m_context);
                }
            });
            return;
        }
        // Photos are named like recordings: the 17-digit millisecond timestamp plus ".jpg", placed
        // under the device's photo directory.
        String time = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
        String filename = time + ".jpg";
        String filepath = FileUtil.getPhotoPath(m_context, this.mCamModel.devId) + filename;
        if (this.mCamModel.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.takePicture(filepath);
        }else{
            int state = mDispMan.snapshot(filepath);
            if (state == 0) {
                long filesize = FileUtil.getFileSize(filepath);
                // The attribute is type 0, then the size read back from disk, then the file name,
                // joined with underscores.
                String attr = String.format("%d_%d_%s", 0, filesize, filename);
                LuLocalFileModel fileModel = new LuLocalFileModel(m_context, filepath, this.mCamModel.devId, 0, attr);
                LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_cut_out_screen_succeed));
            } else {
                UiUtil.showMsg(m_context, getString(R.string.video_capture_fail));
            }
        }
    }

    private boolean isLandscape = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides both bars for a full-screen view. Portrait restores the bottom bar, and
        // restores the top bar only for network cameras.
        hideTopSeekBar();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            isLandscape = false;
            bottomBarLl.setVisibility(View.VISIBLE);
            if (!this.mCamModel.isUSBCamera){
                topBarLl.setVisibility(View.VISIBLE);
            }
        } else {//是横屏
            isLandscape = true;
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
        }
        relayoutDisplayview();
    }

    /**
     * Sizes the UVC texture to keep the camera's aspect ratio, using integer arithmetic. In
     * landscape with a screen height of 1080 and a 640x480 camera, the width is 1080*640/480 =
     * 1440. In portrait with a screen width of 1080, the height is 1080*480/640 = 810.
     */
    public void relayoutDisplayview(){
        if (isLandscape){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = DisplayUtil.heightPixels(m_context);
            params.width = params.height * LuPPCSDataCenter.mUVCCamera.getWidth() / LuPPCSDataCenter.mUVCCamera.getHeight();
            Log.e(TAG, "-------onSurfaceTextureSizeChanged = " + params.width + "x" + params.height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUVCTextureView.setLayoutParams(params);
        }else{
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = DisplayUtil.widthPixels(m_context);
            params.height = params.width * LuPPCSDataCenter.mUVCCamera.getHeight() / LuPPCSDataCenter.mUVCCamera.getWidth();
            Log.e(TAG, "-------onSurfaceTextureSizeChanged = " + params.width + "x" + params.height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUVCTextureView.setLayoutParams(params);
        }
    }

    /**
     * Closes only the saturation panel; the brightness panel keeps its state.
     */
    private void hideTopSeekBar() {
        saturatedSeekbarRl.setVisibility(View.GONE);
        saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
    }

    @Override
    public void didEndRecord(int state, final String filepath) {
        // A state of zero or more counts as success. The toast is skipped once the screen is
        // closing, but the database insert still runs on a background thread.
        if (state >= 0) {
            if (!isDestroyed){
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_finish));
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "will insert record state to DB");

                    long filesize = FileUtil.getFileSize(filepath);
                    // Recordings use type 1 in both the attribute and the model. For example, a
                    // 500000-byte file named x.mov gives "1_500000_x.mov".
                    String attr = String.format("%d_%d_%s", 1, filesize, FileUtil.lastPathComponent(filepath));
                    LuLocalFileModel fileModel = new LuLocalFileModel(m_context, filepath, mCamModel.devId, 1, attr);
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);

                    Log.d(TAG, "did insert record state to DB");
                }
            }).start();
        } else {
            if (!isDestroyed){
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_failed));
            }
        }
    }

    @Override
    public void didSingleTapDisplayView() {
        // Toggles the control bars on a tap. In USB mode the top bar is never brought back; hiding
        // the bars also closes the saturation panel.
        if (bottomBarLl.getVisibility() == View.GONE) {
            bottomBarLl.setVisibility(View.VISIBLE);
            if (!this.mCamModel.isUSBCamera){
                topBarLl.setVisibility(View.VISIBLE);
            }
        } else {
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
            hideTopSeekBar();
        }
    }

    @Override
    public void didEncodeAudio(byte[] data) {
        Log.d(TAG, "didEncodeAudio " + data.length);
        // Forwards each encoded audio buffer from the display manager to the device through the
        // data center.
        LuPPCSDataCenter.getInstance().sendAudioData(this.mCamModel.devId, data, false);
    }

    //----------------------------------------------------------------------

    private int mBatteryValue = -1;
    /**
     * Flipped on each PauseLiveview reply and passed to the display manager's pauseRender.
     */
    private boolean isPausedVideo = false;

    @Override
    public void handleVideoData(final String devid, int channel, byte[] frame, int size, int netSpeed, int dropFrameCount, long frame_idx, int frame_flag, long time, long offset, int[] statusValues) {
        // The battery level is taken from statusValues[2] on every frame, but a message is posted
        // only when it changes, so the icon is not reset once per frame. The icon itself is set
        // inside mainHandler's callback, not in this method.
        if (this.mBatteryValue != statusValues[2]){
            mBatteryValue = statusValues[2];
            mainHandler.sendEmptyMessage(g_mainEvent_battery);
        }
        // A jump of more than one index means a frame was lost. For example, last 10 and current
        // 12 gives 2, which forces a wait for the next keyframe. An index that goes backwards
        // gives a negative difference and is not treated as a gap.
        if (frame_idx - mLastFrameNum > 1) {//missed frame
            Log.d(TAG, "missed frame...");
            bWaitKeyframe = true;
        }
        mLastFrameNum = frame_idx;

        boolean isKeyFrame = frame_flag==1 ? true : false;
        // A keyframe clears the wait flag, so that same frame is the first one pushed. Non-key
        // frames are dropped until it arrives.
        if (bWaitKeyframe && isKeyFrame) {
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe) {
            Log.d(TAG, "wait key frame...");
            return;
        }
        // The frame is wrapped as H264 data. time fills both timestamp and videoTimespace, and
        // offset becomes videoDuration.
        final LuMediaObject obj = new LuMediaObject(frame, size, netSpeed, dropFrameCount, "H264", true, isKeyFrame);
        obj.timestamp = time;
        obj.videoDuration = offset;
        obj.videoTimespace = time;
        obj.framenum = frame_idx;
        mDispMan.pushMediaData(obj);

        if (!isPlaying) {
            isPlaying = true;
        }
    }

    @Override
    public void handleAudioData(String devId, byte[] frame, int size, int timestamp) {
    }

    @Override
    public void handleMediaData(LuMediaObject obj) {

    }

    @Override
    public void handleDownloadData(String devid, byte[] frame, int size, int framenum, int totalSize) {

    }

    /**
     * On USB attach, the start sequence begins again through startVideo.
     */
    @Override
    public void onAttachDev(UsbDevice device) {
        startVideo();
    }

    @Override
    public void onDettachDev(UsbDevice device) {
        Log.d(TAG, "-----------onDettachDev------------");
        // Closes the camera at once. The stop that ends any recording and the preview waits until
        // the user confirms the dialog.
        if (this.mCamModel.isUSBCamera){
            LuPPCSDataCenter.mUVCCamera.closeCamera();
            UiUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), "连接中断，请检查您的USB接口是否正常。", new UiUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    stopVideo();
                }
            });
        }
    }

    @Override
    public void onConnectDev(UsbDevice device) {
        Log.d(TAG, "-----onConnectDev------" + device.getDeviceName());
        // Opens the UVC camera once the device is connected; preview frames then arrive through
        // the preview callback.
        LuPPCSDataCenter.mUVCCamera.openCamera();
    }

    @Override
    public void onDisConnectDev(UsbDevice device) {

    }

    //------------------------------------------------------------------
    class LuDeviceParamReceiver extends BroadcastReceiver {
        /**
         * Handles two broadcast actions. Each one is ignored unless its devid matches this
         * screen's camera model.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devid = intent.getExtras().getString("devid");
                if (devid == null){
                    return;
                }
                if (mCamModel == null || !devid.equals(mCamModel.devId)){
                    return;
                }
                String userinfo = intent.getExtras().getString("userinfo");

                try {
                    // userinfo holds the reply JSON, and its "cmd" value selects the handler. A
                    // missing key or malformed JSON is caught and only logged.
                    JSONObject object = new JSONObject(userinfo);
                    String cmd = object.getString("cmd");
                    if (cmd.equals("GetDevInfo")) {
                        // Each state is stored first and then a handler message is posted, so the
                        // icon update runs on the main thread with the new value.
                        lightState = object.getInt("lightstatus");
                        lightHandler.sendEmptyMessage(0);
                        ledState = object.getInt("ledstatus");
                        ledHandler.sendEmptyMessage(0);
                    } else if (cmd.equals("GetDevVideoInfo")) {
                        videoSaturation = object.getInt("saturation");
                        videoBrightness = object.getInt("brightness");
                        // setProgress does not call onStopTrackingTouch, so applying a reply does
                        // not send a SetDevVideoInfo command back to the device.
                        saturatedSeekBar.setProgress(videoSaturation);
                        brightnessSeekBar.setProgress(videoBrightness);
                    } else if (cmd.equals("DoCapture")) {
                        // The capture is handed to mainHandler, so it runs in that handler's
                        // callback, not inside onReceive.
                        mainHandler.sendEmptyMessage(g_mainEvent_doCapture);
                    } else if (cmd.equals("PauseLiveview")) {
                        isPausedVideo = !isPausedVideo;
                        mDispMan.pauseRender(isPausedVideo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                String devid = intent.getExtras().getString("devid");
                if (devid == null){
                    return;
                }
                if (mCamModel == null || !devid.equals(mCamModel.devId)){
                    return;
                }

                // State changes are ignored after the screen closes or while it is stopped.
                // onStart handles starting video when the screen becomes active again.
                if (isDestroyed || !isActiveState){
                    return;
                }

                // An online device with a pending start begins streaming. An offline device goes
                // through doStartVideo, which stops the current stream and leaves the start
                // pending until the device is online again.
                if (bStartVideoWhenOnline && mCamModel.isOnline()) {
                    Log.i(TAG, devid + " device is online, will connect video");
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else if (!mCamModel.isOnline()){
                    Log.i(TAG, devid + " device is offline, will reconnect it...");
                    doStartVideo();
                }
            }
        }
    }
}
