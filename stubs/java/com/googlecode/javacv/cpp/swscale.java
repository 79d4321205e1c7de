/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.swscale: it only names FFmpeg's swscale library,
 * which com.googlecode.javacpp.Loader.load(swscale.class) loads through org.bytedeco's FFmpeg 1.5.11.
 */
package com.googlecode.javacv.cpp;

public class swscale {
}
