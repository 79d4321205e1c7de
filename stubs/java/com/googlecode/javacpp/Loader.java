/*
 * Stand-in for the old JavaCPP's com.googlecode.javacpp.Loader, whose native libraries nothing
 * serves. Loading one of the stand-in FFmpeg classes loads the matching native library of
 * org.bytedeco's FFmpeg 1.5.11 through org.bytedeco's Loader; the stand-in OpenCV classes are
 * plain Java, so they need nothing.
 */
package com.googlecode.javacpp;

import java.util.HashMap;
import java.util.Map;

public class Loader {
    private static final Map<Class<?>, Class<?>> NATIVES = new HashMap<Class<?>, Class<?>>();

    static {
        NATIVES.put(com.googlecode.javacv.cpp.avcodec.class, org.bytedeco.ffmpeg.global.avcodec.class);
        NATIVES.put(com.googlecode.javacv.cpp.avdevice.class, org.bytedeco.ffmpeg.global.avdevice.class);
        NATIVES.put(com.googlecode.javacv.cpp.avformat.class, org.bytedeco.ffmpeg.global.avformat.class);
        NATIVES.put(com.googlecode.javacv.cpp.avutil.class, org.bytedeco.ffmpeg.global.avutil.class);
        NATIVES.put(com.googlecode.javacv.cpp.swscale.class, org.bytedeco.ffmpeg.global.swscale.class);
    }

    /** Loads the native library that the class stands for; returns its path, or null when none. */
    public static String load(Class<?> c) {
        Class<?> natives = NATIVES.get(c);
        if (natives == null) {
            // Unlike JavaCPP, which reads the class's own annotations, only the mapped FFmpeg
            // classes load anything.
            return null;
        }
        return org.bytedeco.javacpp.Loader.load(natives);
    }
}
