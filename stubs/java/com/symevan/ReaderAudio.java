/*
 * Stand-in for the audio-jack card reader's device side: the audio the reader sends into the
 * phone's microphone input. There is no reader here: frame gives the samples of one reader
 * response, which a run hands to DataParser.addSamples as the recorder would.
 */
package com.symevan;

import java.util.ArrayList;
import java.util.List;

/** The reader's responses as 16-bit samples at 44100 Hz: a 0 bit is two long pulses, a 1 bit four short ones. */
public final class ReaderAudio {

    /** The audio of one reader response carrying the given bytes (0x25, length, key bytes, data). */
    public static short[] frame(String payload) {
        List<Integer> bytes = new ArrayList<>(List.of(0x25, payload.length() + 1, 0, (int) payload.charAt(0), 0));
        for (int i = 1; i < payload.length(); i++) bytes.add((int) payload.charAt(i));
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < 8; i++) widths.add(10);
        for (int b : bytes)
            for (int bit = 0; bit < 8; bit++)            // least significant bit first
                for (int p = 0; p < ((b >> bit & 1) == 1 ? 4 : 2); p++) widths.add((b >> bit & 1) == 1 ? 4 : 10);
        for (int i = 0; i < 8; i++) widths.add(10);
        List<Short> samples = new ArrayList<>();
        for (int i = 0; i < 100; i++) samples.add((short) 0);
        for (int i = 0; i < widths.size(); i++)
            for (int s = 0; s < widths.get(i); s++) samples.add((short) (i % 2 == 0 ? 10000 : -10000));
        short[] out = new short[samples.size()];
        for (int i = 0; i < out.length; i++) out[i] = samples.get(i);
        return out;
    }
}
