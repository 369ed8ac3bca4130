/*
 * Exercises LuPPCSDataCenter against cameras from the shared fixture: LAN search and saving,
 * restoring saved cameras and moving old database rows at start, JSON commands and replies, media
 * through LuPPCSDataCenterInterface, and recovery after a camera drops. States are read from
 * LuDeviceStateCenter by the id LuPPCSSession derives from a dashed P2P id: 1 online, 0 offline, 2
 * refused. The data center does its work on threads of its own, so results are awaited with
 * waitFor conditions.
 */
package com.brasalia.meiboyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brasalia.meiboyi.DataCenter.DeviceDB;
import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenterInterface;
import com.brasalia.meiboyi.DataCenter.LuPPCSSession;
import com.brasalia.meiboyi.fragment.DeviceFragment;
import com.brasalia.meiboyi.util.LuDefaultSetting;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInCamera;

public class NetworkCameraTest extends AppTestBase {
    private static final String A = "ABCD-123456-EFGHI", B = "ABCD-654321-JKLMN", C = "WXYZ-111111-ABCDE";
    private final LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();

    private static String id(String p2pId) {
        // The form the data center and state center key cameras by.
        return LuPPCSSession.convertToVirtualDevID(p2pId);
    }

    private static int state(String p2pId) {
        return LuDeviceStateCenter.getInstance().stateForDevID(id(p2pId));
    }

    private static JSONObject cmd(String name) throws Exception {
        return new JSONObject().put("cmd", name);
    }

    private StandInCamera startWithOnlineCamera() {
        StandInCamera camera = cameras.addCamera(A, "123456");
        startApp();
        waitFor("A online", () -> state(A) == 1);
        return camera;
    }

    @Test
    public void lanSearchAddsSavesAndConnectsNewCameras() {
        cameras.addCamera(A, "123456");
        cameras.addCamera(B, "123456");
        cameras.addCamera(C, "other");
        startApp();
        // A and B accept the password the app tries on found cameras; C's differs, so C ends
        // refused yet is saved, making three entries.
        waitFor("two online, one refused", () -> state(A) == 1 && state(B) == 1 && state(C) == 2);
        LuCameraModel camera = dataCenter.camModelForDevID(id(B));
        assertEquals("123456", camera.camPwd);
        // A found camera's alias defaults to its id.
        assertEquals(id(B), camera.camAlias);
        assertEquals(3, LuDefaultSetting.getDeviceInfo(app).size());
    }

    @Test
    public void savedCamerasAndOldDatabaseRowsComeBackAtStart() {
        cameras.addCamera(A, "pa");
        cameras.addCamera(B, "pb");
        SQLiteDatabase db = DeviceDB.getInstance(app).getWritableDatabase();
        // An old table row set before onCreate is carried into the saved settings with alias Door,
        // and the table is left empty.
        db.execSQL("INSERT INTO device VALUES (?, ?, ?)", new Object[] {id(A), "pa", "Door"});
        app.onCreate();
        List<LuCameraModel> saved = LuDefaultSetting.getDeviceInfo(app);
        assertEquals("Door", saved.get(0).camAlias);
        assertTrue(DeviceDB.getInstance(app).getDeviceList().isEmpty());
        // Added after that move, this row is expected to stay out of the app's models, as the last
        // assert checks.
        db.execSQL("INSERT INTO device VALUES (?, ?, ?)", new Object[] {id(C), "pc", "Old"});
        // B goes straight into the saved list with its own password pb, so both cameras come back
        // from settings.
        LuCameraModel camera = new LuCameraModel(app, id(B));
        camera.camPwd = "pb";
        saved.add(camera);
        LuDefaultSetting.setDeviceInfo(app, saved);
        app.onCreate();
        startApp();
        waitFor("both listed online", () -> DeviceFragment.mDevList.size() == 2 && state(A) == 1 && state(B) == 1);
        assertNull(dataCenter.camModelForDevID(id(C)));
    }

