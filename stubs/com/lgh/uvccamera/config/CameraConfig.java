package com.lgh.uvccamera.config;

import com.lgh.uvccamera.bean.PicturePath;

// SKELETON (issue 7)
public class CameraConfig {
    public CameraConfig isDebug(boolean debug) {
        return this;
    }

    public CameraConfig setPicturePath(PicturePath picturePath) {
        return this;
    }

    public CameraConfig setDirName(String dirName) {
        return this;
    }

    public CameraConfig setProductId(int productId) {
        return this;
    }

    public CameraConfig setVendorId(int vendorId) {
        return this;
    }
}
