/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.avdevice: it only names FFmpeg's avdevice library,
 * which com.googlecode.javacpp.Loader.load(avdevice.class) loads through org.bytedeco's FFmpeg 1.5.11.
 */
package com.googlecode.javacv.cpp;

public class avdevice {
}
