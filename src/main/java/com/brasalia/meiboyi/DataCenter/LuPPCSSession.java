package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON (issue 3 fills it)
public class LuPPCSSession {
	public boolean supportTime = false;

	public LuPPCSSession(Context context, String devid, String pwd) {
	}

	public static void initializePPCSAPI() {
	}

	public static void detectPPCSNetwork() {
	}

	public static void destroyPPCSAPI() {
	}

	public static void forceBreakConnect() {
	}

	public static String convertToViturlDevID(String devid) {
		return devid;
	}

	public void setInterface(LuPPCSDataCenterInterface dataCenterInterface) {
	}

	public void connectDevice(String pwd, boolean keepTrying) {
	}

	public void reconnectDevice() {
	}

	public void destroySession() {
	}

	public JSONObject sendUserData(JSONObject data, boolean bWaitResponse, int timeout) throws JSONException {
		return null;
	}

	public JSONObject sendUserData(JSONObject data, boolean bWaitResponse) throws JSONException {
		return null;
	}

	public int sendUserData(JSONObject data) {
		return -1;
	}

	public void rebootDevice() {
	}

	public void resetDevice() {
	}

	public int checkDevicePwd(String pwd) {
		return -1;
	}

	public String getDevType() {
		return "ipc";
	}

	public void startVideo(int channel, int level) {
	}

	public void stopVideo() {
	}

	public void openListen(boolean isOpen) {
	}

	public void sendAudioData(byte[] audioData, boolean oddFrame) {
	}

	public void playDeviceFile(String fileName, int channel, int offset, long startTime) {
	}

	public void startDownload(int channel, String fileName, long offset) {
	}

	public void stopDownload() {
	}

	public int getSamplerate() {
		return 8000;
	}

	public int getAudioType() {
		return 1;
	}

	public boolean isConfigedWiFi() {
		return false;
	}
}
