package com.lgh.uvccamera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.Surface;
import android.view.TextureView;

import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.lgh.uvccamera.config.CameraConfig;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 7)
public class UVCCameraProxy {
    public static String autoCaptureFilepath;
    private final CameraConfig config = new CameraConfig();

    public UVCCameraProxy(Context context) {
    }

    public CameraConfig getConfig() {
        return config;
    }

    public void setConnectCallback(ConnectCallback callback) {
    }

    public void setPreviewCallback(PreviewCallback callback) {
    }

    public void setPictureTakenCallback(PictureCallback callback) {
    }

    public void checkDevice() {
    }

    public void registerReceiver() {
    }

    public void requestPermission(UsbDevice device) {
    }

    public void connectDevice(UsbDevice device) {
    }

    public void openCamera() {
    }

    public void closeCamera() {
    }

    public void setPreviewSize(int width, int height) {
    }

    public List<int[]> getSupportedPreviewSizes() {
        return new ArrayList<>();
    }

    public int getWidth() {
        return 640;
    }

    public int getHeight() {
        return 480;
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void setPreviewTexture(TextureView textureView) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void takePicture(String path) {
    }

    public void startRecord(String path) {
    }

    public void stopRecord() {
    }
}
