// Stand-in for the UVC USB-camera library (com.lgh.uvccamera), which no registry serves. It finds,
// permits and opens USB video devices through UsbManager as the library does, but reads no picture
// from the device: while previewing it makes NV21 frames (moving bands) at the preview size, a few
// a second. takePicture saves the last frame as a JPEG; startRecord/stopRecord write the frames into
// an H.264 .mp4 with jcodec.
package com.lgh.uvccamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.lgh.uvccamera.config.CameraConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class UVCCameraProxy {
    private static final String TAG = "UVCCameraProxy";
    private static final String ACTION_USB_PERMISSION = "com.lgh.uvccamera.USB_PERMISSION";
    private static final int FRAMES_PER_SECOND = 5;
    /** The folder the app keeps this camera's pictures in; the app sets it. */
    public static String autoCaptureFilepath;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final CameraConfig mConfig = new CameraConfig();
    private ConnectCallback mConnectCallback;
    private PreviewCallback mPreviewCallback;
    private PictureCallback mPictureCallback;
    private UsbDeviceConnection mConnection;
    private boolean mOpened;
    private int mWidth = 640;
    private int mHeight = 480;
    private Surface mSurface;
    private volatile Thread mPreviewThread;
    private volatile byte[] mLastFrame;
    private int mFrameWidth;
    private int mFrameHeight;
    private SequenceEncoder mEncoder;
    private String mRecordPath;
    private int mRecordedFrames;
    private boolean mRecordFailed;

    /** Attach and detach broadcasts, and the answer to requestPermission. */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || mConnectCallback == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                mConnectCallback.onGranted(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            } else if (isCamera(device)) {
                log(action + " " + device.getDeviceName());
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    mConnectCallback.onAttached(device);
                } else {
                    mConnectCallback.onDetached(device);
                }
            }
        }
    };

    public UVCCameraProxy(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public CameraConfig getConfig() {
        return mConfig;
    }

    public void setConnectCallback(ConnectCallback callback) {
        mConnectCallback = callback;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void setPictureTakenCallback(PictureCallback callback) {
        mPictureCallback = callback;
    }

    /** Reports the cameras plugged in before the app started. */
    public void checkDevice() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isCamera(device) && mConnectCallback != null) {
                mConnectCallback.onAttached(device);
            }
        }
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A video device whose ids match the config's (0 matches any). */
    private boolean isCamera(UsbDevice device) {
        if (mConfig.getVendorId() != 0 && mConfig.getVendorId() != device.getVendorId()
                || mConfig.getProductId() != 0 && mConfig.getProductId() != device.getProductId()) {
            return false;
        }
        boolean video = device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            video |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO;
        }
        return video;
    }

    /** Without the user's permission yet, the answer comes later through registerReceiver's receiver. */
    public void requestPermission(UsbDevice device) {
        if (device == null) {
            return;
        }
        if (mUsbManager.hasPermission(device)) {
            mConnectCallback.onGranted(device, true);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    public void connectDevice(UsbDevice device) {
        closeConnection();
        mConnection = mUsbManager.openDevice(device);
        if (mConnection == null) {
            Log.e(TAG, "cannot open " + device.getDeviceName());
            return;
        }
        mConnectCallback.onConnected(device);
    }

    public void openCamera() {
        if (mConnection == null) {
            return;
        }
        mOpened = true;
        mConnectCallback.onCameraOpened();
    }

    public void closeCamera() {
        stopPreview();
        mOpened = false;
        closeConnection();
    }

    private void closeConnection() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public void setPreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public List<Size> getSupportedPreviewSizes() {
        return Arrays.asList(new Size(640, 480), new Size(1280, 720));
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void startPreview() {
        if (!mOpened || mPreviewThread != null) {
            return;
        }
        mFrameWidth = mWidth;
        mFrameHeight = mHeight;
        mLastFrame = null;
        mPreviewThread = new Thread(this::preview, TAG);
        mPreviewThread.start();
    }

    /** Returns once the last frame has been handed on. */
    public void stopPreview() {
        Thread thread = mPreviewThread;
        mPreviewThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void preview() {
        int w = mFrameWidth;
        int h = mFrameHeight;
        long next = System.nanoTime();
        for (int n = 0; mPreviewThread == Thread.currentThread(); n++) {
            byte[] frame = makeFrame(w, h, n);
            mLastFrame = frame;
            PreviewCallback callback = mPreviewCallback;
            if (callback != null) {
                callback.onPreviewFrame(frame, w, h);
            }
            int[] argb = toArgb(frame, w, h);
            show(argb, w, h);
            record(argb, w, h);
            next += 1000000000L / FRAMES_PER_SECOND;
            try {
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1000000));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** NV21: bands of light moving down, each with its own colour. */
    private static byte[] makeFrame(int w, int h, int n) {
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            Arrays.fill(frame, y * w, y * w + w, (byte) (((y + n * 8) % 128) + 64));
        }
        for (int y = 0; y < h / 2; y++) {
            int band = (y * 2 + n * 8) / 64 % 4;
            for (int x = y * w + w * h; x < y * w + w * h + w; x += 2) {
                frame[x] = (byte) (96 + band * 24);
                frame[x + 1] = (byte) (176 - band * 32);
            }
        }
        return frame;
    }

    private static int[] toArgb(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int uv = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int l = nv21[y * w + x] & 0xff;
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(l + (359 * v >> 8));
                int g = clamp(l - ((88 * u + 183 * v) >> 8));
                int b = clamp(l + (454 * u >> 8));
                argb[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private void show(int[] argb, int w, int h) {
        Surface surface = mSurface;
        if (surface == null || !surface.isValid()) {
            return;
        }
        try {
            Canvas canvas = surface.lockCanvas(null);
            Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (IllegalArgumentException | IllegalStateException | Surface.OutOfResourcesException e) {
            log("surface gone: " + e);
        }
    }

    public void setPreviewTexture(TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (mPreviewCallback != null) {
                    mPreviewCallback.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mPreviewCallback != null) {
                    mPreviewCallback.onSurfaceTextureDestroyed();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    /** Saves the last frame; onPictureTaken follows when the file is written. */
    public void takePicture(String path) {
        byte[] frame = mLastFrame;
        if (frame == null) {
            log("no frame to take");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(toArgb(frame, mFrameWidth, mFrameHeight), mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
            return;
        }
        if (mPictureCallback != null) {
            mPictureCallback.onPictureTaken(path);
        }
    }

    public synchronized void startRecord(String path) {
        if (mEncoder != null) {
            return;
        }
        try {
            mEncoder = SequenceEncoder.createSequenceEncoder(new File(path), FRAMES_PER_SECOND);
            mRecordPath = path;
            mRecordedFrames = 0;
            mRecordFailed = false;
        } catch (IOException e) {
            Log.e(TAG, "cannot record to " + path, e);
            mPictureCallback.didEndRecord(-1, path);
        }
    }

    private synchronized void record(int[] argb, int w, int h) {
        if (mEncoder == null || mRecordFailed) {
            return;
        }
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            rgb[i * 3] = (byte) ((argb[i] >> 16 & 0xff) - 128);
            rgb[i * 3 + 1] = (byte) ((argb[i] >> 8 & 0xff) - 128);
            rgb[i * 3 + 2] = (byte) ((argb[i] & 0xff) - 128);
        }
        try {
            mEncoder.encodeNativeFrame(picture);
            mRecordedFrames++;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot record a frame", e);
            mRecordFailed = true;
        }
    }

    /** didEndRecord gets 0 for a playable file, -1 when writing failed, -2 when no frame came. */
    public void stopRecord() {
        SequenceEncoder encoder;
        String path;
        int state;
        synchronized (this) {
            encoder = mEncoder;
            path = mRecordPath;
            state = mRecordFailed ? -1 : mRecordedFrames == 0 ? -2 : 0;
            mEncoder = null;
        }
        if (encoder == null) {
            return;
        }
        try {
            encoder.finish();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot finish " + path, e);
            state = -1;
        }
        if (mPictureCallback != null) {
            mPictureCallback.didEndRecord(state, path);
        }
    }

    private void log(String message) {
        if (mConfig.isDebug()) {
            Log.d(TAG, message);
        }
    }
}
