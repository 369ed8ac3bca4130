// Stand-in for the UVC USB-camera library (com.lgh.uvccamera): see UVCCameraProxy.
package com.lgh.uvccamera.callback;

import android.graphics.SurfaceTexture;

public interface PreviewCallback {
    void onPreviewFrame(byte[] data, int width, int height);

    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

    void onSurfaceTextureDestroyed();
}
