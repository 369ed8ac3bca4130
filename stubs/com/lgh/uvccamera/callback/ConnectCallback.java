// Stand-in for the UVC USB-camera library (com.lgh.uvccamera): see UVCCameraProxy.
package com.lgh.uvccamera.callback;

import android.hardware.usb.UsbDevice;

public interface ConnectCallback {
    void onAttached(UsbDevice usbDevice);

    void onDetached(UsbDevice usbDevice);

    void onConnected(UsbDevice usbDevice);

    void onGranted(UsbDevice usbDevice, boolean granted);

    void onCameraOpened();
}
