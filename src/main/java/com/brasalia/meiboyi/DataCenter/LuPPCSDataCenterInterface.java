/*
 * Lets a client of LuPPCSDataCenter receive each device's video, audio and download data and USB
 * camera events; setInterface hands one implementation to every session.
 */
package com.brasalia.meiboyi.DataCenter;

import android.hardware.usb.UsbDevice;

public interface LuPPCSDataCenterInterface {
	void handleVideoData(String devId, int checkCode,
			byte[] videodata, int videoDataSize,
			int netSpeed, int dropFrameCount, long nFrmNO, int intraFlag,
			long timestamp, long preIFrmNo, int[] midIFrmNo);

	void handleAudioData(final String devId, byte[] audiodata, int length,
			int netSpeed);

	void handleDownloadData(final String devId, byte[] data, int length,
			int index, int fileIndex);

	// 连接、断开USB设备
	void onAttachDev(UsbDevice device);

	void onDettachDev(UsbDevice device);

	void onConnectDev(UsbDevice device);

	void onDisConnectDev(UsbDevice device);
}
