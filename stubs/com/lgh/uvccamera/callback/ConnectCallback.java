package com.lgh.uvccamera.callback;

import android.hardware.usb.UsbDevice;

// SKELETON (issue 7)
public interface ConnectCallback {
    void onAttached(UsbDevice usbDevice);

    void onDetached(UsbDevice usbDevice);

    void onConnected(UsbDevice usbDevice);

    void onGranted(UsbDevice usbDevice, boolean granted);

    void onCameraOpened();
}
