/*
 * Keeps one app-wide registry of saved cameras and their peer-to-peer sessions, keyed by device
 * ID, and passes each per-device command to that device's session. initDataCenter must run first
 * because it sets the shared static context. It loads saved cameras into deviceMap and rebuilds
 * the sorted devlist. It then starts the SDK on a background thread that connects every saved
 * camera. Sessions are created lazily by connectDevice or tryConnectDevice, and the forwarding
 * methods return a fixed fallback when no session exists. The class also broadcasts LAN discovery
 * probes and relays USB camera events from UVCCameraProxy to the registered interface.
 */
package com.brasalia.meiboyi.DataCenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.lgh.uvccamera.UVCCameraProxy;
import com.lgh.uvccamera.bean.PicturePath;
import com.lgh.uvccamera.callback.ConnectCallback;
import com.brasalia.meiboyi.util.FileUtil;
import com.brasalia.meiboyi.util.LuDefaultSetting;
import com.brasalia.meiboyi.util.LuUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the LAN search callback lets this instance be passed to
 * LuPPCSParseTool.registLanSearch, and found devices then arrive in didFindLanDevice.
 */
public class LuPPCSDataCenter implements LuPPCSParseTool.LuLanSearchCallback {
	private static final String TAG = "LuPPCSDataCenter";

	/**
	 * Created eagerly, so getInstance never returns null, but the instance is unusable until
	 * initDataCenter has stored the context.
	 */
	private static final LuPPCSDataCenter g_dataCenter = new LuPPCSDataCenter();

	private static Context m_context = null;
	/**
	 * Holds at most one session per device ID; entries are added by connectDevice or
	 * tryConnectDevice and removed only by deleteDevice.
	 */
	private Map<String, LuPPCSSession> sessionMap = new HashMap<String, LuPPCSSession>();
	/**
	 * deviceMap is the source of truth for the camera set, and devlist is derived from it.
	 */
	private Map<String, LuCameraModel> deviceMap = new HashMap<String, LuCameraModel>();
	/**
	 * Rebuilt in place by updateDeviceList; getDevlist hands out this same object, so a caller's
	 * reference sees later changes.
	 */
	private List<LuCameraModel> devlist = new ArrayList<LuCameraModel>();

	private LuPPCSDataCenterInterface mInterface = null;

	public static final int LuSDState_nocard = 0;// 无卡
	public static final int LuSDState_normal = 1;// 可用
	public static final int LuSDState_abnormal = 2;// 异常
	public static final String g_controlResultNotification = "g_controlResultNotification";
	public static final String g_lanDeviceSearchNotification = "g_lanDeviceSearchNotification";

	public static LuPPCSDataCenter getInstance() {
		return g_dataCenter;
	}

	public void initDataCenter(Context context) {
		m_context = context;
		LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
		List<LuCameraModel> cameraList = LuDefaultSetting
				.getDeviceInfo(m_context);
		// The database is read only when settings hold no devices; its entries are written to
		// settings and the table is cleared right after.
		if (cameraList.size() == 0) {
			cameraList = DeviceDB.getInstance(m_context).getDeviceList();
			LuDefaultSetting.setDeviceInfo(m_context, cameraList);
			DeviceDB.getInstance(m_context).clearDevice();
		}

		for (int i = 0; i < cameraList.size(); ++i) {
			Log.d(TAG, "devid = " + cameraList.get(i).devId + " p2pid = "
					+ cameraList.get(i).p2pId());
		}

		// If two saved entries share a devId, the later one replaces the earlier in the map.
		for (LuCameraModel camModel : cameraList) {
			deviceMap.put(camModel.devId, camModel);
		}
		updateDeviceList();

		// Runs after deviceMap is filled so that autoConnectDevices on the SDK thread finds the
		// saved cameras.
		initSDK();
	}

