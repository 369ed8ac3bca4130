// Stand-in for the UVC USB-camera library (com.lgh.uvccamera): see UVCCameraProxy.
package com.lgh.uvccamera.callback;

public interface PictureCallback {
    void onPictureTaken(String filepath);

    void didEndRecord(int state, String filepath);
}
