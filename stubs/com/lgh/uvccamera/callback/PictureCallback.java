package com.lgh.uvccamera.callback;

// SKELETON (issue 7)
public interface PictureCallback {
    void onPictureTaken(String filepath);

    void didEndRecord(int state, String filepath);
}
