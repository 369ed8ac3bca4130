package com.lgh.uvccamera.callback;

import android.graphics.SurfaceTexture;

// SKELETON (issue 7)
public interface PreviewCallback {
    void onPreviewFrame(byte[] data, int width, int height);

    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

    void onSurfaceTextureDestroyed();
}
