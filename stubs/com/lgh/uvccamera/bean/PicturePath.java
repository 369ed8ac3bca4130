package com.lgh.uvccamera.bean;

// SKELETON (issue 7)
public enum PicturePath {
    APPCACHE
}
