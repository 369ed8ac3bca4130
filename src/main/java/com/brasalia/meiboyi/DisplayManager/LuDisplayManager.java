package com.brasalia.meiboyi.DisplayManager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brasalia.meiboyi.DataCenter.LuMediaObject;

// SKELETON (issue 6 fills it)
public class LuDisplayManager extends FrameLayout {
    public static boolean isWhiteBackground = false;
    public String previewPath;
    public boolean isPlaybackMode = false;

    public interface LuDisplayManagerCallback {
        void didEndRecord(int state, String filepath);

        void didSingleTapDisplayView();

        void didEncodeAudio(byte[] data);

        void handleMediaData(LuMediaObject obj);
    }

    public LuDisplayManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterface(LuDisplayManagerCallback callback) {
    }

    public void initMediaDecoder(String devId) {
    }

    public void deinitMediaDecoder() {
    }

    public void pushMediaData(LuMediaObject obj) {
    }

    public int snapsot(String path) {
        return -1;
    }

    public void startRecord(String path) {
    }

    public void stopRecord() {
    }

    public void pauseRender(boolean pause) {
    }

    public void startAnimal(boolean start) {
    }

    public void destroyDisplayManager() {
    }
}
