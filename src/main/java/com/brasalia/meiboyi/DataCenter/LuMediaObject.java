/*
 * Carries one frame and its stream figures; the fields after isKeyFrame are not set by the
 * constructor and stay 0 until the caller fills them.
 */
package com.brasalia.meiboyi.DataCenter;

/**
 * One frame of a stream as the screens hand it to LuDisplayManager.
 */
public class LuMediaObject {
	public byte[] data;
	/**
	 * Only the first length bytes of data are the frame; LuDisplayManager decodes and records just
	 * those.
	 */
	public int length;
	public int netSpeed;
	public int dropFrameCount;
	public String codec;
	public boolean isVideo;
	public boolean isKeyFrame;
	public long timestamp;
	public long videoDuration;
	public long videoTimespace;
	public long framenum;

	public LuMediaObject(byte[] data, int length, int netSpeed, int dropFrameCount, String codec,
			boolean isVideo, boolean isKeyFrame) {
		this.data = data;
		this.length = length;
		this.netSpeed = netSpeed;
		this.dropFrameCount = dropFrameCount;
		this.codec = codec;
		this.isVideo = isVideo;
		this.isKeyFrame = isKeyFrame;
	}
}
