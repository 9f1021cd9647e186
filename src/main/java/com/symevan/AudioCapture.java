package com.symevan;

import android.media.AudioRecord;

/**
 * Owns the recorder and one or two decoders. The secondary decoder is used only below 16 kHz
 * without keyMode.
 */
public final class AudioCapture {
    public DataParser primaryDecoder;
    public DataParser secondaryDecoder;
    public volatile boolean recording = false;
    public volatile boolean finished = false;
    public volatile boolean reading = false;
    private int sampleRate = 0;
    public AudioRecord audioRecord;
    int bufferSize = 0;

    public AudioCapture(SwipeHandler device, int sampleRate, short threshold, String str, int reserved, boolean keyMode) {
        this.sampleRate = sampleRate;
        if (keyMode) {
            this.primaryDecoder = new DataParser(device, 2, this.sampleRate, threshold, str);
        } else if (this.sampleRate >= 16000) {
            this.primaryDecoder = new DataParser(device, 2, this.sampleRate, threshold, str);
        } else {
            this.secondaryDecoder = new DataParser(device, 6, this.sampleRate, threshold, str);
        }

        // keyMode reads larger blocks. Either size is later raised to meet the platform minimum.
        this.bufferSize = keyMode ? 4096 : 2048;

        try {
            // Mono 16-bit PCM. A non-positive result means the rate is unsupported, and then
            // audioRecord stays null.
            int minSize = AudioRecord.getMinBufferSize(this.sampleRate, 16, 2);
            if (minSize > 0) {
                if (this.bufferSize < minSize) {
                    this.bufferSize = minSize;
                } else if (this.bufferSize == minSize) {
                    // If the requested size equals the minimum, it is doubled so the recorder has
                    // headroom above the bare minimum.
                    this.bufferSize = minSize * 2;
                }

                this.audioRecord = new AudioRecord(1, this.sampleRate, 16, 2, this.bufferSize);
                // A recorder that failed to initialize is released but kept, so callers must check
                // getState() before using it.
                if (this.audioRecord.getState() != 1) {
                    this.audioRecord.release();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
