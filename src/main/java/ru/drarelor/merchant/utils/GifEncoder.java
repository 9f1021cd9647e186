package ru.drarelor.merchant.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a bitmap as a GIF89a image. Colours are reduced to a fixed 256-colour palette (3 bits
 * red, 3 bits green, 2 bits blue); pixels that are mostly transparent become white.
 */
public class GifEncoder {

    /**
     * Reads every pixel as ARGB, row by row with stride w, and encodes the whole bitmap as one
     * frame.
     */
    public static byte[] convertBmpToGif(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return encode(argb, w, h);
    }

    static byte[] encode(int[] argb, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        writeShort(out, w);
        writeShort(out, h);
        // Flags: global table present, colour resolution 7, unsorted, size field 7, so 2^(7+1) =
        // 256 entries.
        out.write(0xF7); // global colour table of 256 entries
        // Background colour index 0, then pixel aspect ratio 0 (none given).
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            // Index bits 7-5 are red, 4-2 green, 1-0 blue. Index 0x8B gives red 4*255/7 = 145,
            // green 2*255/7 = 72, blue 255.
            out.write((i >> 5) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        out.write(0x2C); // image descriptor
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, w);
        writeShort(out, h);
        // No local colour table and no interlacing.
        out.write(0);
        out.write(8); // LZW minimum code size
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Alpha under 128 becomes opaque white. The alpha byte itself is never written.
            int c = (argb[i] >>> 24) < 128 ? 0xFFFFFF : argb[i];
            // Keeps the top bits of each channel to match the palette layout. 0xFF8040C0 gives
            // 0x80 | 0x08 | 0x03 = 0x8B.
            pixels[i] = (byte) (((c >> 16) & 0xE0) | (((c >> 8) & 0xE0) >> 3) | ((c & 0xC0) >> 6));
        }
        new Lzw(out).compress(pixels);
        // GIF trailer, which ends the file.
        out.write(0x3B);
        return out.toByteArray();
    }

    /**
     * Little-endian, and only the low 16 bits are written.
     */
    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /**
     * Variable-length LZW as GIF uses it: codes of 9 to 12 bits, packed from the low bit, sent in
     * sub-blocks of at most 255 bytes.
     */
    private static class Lzw {
        private static final int CLEAR = 256, END = 257, MAX = 4096;
        private final ByteArrayOutputStream out;
        private final byte[] block = new byte[255];
        private int blockLen, bitBuf, bitCount, size = 9, next = END + 1;

        Lzw(ByteArrayOutputStream out) {
            this.out = out;
        }

        void compress(byte[] pixels) {
            Map<Integer, Integer> dict = new HashMap<Integer, Integer>();
            write(CLEAR);
            // The first pixel starts the first string.
            int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
            for (int i = 1; i < pixels.length; i++) {
                int k = pixels[i] & 0xFF;
                // The prefix is below 4096, so each (prefix, byte) pair gets its own key.
                int key = (prefix << 8) | k;
                Integer code = dict.get(key);
                if (code != null) {
                    prefix = code;
                    continue;
                }
                write(prefix);
                if (next < MAX) {
                    dict.put(key, next++);
                } else {
                    // the table is full: start again from the single-byte codes
                    write(CLEAR);
                    dict.clear();
                    size = 9;
                    next = END + 1;
                }
                prefix = k;
            }
            write(prefix);
            write(END);
            // Leftover bits under 8 are sent as a final byte padded with zeros.
            if (bitCount > 0) {
                put(bitBuf & 0xFF);
            }
            if (blockLen > 0) {
                flush();
            }
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        /**
         * Writes a code at the current width; the width grows once the next free code no longer
         * fits, as the decoder expects.
         */
        private void write(int code) {
            bitBuf |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                put(bitBuf & 0xFF);
                bitBuf >>>= 8;
                bitCount -= 8;
            }
            // At width 9 the codes after next reaches 512 take 10 bits. Width 12 is the cap,
            // matching MAX = 4096 = 2^12.
            if (size < 12 && next > (1 << size) - 1 && code != CLEAR) {
                size++;
            }
        }

        private void put(int b) {
            block[blockLen++] = (byte) b;
            // A sub-block's length fits in one byte, so a full block is sent at 255.
            if (blockLen == 255) {
                flush();
            }
        }

        private void flush() {
            out.write(blockLen);
            out.write(block, 0, blockLen);
            blockLen = 0;
        }
    }
}
