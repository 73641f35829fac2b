/*
 * Writes the 44-byte header for 16 kHz mono 16-bit PCM WAV files, and repairs a file by trimming
 * it to whole samples and rewriting the sizes.
 */
package com.dalvavo.meet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class Wav {
    static final int RATE = 16000;

    static void le(RandomAccessFile r, int v, int b) throws IOException {
        for (int i = 0; i < b; i++) r.write(v >>> (i * 8) & 255);
    }

    static void header(RandomAccessFile r, long data) throws IOException {
        long p = r.getFilePointer(); r.seek(0);
        r.writeBytes("RIFF"); le(r, (int) (36 + data), 4); r.writeBytes("WAVEfmt ");
        le(r, 16, 4); le(r, 1, 2); le(r, 1, 2); le(r, RATE, 4); le(r, RATE * 2, 4);
        le(r, 2, 2); le(r, 16, 2); r.writeBytes("data"); le(r, (int) data, 4);
        // The pointer goes back where it was, but never before byte 44, so later writes land after
        // the header.
        r.seek(Math.max(44, p));
    }

    static long repair(File f) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // For a 1005-byte file, d is 961, then 960, leaving 480 whole samples.
            long d = Math.max(0, r.length() - 44); d -= d % 2;
            r.setLength(44 + d); header(r, d); r.getFD().sync(); return d;
        }
    }
}
