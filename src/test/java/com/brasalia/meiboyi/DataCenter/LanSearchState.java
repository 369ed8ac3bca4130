package com.brasalia.meiboyi.DataCenter;

/** Lets the tests wait until the data center's LAN search round is over. */
public class LanSearchState {
    public static boolean ended() {
        return !LuPPCSDataCenter.g_isBroadcasting && !LuPPCSDataCenter.isRegistLanSearch;
    }
}
