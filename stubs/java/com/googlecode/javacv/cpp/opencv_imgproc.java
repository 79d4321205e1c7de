/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.opencv_imgproc: the one colour
 * conversion that the app uses, done in plain Java on the stand-in IplImage.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.ByteBuffer;

public class opencv_imgproc {
    public static final int CV_BGR2RGBA = 2;

    /** Converts src into dst, which has the same size; only CV_BGR2RGBA (alpha set opaque). */
    public static void cvCvtColor(IplImage src, IplImage dst, int code) {
        if (code != CV_BGR2RGBA) {
            throw new UnsupportedOperationException("Unsupported conversion: " + code);
        }
        ByteBuffer in = src.getByteBuffer();
        ByteBuffer out = dst.getByteBuffer();
        int pixels = src.width() * src.height();
        for (int i = 0; i < pixels; i++) {
            byte b = in.get();
            byte g = in.get();
            byte r = in.get();
            out.put(r).put(g).put(b).put((byte) 0xFF);
        }
    }
}
