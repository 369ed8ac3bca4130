/*
 * Decodes a camera's H.264 frames and shows them, and can record them to a .mov file.
 * pushMediaData runs on the caller's thread: under the view's lock it updates the frame size on
 * key frames, passes the frame to the recorder, decodes it and converts the picture to a Bitmap.
 * The Bitmap is then queued for the main thread, where only the newest pending picture is drawn.
 * initMediaDecoder must come before any frame is accepted; deinitMediaDecoder and
 * destroyDisplayManager stop them. The view's monitor guards decoder, recorder and drawing state.
 */
package com.brasalia.meiboyi.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brasalia.meiboyi.DataCenter.LuMediaObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

/**
 * Shows a network camera's live video. Frames pushed from the session's thread are decoded there
 * with jcodec and each picture is shown on the main thread. Snapshots save the picture on screen;
 * recordings put the received H.264 frames, from a key frame on, into a .mov file as they are.
 */
public class LuDisplayManager extends FrameLayout {
    private static final String TAG = "LuDisplayManager";
    /**
     * Read only in the constructor, so it must be set before the view is created to take effect.
     */
    public static boolean isWhiteBackground = false;
    /**
     * When set, deinitMediaDecoder saves the last shown picture to this file.
     */
    public String previewPath;
    public boolean isPlaybackMode = false;

    public interface LuDisplayManagerCallback {
        void didEndRecord(int state, String filepath);

        void didSingleTapDisplayView();

        void didEncodeAudio(byte[] data);

        void handleMediaData(LuMediaObject obj);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageView pictureView;
    private final ProgressBar loadingView;
    /**
     * Gets taps, each video frame pushed while decoding, and the end of recordings; when null none
     * of these are reported.
     */
    private LuDisplayManagerCallback callback;
    /** One decoder per view: every stream starts at a key frame, which resets it. */
    private final H264Decoder decoder = new H264Decoder();
    /**
     * Planes that decodeFrame writes into, sized by the last key frame and only ever grown.
     */
    private byte[][] decodeBuffer;
    private Size videoSize;
    private boolean isDecoding = false;
    private boolean isPaused = false;
    /** The picture decoded last and not yet shown; a single show is posted at a time. */
    private Bitmap nextBitmap;
    private boolean isShowPosted = false;
    /**
     * The picture last drawn; snapshot and deinitMediaDecoder read it off the main thread, hence
     * volatile.
     */
    private volatile Bitmap shownBitmap;

    private String recordPath;
    private SeekableByteChannel recordChannel;
    private MP4Muxer recordMuxer;
    private MuxerTrack recordTrack;
    /** Written once the next frame tells its duration. */
    private Packet pendingPacket;
    /**
     * Milliseconds of System.nanoTime at the first recorded key frame; packet times are offsets
     * from it.
     */
    private long recordStartTime;
    /**
     * Duration given to the packet written next; it starts at 40 ms, which a one-frame recording
     * keeps.
     */
    private long lastDuration;