    @Test
    public void dataCenterCommandsReachTheCamera() throws Exception {
        cameras.addCamera(B, "other");
        StandInCamera camera = startWithOnlineCamera();
        String a = id(A);
        waitFor("B refused", () -> state(B) == 2);
        // B was refused with the app's password; a try with the right one brings it online.
        dataCenter.tryConnectDevice(id(B), "other");
        waitFor("B online", () -> state(B) == 1);
        List<String> messages = new CopyOnWriteArrayList<>();
        // Records each control-result broadcast as devid plus JSON reply, so replies can be
        // matched by prefix.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("devid") + intent.getStringExtra("userinfo"));
            }
        }, new IntentFilter(LuPPCSDataCenter.g_controlResultNotification));

        // With true the call waits and returns the reply JSON; without it, it returns an int, 0
        // here and -1 when offline below, and the reply comes as a broadcast.
        assertEquals(1, dataCenter.sendUserData(cmd("SetLed").put("ledstatus", 1), a, true, 5000).getInt("ledstatus"));
        assertEquals(1, dataCenter.sendUserData(cmd("GetDevInfo"), a, true).getInt("ledstatus"));
        assertEquals(0, dataCenter.sendUserData(cmd("VerticalFlip"), a));
        // A capture pressed on the camera arrives unasked as a DoCapture broadcast.
        camera.pressCapture();
        waitFor("flip reply and capture", () -> messages.stream().anyMatch(m -> m.startsWith(a + "{\"cmd\":\"VerticalFlip\""))
                && messages.contains(a + "{\"cmd\":\"DoCapture\"}"));
        // checkDevicePwd gives 0 for the right password and -1 for a wrong one.
        assertEquals(0, dataCenter.checkDevicePwd(a, "123456"));
        assertEquals(-1, dataCenter.checkDevicePwd(a, "654321"));
        assertEquals("ipc-battery", dataCenter.devtypeForDevID(a));
        assertEquals(16000, dataCenter.getSamplerate(a));
        assertEquals(2, dataCenter.getAudioType(a));
        assertTrue(dataCenter.isConfigedWiFi(a) && dataCenter.supportTimeForDevid(a));
        dataCenter.resetDevice(a);
        waitFor("defaults", () -> camera.led() == 0 && !camera.verticalFlip());
        dataCenter.forceBreakConnect();
        dataCenter.rebootDevice(a);
        // Two logins: the one at start and one after the reboot.
        waitFor("back after reboot", () -> camera.loginCount() == 2 && state(A) == 1);
        dataCenter.deinitSDK();
        // deinitSDK takes every camera offline; initSDK brings A back without restarting the app.
        waitFor("all offline", () -> state(A) == 0 && state(B) == 0);
        dataCenter.initSDK();
        waitFor("A back", () -> state(A) == 1);

        assertFalse(LuPPCSDataCenter.isAPModeWifi());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.100.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertTrue(LuPPCSDataCenter.isAPModeWifi());
    }

    @Test
    public void videoAudioPlaybackAndDownloadReachTheApp() {
        StandInCamera camera = startWithOnlineCamera();
        String a = id(A);
        List<long[]> frames = new CopyOnWriteArrayList<>();
        int[] audioAndDownload = new int[3];
        dataCenter.setInterface(new LuPPCSDataCenterInterface() {
            public void handleVideoData(String devId, int channel, byte[] data, int size, int netSpeed, int dropped,
                    long frameNumber, int keyFlag, long timestamp, long total, int[] status) {
                // Keeps frame number, key flag, status[2] and total for each video frame.
                frames.add(new long[] {frameNumber, keyFlag, status[2], total});
            }

            public void handleAudioData(String devId, byte[] data, int length, int netSpeed) {
                audioAndDownload[0] += length;
            }

            public void handleDownloadData(String devId, byte[] data, int length, int index, int fileSize) {
                audioAndDownload[1] += length;
                audioAndDownload[2] = fileSize;
            }

            public void onAttachDev(UsbDevice device) { }
            public void onDettachDev(UsbDevice device) { }
            public void onConnectDev(UsbDevice device) { }
            public void onDisConnectDev(UsbDevice device) { }
        });
        // This value comes back unchanged in status[2] of every frame.
        camera.setBattery(119110);
        dataCenter.startVideo(a, 1, 0);
        waitFor("eleven frames", () -> frames.size() >= 11);
        dataCenter.stopVideo(a);
        for (int n = 0; n < 11; n++) {
            assertEquals(n, frames.get(n)[0]);
            // Frames count up from 0, and every tenth, 0 and 10, is a key frame.
            assertEquals(n % 10 == 0 ? 1 : 0, frames.get(n)[1]);
            assertEquals(119110, frames.get(n)[2]);
        }
        dataCenter.playDeviceFile(StandInCamera.CARD_FILES[1], 1, 0, 0, a);
        // The card file's frames carry total 10, and exactly ten of them arrive.
        waitFor("the file's ten frames", () -> frames.stream().filter(f -> f[3] == 10).count() == 10);
        dataCenter.openListen(a, true);
        waitFor("audio", () -> audioAndDownload[0] > 0);
        dataCenter.openListen(a, false);
        dataCenter.sendAudioData(a, new byte[320], false);
        // The 320 bytes sent for talk must reach the camera whole.
        waitFor("talk", () -> camera.talkBytes() == 320);
        dataCenter.startDownload(a, 0, StandInCamera.CARD_FILES[0], 0);
        // The download is complete when the summed chunk lengths equal the fileSize reported with
        // them.
        waitFor("the whole file", () -> audioAndDownload[1] > 0 && audioAndDownload[1] == audioAndDownload[2]);
        dataCenter.stopDownload(a);
        waitFor("stop", () -> camera.receivedCommands().contains("StopDownload") && !camera.isStreaming());
    }

    @Test
    public void aLostCameraComesBackAndADeletedOneIsOffline() throws Exception {
        StandInCamera camera = startWithOnlineCamera();
        // Threads alive before the try; any new one after it is taken to be the try's.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        dataCenter.tryConnectDevice(id(A), "123456");
        // The try runs on a thread of its own: it must meet the camera connected, before the camera goes.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each join is capped at 5 s so a stuck thread cannot hold the test.
                thread.join(5000);
            }
        }
        camera.setOnline(false);
        waitFor("offline", () -> state(A) == 0);
        // Offline, the plain send returns -1 and the waiting send gives null after 100 ms.
        assertEquals(-1, dataCenter.sendUserData(cmd("GetDevInfo"), id(A)));
        assertNull(dataCenter.sendUserData(cmd("GetDevInfo"), id(A), true, 100));
        camera.setOnline(true);
        waitFor("online again, a try on a connected camera notwithstanding", () -> state(A) == 1);
        dataCenter.deleteDevice(id(A));
        // After deleteDevice the state reads 0 at once, with no wait.
        assertEquals(0, state(A));
    }
}
