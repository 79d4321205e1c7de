/*
 * Stand-in for the old JavaCV's com.googlecode.javacv.cpp.opencv_core: only the image class that
 * the app uses, kept in plain Java as a tightly packed buffer of 8-bit channels. It loads no
 * native library (see com.googlecode.javacpp.Loader).
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

    public static class IplImage {
        private final int width;
        private final int height;
        private final int channels;
        private ByteBuffer buffer;

        private IplImage(int width, int height, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            this.buffer = ByteBuffer.allocate(width * height * channels);
        }

        /** Only 8-bit depth is held: each channel of each pixel is one byte. */
        public static IplImage create(int width, int height, int depth, int channels) {
            if (depth != 8) {
                throw new IllegalArgumentException("Only 8-bit images are supported: " + depth);
            }
            return new IplImage(width, height, channels);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        /** The pixels, exactly width * height * channels bytes, rows tightly packed, from the start. */
        public ByteBuffer getByteBuffer() {
            ByteBuffer b = buffer.duplicate();
            b.clear();
            return b;
        }

        public void release() {
            buffer = null;
        }
    }
}
