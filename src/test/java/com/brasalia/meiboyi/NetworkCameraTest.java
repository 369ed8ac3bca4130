package com.brasalia.meiboyi;

import static org.junit.Assert.assertEquals;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.DataCenter.LuDeviceStateCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;
import com.brasalia.meiboyi.DataCenter.LuPPCSSession;
import com.brasalia.meiboyi.util.LuDefaultSetting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkCameraTest extends AppTestBase {
    private static final String A = "ABCD-123456-EFGHI", B = "ABCD-654321-JKLMN", C = "WXYZ-111111-ABCDE";
    private final LuPPCSDataCenter dataCenter = LuPPCSDataCenter.getInstance();

    private static String id(String p2pId) {
        return LuPPCSSession.convertToViturlDevID(p2pId);
    }

    private static int state(String p2pId) {
        return LuDeviceStateCenter.getInstance().stateForDevID(id(p2pId));
    }

    @Test
    public void lanSearchAddsSavesAndConnectsNewCameras() {
        cameras.addCamera(A, "123456");
        cameras.addCamera(B, "123456");
        cameras.addCamera(C, "other");
        startApp();
        waitFor("two online, one refused", () -> state(A) == 1 && state(B) == 1 && state(C) == 2);
        LuCameraModel camera = dataCenter.camModelForDevID(id(B));
        assertEquals("123456", camera.camPwd);
        assertEquals(id(B), camera.camAlias);
        assertEquals(3, LuDefaultSetting.getDeviceInfo(RuntimeEnvironment.getApplication()).size());
    }
}
