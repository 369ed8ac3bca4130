package mykj.ppcstool.com;

// SKELETON (issue 3 replaces it with the P2P library's stand-in)
public class LuPPCSParseTool {
    public interface LuLanSearchCallback {
        void didFindLanDevice(String devid);
    }

    public static String getVersion() {
        return "0";
    }

    public static void registLanSearch(LuLanSearchCallback callback) {
    }

    public static void doLanSearch(String ip) {
    }
}
