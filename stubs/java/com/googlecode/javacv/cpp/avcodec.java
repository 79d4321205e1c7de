/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.avcodec: it only names FFmpeg's avcodec library,
 * which com.googlecode.javacpp.Loader.load(avcodec.class) loads through org.bytedeco's FFmpeg 1.5.11.
 */
package com.googlecode.javacv.cpp;

public class avcodec {
}
