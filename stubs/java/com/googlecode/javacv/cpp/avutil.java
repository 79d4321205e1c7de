/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.avutil: it only names FFmpeg's avutil library,
 * which com.googlecode.javacpp.Loader.load(avutil.class) loads through org.bytedeco's FFmpeg 1.5.11.
 */
package com.googlecode.javacv.cpp;

public class avutil {
}