    public LuDisplayManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(isWhiteBackground ? Color.WHITE : Color.BLACK);
        pictureView = new ImageView(context);
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.didSingleTapDisplayView();
                }
            }
        });
    }

    public void setInterface(LuDisplayManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Only turns decoding on; devId is not used.
     */
    public synchronized void initMediaDecoder(String devId) {
        isDecoding = true;
    }

    /** Stops decoding; the picture on screen becomes the camera's preview picture. */
    public void deinitMediaDecoder() {
        synchronized (this) {
            isDecoding = false;
        }
        // Nothing is saved when no picture was ever drawn, so an older preview file stays as it
        // is.
        if (previewPath != null && shownBitmap != null) {
            snapshot(previewPath);
        }
    }

    public void pushMediaData(LuMediaObject obj) {
        Bitmap bitmap = null;
        synchronized (this) {
            // Frames before initMediaDecoder or after a stop, and all audio, are dropped here and
            // do not reach the callback either.
            if (!isDecoding || !obj.isVideo) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(obj.data, 0, obj.length);
            try {
                // duplicate() lets the meta parse read without moving the position that
                // decodeFrame needs.
                VideoCodecMeta meta = obj.isKeyFrame ? decoder.getCodecMeta(data.duplicate()) : null;
                if (meta != null) {
                    videoSize = meta.getSize();
                    // Plane 0 is the luma plane, so the buffer is reallocated only when the new
                    // size has more pixels than it can hold.
                    if (decodeBuffer == null || decodeBuffer[0].length < videoSize.getWidth() * videoSize.getHeight()) {
                        // Dimensions are rounded up to a multiple of 16, the H.264 macroblock
                        // size, e.g. 640x360 allocates 640x368.
                        decodeBuffer = Picture.create((videoSize.getWidth() + 15) & ~15, (videoSize.getHeight() + 15) & ~15, ColorSpace.YUV420).getData();
                    }
                }
                // Runs after the size update, so a recording that starts on this key frame gets
                // its size, and before decoding, so a frame that fails to decode is still
                // recorded.
                recordFrame(obj);
                Picture picture = decoder.decodeFrame(data, decodeBuffer);
                // While paused the frame is still decoded so later frames can reference it, but no
                // Bitmap is made.
                if (picture != null && !isPaused) {
                    bitmap = toBitmap(picture);
                }
            } catch (RuntimeException e) {
                // A bad frame is skipped; the callback below still gets it.
                Log.w(TAG, "cannot decode frame " + obj.framenum, e);
            }
        }
        // Showing and the callback run after the lock is released, so they do not block other
        // threads calling stopRecord or pauseRender.
        if (bitmap != null) {
            show(bitmap);
        }
        if (callback != null) {
            callback.handleMediaData(obj);
        }
    }

    private static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        // The RGB picture has the padded size of the decoded one; the loop below copies only its
        // cropped area.
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Start of row y of the crop in the interleaved 3-byte RGB plane, e.g. width 640,
            // startX 0, startY 0 and y 2 give 3840.
            int i = ((y + picture.getStartY()) * picture.getWidth() + picture.getStartX()) * 3;
            for (int x = 0; x < width; x++, i += 3) {
                // jcodec keeps each sample less 128.
                pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private synchronized void show(Bitmap bitmap) {
        // A newer picture replaces one not yet drawn, so a slow main thread skips frames instead
        // of queueing them.
        nextBitmap = bitmap;
        if (isShowPosted) {
            return;
        }
        isShowPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                synchronized (LuDisplayManager.this) {
                    bitmap = nextBitmap;
                    nextBitmap = null;
                    isShowPosted = false;
                    // Dropped when decoding stopped or was paused in the meantime, so no picture
                    // appears after a stop.
                    if (!isDecoding || isPaused) {
                        return;
                    }
                }
                shownBitmap = bitmap;
                pictureView.setImageBitmap(bitmap);
                // The first drawn picture hides the indicator that startAnimation showed.
                loadingView.setVisibility(GONE);
            }
        });
    }

    /** Saves the picture on screen as a JPEG: 0 when written, -1 when none is shown or it fails. */
    public int snapshot(String path) {
        Bitmap bitmap = shownBitmap;
        if (bitmap == null) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90; compress returning false also gives -1.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 0 : -1;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return -1;
        }
    }

    /** Records the frames from the next key frame on into the .mov file at path. */
    public synchronized void startRecord(String path) {
        // A recording still open is closed first, and didEndRecord is not called for it.
        if (recordPath != null) {
            finishRecord();
        }
        recordPath = path;
    }

    /** Closes the recording and tells didEndRecord: 0 when the file was written, else -1. */
    public void stopRecord() {
        String path;
        int state;
        synchronized (this) {
            path = recordPath;
            if (path == null) {
                return;
            }
            // finishRecord needs the lock, but the callback is posted only after the lock is
            // released.
            state = finishRecord();
        }
        endRecord(state, path);
    }

    private void recordFrame(LuMediaObject obj) {
        // Nothing is recorded until a key frame arrives, so the file starts with a frame that
        // decodes on its own.
        if (recordPath == null || (recordMuxer == null && !obj.isKeyFrame)) {
            return;
        }
        long now = System.nanoTime() / 1000000;
        try {
            if (recordMuxer == null) {
                recordChannel = NIOUtils.writableChannel(new File(recordPath));
                recordMuxer = MP4Muxer.createMP4Muxer(recordChannel, Brand.MOV);
                // The track size is the one of the key frame just parsed in pushMediaData.
                recordTrack = recordMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(videoSize, ColorSpace.YUV420));
                recordStartTime = now;
                lastDuration = 40;
            } else {
                // Each packet's duration is the gap until the next frame arrives, at least 1 ms;
                // frames at 0, 40 and 85 ms give the first two durations of 40 and 45, and the
                // last keeps 45 when finished.
                lastDuration = Math.max(1, now - recordStartTime - pendingPacket.pts);
                writePendingPacket();
            }
            // The muxer rewrites the frame in place, so it gets its own copy.
            pendingPacket = Packet.createPacket(ByteBuffer.wrap(Arrays.copyOf(obj.data, obj.length)), now - recordStartTime, 1000,
                    0, obj.framenum, obj.isKeyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
        } catch (IOException e) {
            // On a write error the recording ends at once and didEndRecord gets -1.
            Log.w(TAG, "cannot record " + recordPath, e);
            String path = recordPath;
            finishRecord();
            endRecord(-1, path);
        }
    }

    private void writePendingPacket() throws IOException {
        pendingPacket.setDuration(lastDuration);
        recordTrack.addFrame(pendingPacket);
    }

    /**
     * Callers hold the view's lock. The result is 0 only when a muxer exists with a pending
     * packet, so a recording stopped before its first key frame reports -1; all record state is
     * reset either way.
     */
    private int finishRecord() {
        int state = -1;
        try {
            if (recordMuxer != null && pendingPacket != null) {
                writePendingPacket();
                recordMuxer.finish();
                state = 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot finish " + recordPath, e);
        }
        NIOUtils.closeQuietly(recordChannel);
        recordPath = null;
        recordChannel = null;
        recordMuxer = null;
        recordTrack = null;
        pendingPacket = null;
        return state;
    }

    private void endRecord(final int state, final String path) {
        // didEndRecord always runs on the main thread, even when the recording ends on the frame
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.didEndRecord(state, path);
                }
            }
        });
    }

    /** Pausing keeps decoding, so drawing resumes without waiting for a key frame. */
    public synchronized void pauseRender(boolean pause) {
        isPaused = pause;
    }

    /** Shows a loading indicator until the next picture. */
    public void startAnimation(boolean start) {
        // Changes a view, so it must be called on the main thread.
        loadingView.setVisibility(start ? VISIBLE : GONE);
    }

    public void destroyDisplayManager() {
        synchronized (this) {
            if (recordPath != null) {
                // A recording still open is closed here, and didEndRecord is not called for it.
                finishRecord();
            }
            // A show already posted then finds decoding off and draws nothing.
            isDecoding = false;
        }
        shownBitmap = null;
        pictureView.setImageBitmap(null);
    }
}
