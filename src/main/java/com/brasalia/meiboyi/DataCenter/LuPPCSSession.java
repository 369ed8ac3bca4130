package com.brasalia.meiboyi.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera's P2P session: connect and log in, commands on channel 0 (JSON, each reply and each
 * message of the camera broadcast as g_controlResultNotification), video on 1, audio on 2 and
 * download data on 3.
 */
public class LuPPCSSession {
	private static final String TAG = "LuPPCSSession";
	private static final int CMD = 0, VIDEO = 1, AUDIO = 2, DOWNLOAD = 3;

	public boolean supportTime = false;

	private final Context context;
	private final String devid;
	private volatile String pwd;
	private volatile LuPPCSDataCenterInterface mInterface;
	private volatile int handle = -1;
	private volatile boolean keepConnecting, destroyed;
	/** A call is connecting (guarded by connectLock). */
	private boolean connecting;
	/**
	 * Off once stopVideo returns: frames still on their way are dropped, and none is being handed
	 * on then (videoLock), so a stopped stream never looks running again.
	 */
	private volatile boolean videoOn;
	private final Object videoLock = new Object();
	private final Object connectLock = new Object(), wake = new Object();
	/** Commands waiting for their reply: {cmd, reply}. */
	private final List<Object[]> waiters = new ArrayList<Object[]>();
	private String devType = "ipc";
	private int samplerate = 8000, audioType = 1;
	private boolean configedWiFi = false;

	public LuPPCSSession(Context context, String devid, String pwd) {
		this.context = context;
		this.devid = devid;
		this.pwd = pwd;
	}

	public static void initializePPCSAPI() {
		LuPPCSParseTool.initialize();
	}

	public static void detectPPCSNetwork() {
		Log.d(TAG, "network detect " + LuPPCSParseTool.networkDetect());
	}

	public static void destroyPPCSAPI() {
		LuPPCSParseTool.deinitialize();
	}

	public static void forceBreakConnect() {
		LuPPCSParseTool.breakConnect();
	}

	/** The app's id of a P2P id: ABCD-123456-EFGHI and ABCD123456EFGHI both give ABCD123456EFGHI. */
	public static String convertToVirtualDevID(String devid) {
		return devid == null ? null : devid.replace("-", "");
	}

	public void setInterface(LuPPCSDataCenterInterface dataCenterInterface) {
		mInterface = dataCenterInterface;
	}

	/**
	 * Connects and logs in with pwd, which replaces the stored password. While connected nothing
	 * else is done; while another call is connecting, that one goes on with this password and
	 * keepTrying. keepTrying retries every second while the camera cannot be reached, and
	 * reconnects when the link is later lost; a refused password ends it.
	 */
	public void connectDevice(String pwd, boolean keepTrying) {
		this.pwd = pwd;
		synchronized (connectLock) {
			if (destroyed || handle >= 0) {
				keepConnecting |= keepTrying;
				return;
			}
			keepConnecting = keepTrying;
			if (connecting) {
				return;
			}
			connecting = true;
		}
		boolean again = true;
		try {
			while (again) {
				int state = login();
				setState(state);
				synchronized (connectLock) {
					again = state == 0 && keepConnecting && !destroyed;
					connecting = again;
				}
				if (again) {
					synchronized (wake) {
						wake.wait(1000);
					}
				}
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "connect of " + devid + " interrupted");
		} finally {
			if (again) {
				synchronized (connectLock) {
					connecting = false;
				}
			}
		}
	}

