/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.FFmpegFrameGrabber, which no registry serves.
 * It holds only the members that the app calls and hands the work on to org.bytedeco's
 * FFmpegFrameGrabber (javacv with FFmpeg 1.5.11), giving each video image as a tightly packed
 * 3-channel BGR IplImage as the old class did.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

import java.nio.ByteBuffer;

public class FFmpegFrameGrabber {
    private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;
    /** The time last sought, until the grab after it; -1 when none. */
    private long soughtTimestamp = -1;

    public FFmpegFrameGrabber(String filename) {
        grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
    }

    public void start() throws Exception {
        grabber.start();
    }

    public void stop() throws Exception {
        grabber.stop();
    }

    public void release() throws Exception {
        grabber.release();
    }

    public void restart() throws Exception {
        grabber.restart();
    }

    /** Seeks so that the next grab gives the image shown at this time, in microseconds. */
    public void setTimestamp(long timestamp) throws Exception {
        grabber.setTimestamp(timestamp);
        soughtTimestamp = timestamp;
    }

    /** The length of the video in microseconds. */
    public long getLengthInTime() {
        return grabber.getLengthInTime();
    }

    public int getImageWidth() {
        return grabber.getImageWidth();
    }

    public int getImageHeight() {
        return grabber.getImageHeight();
    }

    /** The width that grabbed images are scaled to; set before start. */
    public void setImageWidth(int width) {
        grabber.setImageWidth(width);
    }

    /** The height that grabbed images are scaled to; set before start. */
    public void setImageHeight(int height) {
        grabber.setImageHeight(height);
    }

    /**
     * The next video image (audio is skipped) as a new 3-channel BGR image, or null at the end of
     * the video.
     */
    public IplImage grab() throws Exception {
        Frame frame = grabber.grabImage();
        if (frame == null && soughtTimestamp >= 0) {
            // bytedeco seeks to the first image that starts at or after the time, so a time within
            // the last image finds none; that image is the one on screen then, so it is given
            long frameLength = Math.round(1000000 / grabber.getVideoFrameRate());
            grabber.setTimestamp(Math.max(0, soughtTimestamp - frameLength));
            frame = grabber.grabImage();
        }
        soughtTimestamp = -1;
        if (frame == null || frame.image == null) {
            return null;
        }

        int width = frame.imageWidth;
        int height = frame.imageHeight;
        // the pixel format is BGR24, so 3 channels; bytedeco's imageChannels is worked out from the
        // padded stride and can be 4
        int channels = 3;
        int rowLength = width * channels;
        // Unlike the old class, which handed back one reused image, each grab allocates a new one.
        IplImage image = IplImage.create(width, height, 8, channels);

        // bytedeco's rows may be padded to imageStride bytes, so they are copied one by one
        ByteBuffer source = ((ByteBuffer) frame.image[0]).duplicate();
        ByteBuffer target = image.getByteBuffer();
        byte[] row = new byte[rowLength];
        for (int y = 0; y < height; y++) {
            source.position(y * frame.imageStride);
            source.get(row);
            target.put(row);
        }
        return image;
    }
}
