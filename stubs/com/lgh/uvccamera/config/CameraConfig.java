// Stand-in for the UVC USB-camera library (com.lgh.uvccamera): the camera settings. Vendor and
// product id (0 = any) choose the devices UVCCameraProxy reports; the stand-in writes pictures only
// where takePicture is told, so the picture place and folder name change nothing.
package com.lgh.uvccamera.config;

import com.lgh.uvccamera.bean.PicturePath;

public class CameraConfig {
    private boolean debug;
    private int productId;
    private int vendorId;

    public CameraConfig isDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public CameraConfig setPicturePath(PicturePath picturePath) {
        return this;
    }

    public CameraConfig setDirName(String dirName) {
        return this;
    }

    public CameraConfig setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public CameraConfig setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }
}
