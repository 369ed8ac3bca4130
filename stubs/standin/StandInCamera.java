/*
 * Stand-in for one network camera (a device that cannot be had here): its password, settings,
 * sessions, and the buttons a person presses. Channels: 0 JSON commands and replies (Login first),
 * 1 video (H.264 of a generated 320x240 picture, 10 fps), 2 audio (16-bit PCM 16 kHz; it sends
 * silence), 3 download.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInCamera {
    /** The files on the camera's card (H.264, 20 and 10 frames). */
    public static final String[] CARD_FILES = {"rec_0001.h264", "rec_0002.h264"};
    private static final int WIDTH = 320, HEIGHT = 240, KEY_INTERVAL = 10;
    private static List<byte[]> g_frames;

    public final String p2pId;
    private String password;
    private int led, light, brightness = 50, saturation = 50, loginCount, talkBytes;
    private boolean verticalFlip, levelFlip;
    private volatile int battery = 80;
    volatile boolean online = true;
    private final List<String> commands = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();

    private static final class Link {
        final Socket socket;
        final DataOutputStream out;
        boolean loggedIn;
        volatile boolean video, listen, download;
        volatile int videoToken;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int channel, byte[] data) {
            try {
                out.writeByte(channel);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    StandInCamera(String p2pId, String password) {
        this.p2pId = p2pId;
        this.password = password;
    }

    public synchronized String password() { return password; }
    public synchronized int led() { return led; }
    public synchronized int light() { return light; }
    public synchronized int brightness() { return brightness; }
    public synchronized int saturation() { return saturation; }
    public synchronized boolean verticalFlip() { return verticalFlip; }
    public synchronized boolean levelFlip() { return levelFlip; }
    /** The "cmd" of every command received, oldest first. */
    public synchronized List<String> receivedCommands() { return new ArrayList<>(commands); }
    /** Successful logins so far; a reboot's return adds one. */
    public synchronized int loginCount() { return loginCount; }
    public synchronized boolean isStreaming() { return links.stream().anyMatch(link -> link.video); }
    /** Bytes of talk audio received. */
    public synchronized int talkBytes() { return talkBytes; }

    /** The camera's capture button: sends DoCapture to every session. */
    public void pressCapture() { event("DoCapture"); }
    /** The camera's pause button: sends PauseLiveview to every session. */
    public void pressPause() { event("PauseLiveview"); }
    /** 0..100, or 119110 while charging; carried in every video frame. */
    public void setBattery(int level) { battery = level; }

    /** Offline drops its sessions and answers neither searches nor connects, until online again. */
    public synchronized void setOnline(boolean online) {
        this.online = online;
        for (Link link : links) {
            if (!online) {
                link.close();
            }
        }
    }

    private synchronized void event(String cmd) {
        for (Link link : links) {
            if (link.loggedIn) {
                link.send(0, ("{\"cmd\":\"" + cmd + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    void serve(Socket socket, DataInputStream in) throws IOException, JSONException {
        Link link = new Link(socket);
        synchronized (this) {
            links.add(link);
            if (!online) {
                link.close();
            }
        }
        try {
            link.send(0, "OK".getBytes(StandardCharsets.UTF_8));
            while (!link.socket.isClosed()) {
                int channel = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (channel == 0) {
                    command(link, new JSONObject(new String(data, StandardCharsets.UTF_8)));
                } else if (channel == 2 && link.loggedIn) {
                    synchronized (this) {
                        talkBytes += data.length;
                    }
                }
            }
        } finally {
            link.close();
            synchronized (this) {
                links.remove(link);
            }
        }
    }

    private void command(Link link, JSONObject in) throws JSONException {
        String cmd = in.optString("cmd");
        JSONObject reply = new JSONObject().put("cmd", cmd);
        int result = 0;
        synchronized (this) {
            commands.add(cmd);
            if (!link.loggedIn && (!cmd.equals("Login") || !password.equals(in.optString("pwd")))) {
                link.send(0, reply.put("result", -1).toString().getBytes(StandardCharsets.UTF_8));
                link.close();
                return;
            } else if (!link.loggedIn) {
                link.loggedIn = true;
                loginCount++;
                reply.put("devtype", "ipc-battery").put("samplerate", 16000).put("audiotype", 2)
                        .put("wifi", 1).put("supporttime", 1);
            }
            List<byte[]> file = card(in.optString("file"));
            switch (cmd) {
                case "SetLed":
                    led = in.optInt("ledstatus", led);
                    break;
                case "SetLight":
                    light = in.optInt("lightstatus", light);
                    break;
                case "SetDevVideoInfo":
                    brightness = in.optInt("brightness", brightness);
                    saturation = in.optInt("saturation", saturation);
                    break;
                case "VerticalFlip":
                    verticalFlip = !verticalFlip;
                    break;
                case "LevelFlip":
                    levelFlip = !levelFlip;
                    break;
                case "Reset":
                    led = light = 0;
                    brightness = saturation = 50;
                    verticalFlip = levelFlip = false;
                    break;
                case "SetDevPwd":
                case "CheckPwd":
                    result = password.equals(in.optString(cmd.equals("CheckPwd") ? "pwd" : "oldpwd")) ? 0 : -1;
                    password = result == 0 && cmd.equals("SetDevPwd") ? in.optString("newpwd") : password;
                    break;
                case "StartVideo":
                case "PlayFile":
                    boolean live = cmd.equals("StartVideo");
                    if (!live && file == null) {
                        result = -1;
                        break;
                    }
                    int token = ++link.videoToken;
                    link.video = true;
                    CameraStandIn.daemon(() -> stream(link, token, live ? frames() : file, live, in.optInt("offset"), in.optLong("start")));
                    break;
                case "StopVideo":
                    link.videoToken++;
                    link.video = false;
                    break;
                case "OpenListen":
                    boolean wasListening = link.listen;
                    link.listen = in.optInt("open") == 1;
                    if (!wasListening && link.listen) {
                        CameraStandIn.daemon(() -> listen(link));
                    }
                    break;
                case "StartDownload":
                    result = file == null || link.download ? -1 : 0;
                    if (result == 0) {
                        link.download = true;
                        CameraStandIn.daemon(() -> download(link, file, in.optInt("offset")));
                    }
                    break;
                case "StopDownload":
                    link.download = false;
                    break;
                case "Login":
                case "GetDevInfo":
                case "GetDevVideoInfo":
                case "GetDevStream":
                case "TimeFlag":
                case "Reboot":
                    break;
                default:
                    result = -1;
            }
            reply.put("result", result).put("ledstatus", led).put("lightstatus", light)
                    .put("brightness", brightness).put("saturation", saturation)
                    .put("verticalflip", verticalFlip ? 1 : 0).put("levelflip", levelFlip ? 1 : 0)
                    .put("battery", battery).put("stream", 0);
        }
        link.send(0, reply.toString().getBytes(StandardCharsets.UTF_8));
        if (cmd.equals("Reboot")) {
            setOnline(false);
            CameraStandIn.daemon(() -> {
                Thread.sleep(1000);
                setOnline(true);
            });
        }
    }

    /** Live video loops the generated frames; a card file plays once from the offset (a frame). */
    private void stream(Link link, int token, List<byte[]> frames, boolean live, int from, long start)
            throws InterruptedException {
        for (int n = from; link.videoToken == token && !link.socket.isClosed() && (live || n < frames.size()); n++) {
            byte[] frame = frames.get(n % frames.size());
            link.send(1, ByteBuffer.allocate(32 + frame.length).putLong(n).putInt(n % KEY_INTERVAL == 0 ? 1 : 0)
                    .putLong(live ? System.currentTimeMillis() : start + n * 100L).putLong(live ? 0 : frames.size())
                    .putInt(battery).put(frame).array());
            Thread.sleep(100);
        }
        if (link.videoToken == token) {
            link.video = false;
        }
    }

    private void listen(Link link) throws InterruptedException {
        while (link.listen && !link.socket.isClosed()) {
            link.send(2, new byte[1280]);
            Thread.sleep(40);
        }
    }

    /** Sends the file's bytes from the offset in chunks of 4096. */
    private void download(Link link, List<byte[]> frames, int offset) {
        ByteBuffer file = ByteBuffer.allocate(frames.stream().mapToInt(frame -> frame.length).sum());
        frames.forEach(file::put);
        for (int index = 0, at = offset; at < file.capacity() && link.download && !link.socket.isClosed(); index++, at += 4096) {
            ByteBuffer chunk = ByteBuffer.allocate(8 + Math.min(4096, file.capacity() - at)).putInt(index).putInt(file.capacity());
            link.send(3, chunk.put(file.array(), at, chunk.remaining()).array());
        }
        link.download = false;
    }

    private static List<byte[]> card(String name) {
        int index = Arrays.asList(CARD_FILES).indexOf(name);
        return index < 0 ? null : frames().subList(0, 20 - 10 * index);
    }

    /** Twenty frames of a square moving over a gradient, a key frame every ten; encoded once. */
    private static synchronized List<byte[]> frames() {
        if (g_frames == null) {
            g_frames = new ArrayList<>();
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            ByteBuffer buffer = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
            for (int n = 0; n < 20; n++) {
                byte[] luma = picture.getPlaneData(0);
                for (int i = 0; i < luma.length; i++) {
                    int x = i % WIDTH, y = i / WIDTH;
                    boolean square = x >= n * 12 && x < n * 12 + 60 && y >= 90 && y < 150;
                    luma[i] = (byte) ((square ? 235 : 16 + (x + y) / 3) - 128);
                }
                Arrays.fill(picture.getPlaneData(1), (byte) (n * 4 - 40));
                Arrays.fill(picture.getPlaneData(2), (byte) 30);
                buffer.clear();
                g_frames.add(NIOUtils.toArray(encoder.encodeFrame(picture, buffer).getData()));
            }
        }
        return g_frames;
    }
}
