/*
 * Walks a GIF stream block by block and counts image descriptors as frames. Every byte is read
 * through next, so a stream that ends early raises EOFException. read resets the count first, so
 * one decoder can be reused. getFrameCount returns the count from the last read, including any
 * frames seen before a failure.
 */
package com.jalnotix.android.customview.ImageView.GIF;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the block structure of a GIF stream (header, colour tables, extensions, image
 * descriptors, LZW data) and counts its frames.
 */
public class GIFDecoder {
    private int mFrameCount;

    public void read(InputStream in) throws IOException {
        mFrameCount = 0;
        byte[] header = new byte[6];
        readFully(in, header);
        if (!new String(header, "US-ASCII").startsWith("GIF")) {
            throw new IOException("not a GIF stream");
        }
        // Skips the logical screen width and height, reads the packed flags, then skips the
        // background colour index and the pixel aspect byte.
        skip(in, 4);
        int packed = next(in);
        skip(in, 2);
        skipColorTable(in, packed);
        while (true) {
            int code = next(in);
            if (code == 0x2C) {
                // Image descriptor: skips left, top, width and height (two bytes each), then reads
                // its packed flags. The single byte skipped after the local colour table is the
                // LZW minimum code size.
                skip(in, 8);
                skipColorTable(in, next(in));
                skip(in, 1);
                skipSubBlocks(in);
                mFrameCount++;
            } else if (code == 0x21) {
                // Extension block: skips the label byte, then its data sub-blocks.
                skip(in, 1);
                skipSubBlocks(in);
            } else if (code == 0x3B) {
                return;
            } else {
                throw new IOException("bad GIF block " + code);
            }
        }
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    private static void skipColorTable(InputStream in, int packed) throws IOException {
        if ((packed & 0x80) != 0) {
            // The low three bits n give 2^(n+1) entries of three bytes each; for example, n = 7
            // gives 256 entries, which is 768 bytes.
            skip(in, 3 * (2 << (packed & 7)));
        }
    }

    private static void skipSubBlocks(InputStream in) throws IOException {
        int size;
        // Each sub-block begins with its length byte, and a zero length ends the chain.
        while ((size = next(in)) > 0) {
            skip(in, size);
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private static void skip(InputStream in, int n) throws IOException {
        for (int i = 0; i < n; i++) next(in);
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        for (int i = 0; i < buf.length; i++) buf[i] = (byte) next(in);
    }
}
