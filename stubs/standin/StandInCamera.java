package standin;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 3 implements it): one stand-in camera, its settings, and the buttons a person presses.
public final class StandInCamera {
    public final String p2pId;
    private String password;

    StandInCamera(String p2pId, String password) {
        this.p2pId = p2pId;
        this.password = password;
    }

    public synchronized String password() { return password; }
    public synchronized int led() { return 0; }
    public synchronized int light() { return 0; }
    public synchronized int brightness() { return 0; }
    public synchronized int saturation() { return 0; }
    public synchronized boolean verticalFlip() { return false; }
    public synchronized boolean levelFlip() { return false; }
    /** The "cmd" of every command received, oldest first. */
    public synchronized List<String> receivedCommands() { return new ArrayList<>(); }
    /** Successful logins so far; a reboot's return adds one. */
    public synchronized int loginCount() { return 0; }
    public synchronized boolean isStreaming() { return false; }
    /** Bytes of talk audio received. */
    public synchronized int talkBytes() { return 0; }

    /** The camera's capture button: sends DoCapture to every session. */
    public void pressCapture() { }
    /** The camera's pause button: sends PauseLiveview to every session. */
    public void pressPause() { }
    /** 0..100, or 119110 while charging; carried in every video frame. */
    public void setBattery(int level) { }
    /** Offline drops its sessions and answers neither searches nor connects, until online again. */
    public void setOnline(boolean online) { }
}
