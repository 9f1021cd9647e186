/*
 * Turns space-separated hex command strings into 16-bit sample arrays and queues them for
 * TonePlaybackTask, which owns playback of the AudioTrack built here. Each byte becomes a 12-level
 * frame in encodeBits, and a checksum frame is appended. The frames are then shaped into
 * sine-edged waveforms by one of two modulators and added to sendQueue with a notify. The
 * constructor fixes 44100 Hz and a 1320 ms base duration, from which samplesPerBit, the silence
 * buffer and the edge slopes are all derived.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ToneGenerator {
    public volatile boolean playing = false;
    public volatile boolean finished = false;
    public AudioTrack audioTrack;
    private int durationMs = 0;
    private int sampleRate = 0;
    private int channel = 0;
    /**
     * Played whenever the queue is empty, so the track keeps receiving low-level samples between
     * commands.
     */
    short[] silenceBuffer = null;
    private int samplesPerBit = 0;
    int minBufferSize = 0;
    private short lowLevel = 0;
    private short highLevel = 0;
    private boolean headerMode = false;
    /**
     * Shared with TonePlaybackTask; check-then-remove sequences must hold the list's own monitor,
     * as both sides do.
     */
    public List sendQueue = Collections.synchronizedList(new LinkedList());

    public ToneGenerator(SwipeHandler device, int reserved, int reservedExtra, int channel, short lowLevel, short highLevel, boolean headerMode) {
        this.durationMs = 1320;
        this.sampleRate = 44100;
        this.channel = channel;
        this.lowLevel = lowLevel;
        this.highLevel = highLevel;
        this.headerMode = headerMode;
        if (this.headerMode) {
            // The 1320 ms duration, doubled, is divided by the 0.02268 ms sample period: 2.64 /
            // 0.02268 ≈ 116.4, truncated to 116 samples per bit. Header mode divides that by 8,
            // giving 14.
            this.samplesPerBit = (int) (((this.durationMs / 1000.0d) * 2.0d) / (1000.0d / this.sampleRate)) / 8;
        } else {
            this.samplesPerBit = (int) (((this.durationMs / 1000.0d) * 2.0d) / (1000.0d / this.sampleRate));
        }
        // Four bit periods of low level: 464 samples normally, 56 in header mode.
        this.silenceBuffer = new short[(this.samplesPerBit * 4)];
        Arrays.fill(this.silenceBuffer, this.lowLevel);
        this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the platform minimum, and the modulators round each waveform up to a
        // multiple of it.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize, AudioTrack.MODE_STREAM);
        AudioUtils.applyChannel(this.audioTrack, this.channel);
    }

    public final void sendHexCommand(String hexCommand) {
        if (this.headerMode) {
            // The prefixed 02 takes index 0 and so is left out of the checksum.
            hexCommand = "02 " + hexCommand;
        }
        String[] hexBytes = hexCommand.split(" ");
        // One 12-sample frame per byte plus one for the checksum; each token must be a hex byte,
        // or parseInt throws.
        short[] bits = new short[(hexBytes.length * 12 + 12)];
        long checksum = 0;
        int offset = 0;
        for (int i = 0; i < hexBytes.length; i++) {
            // In header mode the leading bytes (and a second length byte for long payloads) are not summed
            if (!(i == 0 || ((this.headerMode && i == 1) || (this.headerMode && i == 2 && hexBytes.length - 3 >= 255)))) {
                checksum += Integer.parseInt(hexBytes[i], 16);
            }
            System.arraycopy(encodeBits(StringUtils.convertHexToBinary(hexBytes[i])), 0, bits, offset, 12);
            offset += 12;
        }
        // Keeps the low byte and pads it to two hex digits, so 256 gives "0", which becomes "00",
        // and 3 gives "03".
        String checksumHex = Long.toHexString(checksum % 256);
        if (checksumHex.length() == 1) {
            checksumHex = "0" + checksumHex;
        }
        System.arraycopy(encodeBits(StringUtils.convertHexToBinary(checksumHex)), 0, bits, offset, 12);

        String manufacturer = DeviceUtils.getManufacturer();
        // Header mode and three manufacturers, matched case-insensitively, use modulateSine; every
        // other case uses modulateSineAlt, so modulateSineAlt always runs with 116 samples per
        // bit.
        boolean oldModulation = this.headerMode || "htc".equalsIgnoreCase(manufacturer) || "coolpad".equalsIgnoreCase(manufacturer) || "xiaomi".equalsIgnoreCase(manufacturer);
        short[] audio = oldModulation ? this.modulateSine(bits) : this.modulateSineAlt(bits);

        // The add and notifyAll happen under the same lock that TonePlaybackTask holds while
        // removing the head.
        synchronized (this.sendQueue) {
            this.sendQueue.add(audio);
            this.sendQueue.notifyAll();
        }
    }

    /**
     * Builds one 12-level frame: two high start levels, then each bit from the last character to
     * the first ('0' gives low, anything else high), then a parity level, then one low stop level.
     * It expects an 8-character string so the slots total exactly 12. For example, "00000011"
     * gives H H, then H H, six L, then L parity and L stop.
     */
    private short[] encodeBits(String bitString) {
        short[] sfdu = new short[12];
        sfdu[0] = this.highLevel;
        sfdu[1] = this.highLevel;
        int start = 2;

        byte[] bitChars = bitString.getBytes();
        int cs = 0;

        for (int i = bitChars.length - 1; i >= 0; i--) {
            if (bitChars[i] == 48) {
                bitChars[i] = 0;
            } else {
                bitChars[i] = 1;
            }
            if (bitChars[i] == 1) {
                sfdu[start++] = this.highLevel;
            } else {
                sfdu[start++] = this.lowLevel;
            }
            if (i == bitChars.length - 1) {
                cs = bitChars[i];
            } else {
                cs ^= bitChars[i];
            }
        }

        // cs is the XOR of all bits, so the parity level is high exactly when the count of ones is
        // odd.
        if (cs == 1) {
            sfdu[start++] = this.highLevel;
        } else {
            sfdu[start++] = this.lowLevel;
        }

        sfdu[start] = this.lowLevel;
        return sfdu;
    }

    /**
     * Renders frames with a gap of start low samples before each frame, and with high bits shaped
     * by sine rises and falls over a tenth of a bit.
     */
    private short[] modulateSine(short[] bits) {
        int start;
        if (this.headerMode) {
            start = this.samplesPerBit * 10;
        } else {
            start = this.samplesPerBit * 4;
        }
        // Sizes for a gap per frame plus two spare gaps, rounded up to a whole multiple of
        // minBufferSize so playback writes full chunks. Samples that are never written keep
        // lowLevel from the fill.
        int totalZeros = start * 2 + bits.length * this.samplesPerBit + (bits.length / 12) * start;
        if (totalZeros < this.minBufferSize) {
            totalZeros = this.minBufferSize;
        } else if (totalZeros % this.minBufferSize != 0) {
            totalZeros = (totalZeros / this.minBufferSize + 1) * this.minBufferSize;
        }

        short[] data = new short[totalZeros];
        Arrays.fill(data, this.lowLevel);
        // step is π × 378.8 / 44100 ≈ 0.02698. Edges add ten times that per sample, so the 11
        // samples in a tenth of a 116-sample bit sweep about 2.97 radians, nearly π.
        double step = Math.PI * (1000.0d / ((this.durationMs * 2) / 1000.0d)) / this.sampleRate;
        // Because mid sits halfway, mid − (highLevel − mid) is about lowLevel, so a phase starting
        // at 3π/2 (sin −1) and moving toward 5π/2 ramps from low to high.
        short mid = (short) ((this.highLevel + this.lowLevel) / 2);
        int pos = 0;

        for (int bitIndex = 0; bitIndex < bits.length; bitIndex++) {
            if (bitIndex == 0 || bitIndex % 12 == 0) {
                for (int k = 0; k < start; k++) {
                    data[pos++] = this.lowLevel;
                }
            }

            if (bits[bitIndex] == this.highLevel) {
                int k;
                // A high bit right after a high bit holds high with no edge, while a high bit at a
                // frame start or after a low bit ramps up over its first tenth.
                if (bitIndex == 0 || bitIndex % 12 == 0 || bits[bitIndex - 1] == this.highLevel) {
                    if (bitIndex != 0 && bitIndex % 12 != 0) {
                        for (k = 0; k < this.samplesPerBit / 3; k++) {
                            data[pos++] = this.highLevel;
                        }
                    } else {
                        double t;
                        for (k = 0, t = 4.71238898038469d; k < this.samplesPerBit / 10; k++) {
                            t += step * 2.0d * 10.0d / 2.0d;
                            data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                        }
                        for (; k < this.samplesPerBit / 3; k++) {
                            data[pos++] = this.highLevel;
                        }
                    }
                } else {
                    double t;
                    for (k = 0, t = 4.71238898038469d; k < this.samplesPerBit / 10; k++) {
                        t += step * 2.0d * 10.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                    for (; k < this.samplesPerBit / 3; k++) {
                        data[pos++] = this.highLevel;
                    }
                }

                // The first bit of each frame gets samplesPerBit/6 extra high samples, which
                // lengthens it beyond one bit period.
                if (bitIndex == 0 || bitIndex % 12 == 0) {
                    for (int extra = 0; extra < this.samplesPerBit / 6; extra++) {
                        data[pos++] = this.highLevel;
                    }
                }

                for (; k < this.samplesPerBit * 2 / 3; k++) {
                    data[pos++] = this.highLevel;
                }

                double t;
                // A following low bit in the same frame makes the last tenth fall from π/2 toward
                // low, and a following high bit keeps it flat. The last bit of a frame or of the
                // message also falls.
                if (bitIndex != bits.length - 1 && bitIndex % 12 != 11 && bits[bitIndex + 1] != this.highLevel) {
                    for (; k < this.samplesPerBit * 9 / 10; k++) {
                        data[pos++] = this.highLevel;
                    }
                    for (t = 1.5707963267948966d; k < this.samplesPerBit; k++) {
                        t += step * 2.0d * 10.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                } else if (bitIndex != bits.length - 1 && bitIndex % 12 != 11) {
                    for (; k < this.samplesPerBit; k++) {
                        data[pos++] = this.highLevel;
                    }
                } else {
                    for (; k < this.samplesPerBit * 9 / 10; k++) {
                        data[pos++] = this.highLevel;
                    }
                    for (t = 1.5707963267948966d; k < this.samplesPerBit; k++) {
                        t += step * 2.0d * 10.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                }
            } else {
                int k;
                for (k = 0; k < this.samplesPerBit; k++) {
                    data[pos++] = this.lowLevel;
                }
            }
        }

        return data;
    }

    /**
     * Renders frames with a gap of 2 × samplesPerBit before each frame, carrying the sine phase t
     * from one bit into the next so edges straddle bit boundaries.
     */
    private short[] modulateSineAlt(short[] bits) {
        int totalZeros = this.samplesPerBit * 2;
        // Same sizing as modulateSine, with a gap of 2 × samplesPerBit in place of start.
        totalZeros = totalZeros * 2 + bits.length * this.samplesPerBit + (bits.length / 12) * totalZeros;
        if (totalZeros < this.minBufferSize) {
            totalZeros = this.minBufferSize;
        } else if (totalZeros % this.minBufferSize != 0) {
            totalZeros = (totalZeros / this.minBufferSize + 1) * this.minBufferSize;
        }

        short[] data = new short[totalZeros];
        Arrays.fill(data, this.lowLevel);
        double t = 0.0d;
        double step = Math.PI * (1000.0d / ((this.durationMs * 2) / 1000.0d)) / this.sampleRate;
        short mid = (short) ((this.highLevel + this.lowLevel) / 2);
        int pos = 0;

        for (int bitIndex = 0; bitIndex < bits.length; bitIndex++) {
            int k;
            if (bitIndex == 0 || bitIndex % 12 == 0) {
                for (k = 0; k < 4 * this.samplesPerBit / 2; k++) {
                    data[pos++] = this.lowLevel;
                }
            }

            if (bits[bitIndex] == this.highLevel) {
                // After a low bit, t arrives near 2π, which is mid level, and 38 samples at 1.5 ×
                // step add about π/2, ending at high.
                if (bitIndex != 0 && bitIndex % 12 != 0 && bits[bitIndex - 1] != this.highLevel) {
                    // Continue the phase carried over from the previous low bit
                    for (k = 0; k < this.samplesPerBit / 3; k++) {
                        t += step * 3.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                } else {
                    double localPhase;
                    // The phase restarts at 3π/2, and 38 samples at 3 × step sweep about π from
                    // low to high. After a high bit, this follows the dip to low that the previous
                    // bit ended with.
                    for (k = 0, localPhase = 4.71238898038469d; k < this.samplesPerBit / 3; k++) {
                        localPhase += step * 2.0d * 3.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(localPhase));
                    }
                }

                if (bitIndex == 0 || bitIndex % 12 == 0) {
                    for (int extra = 0; extra < this.samplesPerBit / 4; extra++) {
                        data[pos++] = this.highLevel;
                    }
                }

                for (; k < this.samplesPerBit * 2 / 3; k++) {
                    data[pos++] = this.highLevel;
                }

                // A high bit not at a frame end shapes its last third starting from π/2. Toward a
                // high bit it sweeps about π down to low, giving a dip; toward a low bit it sweeps
                // about π/2 down to mid.
                t = 1.5707963267948966d;
                // At a frame or message end the last third is not written, so pos stays after the
                // plateau, and the next gap starts there.
                if (bitIndex == bits.length - 1 || bitIndex % 12 == 11) {
                    continue;
                }

                if (bits[bitIndex + 1] == this.highLevel) {
                    for (; k < this.samplesPerBit; k++) {
                        t += step * 2.0d * 3.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                } else {
                    for (; k < this.samplesPerBit; k++) {
                        t += step * 3.0d / 2.0d;
                        data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                    }
                }
            } else {
                k = 0;
                // After a high bit, t continues from near π down to low. After a low bit, the
                // phase starts at π/2 and falls about π from high to low.
                if (bitIndex != 0 && bitIndex % 12 != 0) {
                    if (bits[bitIndex - 1] == this.highLevel) {
                        for (k = 0; k < this.samplesPerBit / 3; k++) {
                            t += step * 3.0d / 2.0d;
                            data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                        }
                    } else {
                        double localPhase;
                        for (k = 0, localPhase = 1.5707963267948966d; k < this.samplesPerBit / 3; k++) {
                            localPhase += step * 2.0d * 3.0d / 2.0d;
                            data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(localPhase));
                        }
                    }
                }

                for (; k < this.samplesPerBit * 2 / 3; k++) {
                    data[pos++] = this.lowLevel;
                }

                // Toward a high bit the last third climbs half a swing to mid. Toward a low bit it
                // swings about π up to high, so two lows meet at a high bump. At a frame or
                // message end it stays low.
                t = 4.71238898038469d;
                if (bitIndex != bits.length - 1 && bitIndex % 12 != 11) {
                    if (bits[bitIndex + 1] == this.highLevel) {
                        t = 4.71238898038469d;
                        for (; k < this.samplesPerBit; k++) {
                            t += step * 3.0d / 2.0d;
                            data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                        }
                    } else {
                        for (; k < this.samplesPerBit; k++) {
                            t += step * 2.0d * 3.0d / 2.0d;
                            data[pos++] = (short) (mid + (this.highLevel - mid) * Math.sin(t));
                        }
                    }
                } else {
                    for (; k < this.samplesPerBit; k++) {
                        data[pos++] = this.lowLevel;
                    }
                    t = 4.71238898038469d;
                }
            }
        }

        return data;
    }
}
