/*
 * Stand-in for the network cameras (devices that cannot be had here): several cameras served on
 * this machine at ppcs.host:ppcs.port, the address the P2P library stand-in reaches. UDP answers
 * search probes with each online camera's id; TCP takes sessions (see LuPPCSParseTool's framing).
 * When the default port is taken (another run), it serves on a free one and sets ppcs.port.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraStandIn {
    private static CameraStandIn g_instance;
    private final Map<String, StandInCamera> cameras = new LinkedHashMap<>();
    private ServerSocket server;
    private DatagramSocket search;

    /** Starts serving on this machine (ports from the system properties); one server per process. */
    public static synchronized CameraStandIn start() {
        if (g_instance == null) {
            g_instance = new CameraStandIn();
            g_instance.listen();
        }
        // points the P2P library at this server (again, should another class loader have started one)
        System.setProperty("ppcs.port", String.valueOf(g_instance.server.getLocalPort()));
        return g_instance;
    }

    /** Runs the cameras given as ID:password until the process is killed. */
    public static void main(String[] args) {
        CameraStandIn server = start();
        for (String arg : args) {
            String[] idPwd = arg.split(":", 2);
            server.addCamera(idPwd[0], idPwd[1]);
        }
        // the servers' threads are daemons: this one keeps a process of its own alive
        new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }).start();
    }

    private void listen() {
        for (int tries = 0; search == null; tries++) {
            try {
                InetAddress host = InetAddress.getByName(System.getProperty("ppcs.host", "127.0.0.1"));
                server = new ServerSocket(tries == 0 ? Integer.getInteger("ppcs.port", 32108) : 0, 50, host);
                search = new DatagramSocket(server.getLocalPort(), host);
            } catch (IOException e) {
                if (tries > 5) {
                    throw new IllegalStateException(e);
                }
            }
        }
        daemon(() -> {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        });
        daemon(() -> {
            DatagramPacket probe = new DatagramPacket(new byte[64], 64);
            while (true) {
                search.receive(probe);
                if (!"SEARCH".equals(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                for (StandInCamera camera : all()) {
                    if (camera.online) {
                        byte[] id = camera.p2pId.getBytes(StandardCharsets.UTF_8);
                        search.send(new DatagramPacket(id, id.length, probe.getSocketAddress()));
                    }
                }
            }
        });
    }

    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the link or the camera is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A session: its first message names the camera; an unknown or offline camera closes it. */
    private void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readUnsignedByte();
        byte[] id = new byte[in.readInt()];
        in.readFully(id);
        String wanted = new String(id, StandardCharsets.UTF_8).replace("-", "");
        for (StandInCamera camera : all()) {
            if (camera.p2pId.replace("-", "").equalsIgnoreCase(wanted)) {
                camera.serve(socket, in);
                return;
            }
        }
        socket.close();
    }

    private synchronized ArrayList<StandInCamera> all() {
        return new ArrayList<>(cameras.values());
    }

    public synchronized StandInCamera addCamera(String p2pId, String password) {
        StandInCamera camera = new StandInCamera(p2pId, password);
        StandInCamera old = cameras.put(p2pId, camera);
        if (old != null) {
            old.setOnline(false);
        }
        return camera;
    }

    public synchronized StandInCamera camera(String p2pId) {
        return cameras.get(p2pId);
    }

    /** Drops every camera and its sessions. */
    public synchronized void removeAllCameras() {
        for (StandInCamera camera : cameras.values()) {
            camera.setOnline(false);
        }
        cameras.clear();
    }
}