	/** Connects again with the latest password, off the calling thread. */
	public void reconnectDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectDevice(pwd, true);
			}
		}).start();
	}

	public void destroySession() {
		destroyed = true;
		keepConnecting = false;
		int h;
		synchronized (this) {
			h = handle;
			handle = -1;
		}
		LuPPCSParseTool.close(h);
		synchronized (wake) {
			wake.notifyAll();
		}
		// A deleted camera is offline: the same id added again starts from there.
		if (LuDeviceStateCenter.getInstance().stateForDevID(devid) != 0) {
			LuDeviceStateCenter.getInstance().updateState(0, devid);
		}
	}

	/** 1 when logged in, 2 when the password is refused, 0 when the camera cannot be reached. */
	private int login() {
		int h = LuPPCSParseTool.connect(LuCameraModel.dashedId(devid));
		if (h < 0) {
			return 0;
		}
		try {
			JSONObject login = new JSONObject().put("cmd", "Login").put("pwd", pwd);
			LuPPCSParseTool.write(h, CMD, login.toString().getBytes(StandardCharsets.UTF_8));
			byte[] answer = LuPPCSParseTool.read(h, CMD, 5000);
			JSONObject reply = answer == null ? null : new JSONObject(new String(answer, StandardCharsets.UTF_8));
			if (reply == null || reply.optInt("result", -1) != 0) {
				LuPPCSParseTool.close(h);
				return reply == null ? 0 : 2;
			}
			devType = reply.optString("devtype", devType);
			samplerate = reply.optInt("samplerate", samplerate);
			audioType = reply.optInt("audiotype", audioType);
			configedWiFi = reply.optInt("wifi") == 1;
			supportTime = reply.optInt("supporttime") == 1;
		} catch (JSONException e) {
			LuPPCSParseTool.close(h);
			return 0;
		}
		synchronized (this) {
			if (destroyed) {
				LuPPCSParseTool.close(h);
				return 0;
			}
			handle = h;
		}
		for (int channel = CMD; channel <= DOWNLOAD; channel++) {
			final int ch = channel;
			new Thread(new Runnable() {
				@Override
				public void run() {
					readLoop(h, ch);
				}
			}, "session " + devid + " " + ch).start();
		}
		return 1;
	}

	private void setState(int state) {
		LuDeviceStateCenter center = LuDeviceStateCenter.getInstance();
		if (!destroyed && center.stateForDevID(devid) != state) {
			center.updateState(state, devid);
		}
	}

	private void readLoop(int h, int channel) {
		for (byte[] data; handle == h && (data = LuPPCSParseTool.read(h, channel, Integer.MAX_VALUE)) != null; ) {
			try {
				received(channel, data);
			} catch (Exception e) {
				Log.w(TAG, "bad message on channel " + channel, e);
			}
		}
		if (channel != CMD) {
			return;
		}
		synchronized (this) {
			if (handle != h) {
				return;
			}
			handle = -1;
		}
		LuPPCSParseTool.close(h);
		setState(0);
		if (keepConnecting && !destroyed) {
			reconnectDevice();
		}
	}

	private void received(int channel, byte[] data) throws JSONException {
		LuPPCSDataCenterInterface listener = mInterface;
		if (channel == CMD) {
			String text = new String(data, StandardCharsets.UTF_8);
			JSONObject message = new JSONObject(text);
			synchronized (waiters) {
				for (Object[] waiter : waiters) {
					if (waiter[1] == null && waiter[0].equals(message.optString("cmd"))) {
						waiter[1] = message;
						break;
					}
				}
				waiters.notifyAll();
			}
			Intent intent = new Intent(LuPPCSDataCenter.g_controlResultNotification);
			intent.putExtra("devid", devid);
			intent.putExtra("userinfo", text);
			context.sendBroadcast(intent);
		} else if (listener == null) {
			return;
		} else if (channel == AUDIO) {
			listener.handleAudioData(devid, data, data.length, 0);
		} else {
			// video: long frame number, int key flag, long timestamp, long total, int battery, frame;
			// download: int index, int file size, data
			ByteBuffer header = ByteBuffer.wrap(data);
			byte[] payload = Arrays.copyOfRange(data, channel == VIDEO ? 32 : 8, data.length);
			if (channel == VIDEO) {
				synchronized (videoLock) {
					if (videoOn) {
						listener.handleVideoData(devid, VIDEO, payload, payload.length, 0, 0, header.getLong(),
								header.getInt(), header.getLong(), header.getLong(), new int[] {0, 0, header.getInt()});
					}
				}
			} else {
				listener.handleDownloadData(devid, payload, payload.length, header.getInt(), header.getInt());
			}
		}
	}

	/** Sends the command and, when asked, waits for the camera's reply: null on timeout or when not connected. */
	public JSONObject sendUserData(JSONObject data, boolean bWaitResponse, int timeout) throws JSONException {
		if (!bWaitResponse) {
			sendUserData(data);
			return null;
		}
		Object[] waiter = {data.getString("cmd"), null};
		synchronized (waiters) {
			waiters.add(waiter);
		}
		try {
			if (sendUserData(data) < 0) {
				return null;
			}
			long end = System.currentTimeMillis() + timeout;
			synchronized (waiters) {
				for (long left; waiter[1] == null && (left = end - System.currentTimeMillis()) > 0; ) {
					waiters.wait(left);
				}
				return (JSONObject) waiter[1];
			}
		} catch (InterruptedException e) {
			return null;
		} finally {
			synchronized (waiters) {
				waiters.remove(waiter);
			}
		}
	}

	public JSONObject sendUserData(JSONObject data, boolean bWaitResponse) throws JSONException {
		return sendUserData(data, bWaitResponse, 5000);
	}

	/** 0 when sent, -1 when not connected. */
	public int sendUserData(JSONObject data) {
		int h = handle;
		if (h < 0) {
			return -1;
		}
		return LuPPCSParseTool.write(h, CMD, data.toString().getBytes(StandardCharsets.UTF_8)) < 0 ? -1 : 0;
	}

	private JSONObject command(String cmd, Object... keysAndValues) {
		try {
			JSONObject data = new JSONObject().put("cmd", cmd);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				data.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			return data;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void rebootDevice() {
		sendUserData(command("Reboot"));
	}

	public void resetDevice() {
		sendUserData(command("Reset"));
	}

	/** 0 when the camera accepts the password, negative otherwise or without an answer. */
	public int checkDevicePwd(String pwd) {
		try {
			JSONObject reply = sendUserData(command("CheckPwd", "pwd", pwd), true);
			return reply == null ? -1 : reply.optInt("result", -1);
		} catch (JSONException e) {
			return -1;
		}
	}

	public String getDevType() {
		return devType;
	}

	public void startVideo(int channel, int level) {
		videoOn = true;
		sendUserData(command("StartVideo", "channel", channel, "level", level));
	}

	public void stopVideo() {
		synchronized (videoLock) {
			videoOn = false;
		}
		sendUserData(command("StopVideo"));
	}

	public void openListen(boolean isOpen) {
		sendUserData(command("OpenListen", "open", isOpen ? 1 : 0));
	}

	public void sendAudioData(byte[] audioData, boolean oddFrame) {
		int h = handle;
		if (h >= 0) {
			LuPPCSParseTool.write(h, AUDIO, audioData);
		}
	}

	public void playDeviceFile(String fileName, int channel, int offset, long startTime) {
		videoOn = true;
		sendUserData(command("PlayFile", "file", fileName, "channel", channel, "offset", offset, "start", startTime));
	}

	public void startDownload(int channel, String fileName, long offset) {
		sendUserData(command("StartDownload", "file", fileName, "channel", channel, "offset", offset));
	}

	public void stopDownload() {
		sendUserData(command("StopDownload"));
	}

	public int getSamplerate() {
		return samplerate;
	}

	public int getAudioType() {
		return audioType;
	}

	public boolean isConfigedWiFi() {
		return configedWiFi;
	}
}
