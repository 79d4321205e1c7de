/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.avformat: it only names FFmpeg's avformat library,
 * which com.googlecode.javacpp.Loader.load(avformat.class) loads through org.bytedeco's FFmpeg 1.5.11.
 */
package com.googlecode.javacv.cpp;

public class avformat {
}
