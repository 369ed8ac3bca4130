package standin;

import java.util.HashMap;
import java.util.Map;

// SKELETON (issue 3 implements it): the network cameras' stand-in, several cameras in one server.
public final class CameraStandIn {
    private static CameraStandIn g_instance;
    private final Map<String, StandInCamera> cameras = new HashMap<>();

    /** Starts serving on this machine (ports from the system properties); one server per process. */
    public static synchronized CameraStandIn start() {
        if (g_instance == null) {
            g_instance = new CameraStandIn();
        }
        return g_instance;
    }

    /** Runs the cameras given as ID:password until the process is killed. */
    public static void main(String[] args) {
        CameraStandIn server = start();
        for (String arg : args) {
            String[] idPwd = arg.split(":", 2);
            server.addCamera(idPwd[0], idPwd[1]);
        }
    }

    public synchronized StandInCamera addCamera(String p2pId, String password) {
        StandInCamera camera = new StandInCamera(p2pId, password);
        cameras.put(p2pId, camera);
        return camera;
    }

    public synchronized StandInCamera camera(String p2pId) {
        return cameras.get(p2pId);
    }

    /** Drops every camera and its sessions. */
    public synchronized void removeAllCameras() {
        cameras.clear();
    }
}
