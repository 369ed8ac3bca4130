// Stand-in for the UVC USB-camera library (com.lgh.uvccamera): where the library would keep
// pictures taken without a path. See UVCCameraProxy.
package com.lgh.uvccamera.bean;

public enum PicturePath {
    APPCACHE
}
