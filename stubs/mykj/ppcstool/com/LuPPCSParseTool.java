/*
 * Stand-in for the P2P library (PPCS), which no registry serves. It reaches the cameras on this
 * machine only: the host and port are the system properties ppcs.host (default 127.0.0.1) and
 * ppcs.port (default 32108). LAN search is one UDP datagram "SEARCH" sent to that address, each
 * camera answers with its P2P id. A session is a TCP connection; every message both ways is
 * [channel byte][length int][payload], and the first one names the P2P id to reach ("OK" back).
 */
package mykj.ppcstool.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LuPPCSParseTool {
    public interface LuLanSearchCallback {
        void didFindLanDevice(String devid);
    }

    private static final byte[] EOF = new byte[0];
    private static final Map<Integer, Conn> conns = new ConcurrentHashMap<>();
    private static final Set<Socket> connecting = ConcurrentHashMap.newKeySet();
    private static volatile boolean initialized;
    private static volatile DatagramSocket searchSocket;
    private static int nextHandle;

    private static class Conn {
        final Socket socket;
        final DataOutputStream out;
        final LinkedBlockingQueue<byte[]>[] queues = new LinkedBlockingQueue[4];

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
            for (int i = 0; i < queues.length; i++) {
                queues[i] = new LinkedBlockingQueue<>();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            for (LinkedBlockingQueue<byte[]> queue : queues) {
                queue.offer(EOF);
            }
        }
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    static String host() {
        return System.getProperty("ppcs.host", "127.0.0.1");
    }

    static int port() {
        return Integer.getInteger("ppcs.port", 32108);
    }

    public static int initialize() {
        initialized = true;
        return 0;
    }

    /** Closes every session; connects fail until initialize is called again. */
    public static int deinitialize() {
        initialized = false;
        for (Integer handle : conns.keySet()) {
            close(handle);
        }
        return 0;
    }

    /** 0 when the camera host takes connections, -1 otherwise. */
    public static int networkDetect() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host(), port()), 2000);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A session handle (0 or more), or -1 when not initialized, -3 when the id cannot be reached. */
    public static int connect(String p2pId) {
        if (!initialized) {
            return -1;
        }
        Socket socket = new Socket();
        connecting.add(socket);
        try {
            socket.connect(new InetSocketAddress(host(), port()), 3000);
            socket.setSoTimeout(3000);
            Conn conn = new Conn(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            send(conn, 0, p2pId.getBytes(StandardCharsets.UTF_8));
            in.readUnsignedByte();
            in.readFully(new byte[in.readInt()]);
            socket.setSoTimeout(0);
            int handle;
            synchronized (conns) {
                handle = nextHandle++;
            }
            conns.put(handle, conn);
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int channel = in.readUnsignedByte();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        if (channel < conn.queues.length) {
                            conn.queues[channel].offer(data);
                        }
                    }
                } catch (IOException e) {
                    conn.close();
                }
            }, "PPCS read " + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -3;
        } finally {
            connecting.remove(socket);
        }
    }

    /** Aborts the connects still in progress. */
    public static void breakConnect() {
        for (Socket socket : connecting) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The bytes written, or -1 when the session is closed. */
    public static int write(int handle, int channel, byte[] data) {
        Conn conn = conns.get(handle);
        if (conn == null || conn.socket.isClosed()) {
            return -1;
        }
        try {
            send(conn, channel, data);
            return data.length;
        } catch (IOException e) {
            conn.close();
            return -1;
        }
    }

    private static void send(Conn conn, int channel, byte[] data) throws IOException {
        synchronized (conn.out) {
            conn.out.writeByte(channel);
            conn.out.writeInt(data.length);
            conn.out.write(data);
            conn.out.flush();
        }
    }

    /** The next message on the channel; null after the timeout or once the session is closed. */
    public static byte[] read(int handle, int channel, int timeoutMs) {
        Conn conn = conns.get(handle);
        if (conn == null) {
            return null;
        }
        try {
            byte[] data = conn.queues[channel].poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (data == EOF) {
                conn.queues[channel].offer(EOF);
                return null;
            }
            return data;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public static void close(int handle) {
        Conn conn = conns.remove(handle);
        if (conn != null) {
            conn.close();
        }
    }

    /** Listens about two seconds for search answers and reports each id once. */
    public static void registLanSearch(LuLanSearchCallback callback) {
        Set<String> found = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            searchSocket = socket;
            long end = System.currentTimeMillis() + 2000;
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                socket.receive(packet);
                String id = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (found.add(id)) {
                    callback.didFindLanDevice(id);
                }
            }
        } catch (IOException e) {
            // the listening time is over
        } finally {
            searchSocket = null;
        }
    }

    /** Sends one search probe to the camera host; the ip (the phone's own) is not a target. */
    public static void doLanSearch(String ip) {
        byte[] probe = "SEARCH".getBytes(StandardCharsets.UTF_8);
        DatagramSocket socket = searchSocket;
        try {
            DatagramPacket packet = new DatagramPacket(probe, probe.length, InetAddress.getByName(host()), port());
            if (socket != null) {
                socket.send(packet);
            } else {
                try (DatagramSocket once = new DatagramSocket()) {
                    once.send(packet);
                }
            }
        } catch (IOException e) {
            // no camera host
        }
    }
}