	public void initSDK() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,
						"LuPPCSParseTool vertion "
								+ LuPPCSParseTool.getVersion());
				// The PPCS API must be initialised before any session connects, so
				// autoConnectDevices comes after it on the same thread.
				LuPPCSSession.initializePPCSAPI();
				autoConnectDevices();
				LuPPCSSession.detectPPCSNetwork();
			}
		}).start();
	}

	public void deinitSDK() {
		LuPPCSSession.destroyPPCSAPI();
	}

	/**
	 * Pushes the new interface into every existing session; sessions created later receive it in
	 * connectDevice or tryConnectDevice.
	 */
	public synchronized void setInterface(LuPPCSDataCenterInterface dataCenterInterface) {
		mInterface = dataCenterInterface;
		for (LuPPCSSession session : sessionMap.values()) {
			session.setInterface(mInterface);
		}
	}

	/**
	 * Persists the whole sorted device list, so every change to a camera's fields reaches settings
	 * only through a call like this.
	 */
	public void updateLocalCameraInfo() {
		List<LuCameraModel> list = getDevlist();
		LuDefaultSetting.setDeviceInfo(m_context, list);
	}

	/**
	 * Returns true only when the local IP starts with the 192.168.100. prefix; a null address
	 * counts as false.
	 */
	public static boolean isAPModeWifi() {
		String ip = LuUtils.getLocalIPAddress(m_context);
		if (ip == null || !ip.startsWith("192.168.100.")) {
			return false;
		}
		return true;
	}

	/**
	 * Reuses an existing model for a known ID, so adding "A1" twice keeps one entry with the
	 * latest password and alias. It then refreshes the list, saves settings, broadcasts the state
	 * change and starts a connection.
	 */
	public synchronized LuCameraModel addDevice(String devID, String password, String camName) {
		LuCameraModel camera = null;
		if (deviceMap.containsKey(devID)) {
			camera = deviceMap.get(devID);
		} else {
			camera = new LuCameraModel(m_context, devID);
		}
		camera.camPwd = password;
		camera.camAlias = camName;
		deviceMap.put(devID, camera);
		updateDeviceList();
		updateLocalCameraInfo();

		Intent intent = new Intent();
		intent.setAction("LuDeviceStateUpdateIntentAction");
		intent.putExtra("devid", devID);
		intent.putExtra("changed", true);
		m_context.sendBroadcast(intent);

		// An existing session for this ID is reused rather than rebuilt, and the new password is
		// passed to its connectDevice.
		connectDevice(devID, password);
		return camera;
	}

	/**
	 * The session is destroyed before the model is removed, so no live connection is left for a
	 * device that is no longer listed.
	 */
	public synchronized void deleteDevice(String devID) {
		// 断开连接
		LuPPCSSession session = sessionMap.get(devID);
		if (session != null) {
			session.destroySession();
			sessionMap.remove(devID);
		}

		// 删除缓存文件
		LuCameraModel camera = deviceMap.get(devID);
		if (camera != null) {
			// The cached preview image is removed only if a model for this ID exists.
			FileUtil.deleteFile(camera.previewPath);
		}

		// 删除设备
		deviceMap.remove(devID);

		// The list is rebuilt and saved only after the map entry is gone, so the deleted camera is
		// not written back to settings.
		updateDeviceList();
		updateLocalCameraInfo();
	}

	/**
	 * Returns null for a null ID or an ID not in deviceMap.
	 */
	public LuCameraModel camModelForDevID(String devId) {
		if (devId == null) {
			return null;
		}
		Log.d(TAG, "will find camera for devid " + devId);
		if (!deviceMap.containsKey(devId)) {
			return null;
		}
		return deviceMap.get(devId);
	}

	public void updateCameraAlias(String alias, LuCameraModel cameraModel) {
		// An alias that is empty or made only of spaces falls back to the device ID, so "   "
		// becomes the devId.
		if (alias.length() <= 0 || alias.replace(" ", "").length() <= 0) {
			alias = cameraModel.devId;
		}
		cameraModel.camAlias = alias;
		updateLocalCameraInfo();
	}

	public void updateCameraPwd(String newPwd, LuCameraModel cameraModel) {
		cameraModel.camPwd = newPwd;
		updateLocalCameraInfo();
		// The device reconnects with the new password right after it is saved.
		connectDevice(cameraModel.devId, newPwd);
	}

	// 程序启动时候连接保存的设备
	public synchronized void autoConnectDevices() {
		if (deviceMap.size() == 0) {
			return;
		}
		for (LuCameraModel camModel : deviceMap.values()) {
			connectDevice(camModel.devId, camModel.camPwd);
		}
	}

	/**
	 * Synchronized so that two callers cannot create duplicate sessions for one ID. The blocking
	 * connect runs on a new thread, so the lock is held only for the map update.
	 */
	public synchronized void connectDevice(final String devid, final String pwd) {

		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			session = new LuPPCSSession(m_context, devid, pwd);
			session.setInterface(mInterface);
			sessionMap.put(devid, session);
		}

		final LuPPCSSession finalSession = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				finalSession.connectDevice(pwd, true);
			}
		}).start();
	}

	/**
	 * Same as connectDevice except that false is passed as the second argument to the session's
	 * connectDevice.
	 */
	public synchronized void tryConnectDevice(final String devid, final String pwd) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			session = new LuPPCSSession(m_context, devid, pwd);
			session.setInterface(mInterface);
			sessionMap.put(devid, session);
		}

		final LuPPCSSession finalSession = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				finalSession.connectDevice(pwd, false);
			}
		}).start();
	}

	public void forceBreakConnect() {
		LuPPCSSession.forceBreakConnect();
	}

	/**
	 * Starts one thread per saved camera; reconnectDevice skips any camera that has no session
	 * yet.
	 */
	public synchronized void autoReconnectDevices() {
		Log.d(TAG, "autoReconnectDevices....");
		for (LuCameraModel camModel : deviceMap.values()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reconnectDevice(camModel.devId);
				}
			}).start();
		}
	}

	public void reconnectDevice(String devid) {
		Log.d(TAG, "reconnectDevice...." + devid);
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return;
		}
		session.reconnectDevice();
	}

	/**
	 * Returns null when the device has no session or when the session throws JSONException.
	 */
	public JSONObject sendUserData(JSONObject data, String devid,
			boolean bWaitResponse, int timeout) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return null;
		}
		try {
			return session.sendUserData(data, bWaitResponse, timeout);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject sendUserData(JSONObject data, String devID,
			boolean bWaitRsp) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return null;
		}
		try {
			return session.sendUserData(data, bWaitRsp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns -1 when the device has no session; otherwise it returns the session's result
	 * unchanged.
	 */
	public int sendUserData(JSONObject data, String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return -1;
		}
		return session.sendUserData(data);
	}

	// 重启设备
	public void rebootDevice(String devid) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return;
		}
		session.rebootDevice();
	}

	// 恢复出厂设置
	public void resetDevice(String devid) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return;
		}
		session.resetDevice();
	}

	/**
	 * Returns -1 when no session exists for the ID.
	 */
	public int checkDevicePwd(String devid, String pwd) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return -1;
		}
		return session.checkDevicePwd(pwd);
	}

	/**
	 * Falls back to "ipc" when no session exists for the ID.
	 */
	public String devtypeForDevID(String devid) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return "ipc";
		}
		return session.getDevType();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/********************************************* 音视频处理 ******************************************************************************/
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void startVideo(String devID, int channel, int level) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return;
		}
		session.startVideo(channel, level);
	}

	public void stopVideo(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return;
		}
		session.stopVideo();
	}

	public void openListen(String devId, boolean isOpen) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return;
		}
		session.openListen(isOpen);
	}

	public void sendAudioData(String devId, byte[] audioData, boolean oddFrame) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return;
		}
		session.sendAudioData(audioData, oddFrame);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/********************************************* 回放和下载 ******************************************************************************/
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void playDeviceFile(String fileName, int channel, int offset,
			long startTime, String devId) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return;
		}
		session.playDeviceFile(fileName, channel, offset, startTime);
	}

	public void startDownload(String devId, int channel, String fileName,
			long offset) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return;
		}
		session.startDownload(channel, fileName, offset);
	}

	public void stopDownload(String devId) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return;
		}
		session.stopDownload();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/********************************************* 其他 ********************************************************************************/
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public int getSamplerate(String devId) {
		// Without a session, callers get a sample rate of 8000.
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return 8000;
		}
		return session.getSamplerate();
	}

	/**
	 * Without a session, 1 is returned as the audio type.
	 */
	public int getAudioType(String devid) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return 1;
		}
		return session.getAudioType();
	}

	public boolean isConfigedWiFi(String devId) {
		LuPPCSSession session = sessionMap.get(devId);
		if (session == null) {
			return false;
		}
		return session.isConfigedWiFi();
	}

	public boolean supportTimeForDevid(String devid) {
		LuPPCSSession session = sessionMap.get(devid);
		if (session == null) {
			return false;
		}
		return session.supportTime;
	}

	/**
	 * Clears the list, refills it from deviceMap and sorts it by LuCameraModel's natural ordering,
	 * so the list order does not depend on hash order.
	 */
	private void updateDeviceList() {
		devlist.clear();
		for (LuCameraModel camModel : deviceMap.values()) {
			devlist.add(camModel);
		}
		Collections.sort(devlist);
	}

	public List<LuCameraModel> getDevlist() {
		return devlist;
	}

	/**
	 * These static flags are shared by every caller of the LAN search methods. g_isBroadcasting
	 * marks a running probe loop, and isRegistLanSearch marks a registration thread that has not
	 * yet returned.
	 */
	static boolean g_isBroadcasting = false;
	static Object mLansearchLock = new Object();
	static boolean isRegistLanSearch = false;

	public void registLanSearch() {
		// A second call returns at once while an earlier registration call is still running; the
		// flag is cleared only when that call returns.
		if (isRegistLanSearch) {
			return;
		}

		isRegistLanSearch = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				LuPPCSParseTool.registLanSearch(LuPPCSDataCenter.this);
				isRegistLanSearch = false;
			}
		}).start();
	}

	public void stopLanSearch() {
	}

	/**
	 * Only one search runs at a time. Setting g_isBroadcasting to false ends the loop before its
	 * next broadcast.
	 */
	public void searchLanDevice() {
		// A call made while a probe loop is running is ignored.
		if (g_isBroadcasting) {
			return;
		}

		g_isBroadcasting = true;
		Log.d(TAG, "enter lan search ");
		registLanSearch();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// At most six probes are sent 300 ms apart, so a search lasts about 1.8 s: count
				// drops from 6 to 0 after the sixth probe, and the loop stops.
				int count = 6;
				while (true) {
					// The flag is checked under mLansearchLock before each probe, so clearing it
					// stops the loop before its next broadcast.
					synchronized (mLansearchLock) {
						if (!g_isBroadcasting) {
							break;
						}
						Log.d(TAG, "do lan search " + count);
						LuPPCSParseTool.doLanSearch(LuUtils
								.getLocalIPAddress(m_context));

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					--count;
					if (count <= 0) {
						break;
					}
				}
				// Cleared on every exit path, so a later searchLanDevice can start a new loop.
				g_isBroadcasting = false;
			}
		}).start();
	}

	@Override
	public void didFindLanDevice(String devid) {
		Log.d(TAG, "didFindLanDevice " + devid);
		Intent intent = new Intent();
		intent.setAction(g_lanDeviceSearchNotification);
		// The raw ID from the search is converted with convertToVirtualDevID before the broadcast,
		// so receivers get the converted form in the "devid" extra.
		intent.putExtra("devid", LuPPCSSession.convertToVirtualDevID(devid));
		m_context.sendBroadcast(intent);
	}

	// -------------------------------------USB Device----------------------------------
	public String mUSBCameraDevid = "USBDevice";// 固定CameraDevid
	public boolean isAttachUSBDevice = false;// 插拔USB
	private boolean isRequestedUSBPermission = false;// 是否请求USB权限
	public LuCameraModel mUSBCamModel = null;
	public UsbDevice mAttachedUsbDevice = null;
	public static UVCCameraProxy mUVCCamera;

	public void initUSBCamera(Activity activity) {
		Log.d(TAG, "initUSBCamera....");
		// The proxy is built from m_context, so initDataCenter must have run first.
		mUVCCamera = new UVCCameraProxy(m_context);
		mUVCCamera
				.getConfig()
				.isDebug(true)
				.setPicturePath(PicturePath.APPCACHE)
				.setDirName("uvccamera")
				.setProductId(0).setVendorId(0);
		mUVCCamera.setConnectCallback(mUSBListener);
		mUVCCamera.checkDevice();
		mUVCCamera.registerReceiver();
	}

	public void registUSBDevice() {
		isRequestedUSBPermission = false;
	}

	/**
	 * The handlers pass events on to mInterface only when one is set. The connect call is made
	 * only from onGranted, and preview is started only from onCameraOpened.
	 */
	private ConnectCallback mUSBListener = new ConnectCallback() {
		@Override
		public void onAttached(UsbDevice usbDevice) {
			Log.d(TAG, "onAttachDev USBCamera " + usbDevice.getDeviceName()
					+ " onAttachDev");
			mAttachedUsbDevice = usbDevice;
			// One model is created on the first attach and reused on every later attach.
			if (mUSBCamModel == null) {
				mUSBCamModel = new LuCameraModel(m_context, mUSBCameraDevid,
						true);
			}
			isAttachUSBDevice = true;
			LuDeviceStateCenter.getInstance().updateState(
					1, mUSBCamModel.devId);

			if (mInterface != null) {
				mInterface.onAttachDev(usbDevice);
			}
		}

		@Override
		public void onDetached(UsbDevice usbDevice) {
			Log.d(TAG, "onDettachDev USBCamera " + usbDevice.getDeviceName()
					+ " is disconnect");
			isAttachUSBDevice = false;
			// Uses the model created in onAttached, so this handler relies on an attach having
			// come first.
			LuDeviceStateCenter.getInstance().updateState(
					0, mUSBCamModel.devId);

			if (mInterface != null) {
				mInterface.onDettachDev(usbDevice);
			}
			mAttachedUsbDevice = null;
		}

		@Override
		public void onConnected(UsbDevice usbDevice) {
			Log.d(TAG, "onConnectDev......");
			if (mInterface != null) {
				mInterface.onConnectDev(usbDevice);
			}
		}

		@Override
		public void onGranted(UsbDevice usbDevice, boolean granted) {
			Log.d(TAG, "-----onGranted will connect device..." + granted);
			// Connects only when permission was granted.
			if (granted) {
				mUVCCamera.connectDevice(usbDevice);
			}
		}

		@Override
		public void onCameraOpened() {
			Log.d(TAG, "-----onCameraOpened.......");
			// The preview size is set before startPreview so that the stream starts at 1280x720.
			mUVCCamera.setPreviewSize(1280, 720);
			Log.d(TAG, "support: " + mUVCCamera.getSupportedPreviewSizes());
			mUVCCamera.startPreview();
		}
	};
}
