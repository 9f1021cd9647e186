/*
 * Sets up microphone capture for AudioCaptureTask: it picks one decoder from the key mode and
 * sample rate, sizes the buffer, and opens a mono 16-bit AudioRecord. The volatile flags are
 * shared with the capture thread, which reads recording and sets reading and finished.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioCapture {
    public DataParser primaryDecoder;
    public DataParser secondaryDecoder;
    public volatile boolean recording = false;
    public volatile boolean finished = false;
    public volatile boolean reading = false;
    private int sampleRate = 0;
    public AudioRecord audioRecord;
    int bufferSize = 0;

    public AudioCapture(SwipeHandler device, int sampleRate, short threshold, String format, int reserved, boolean keyMode) {
        this.sampleRate = sampleRate;
        // Key mode, or any rate of 16000 and up, gets a mode-2 primary decoder, and lower rates
        // get only a mode-6 secondary decoder, so the constructor sets exactly one of the two.
        if (keyMode) {
            this.primaryDecoder = new DataParser(device, 2, this.sampleRate, threshold, format);
        } else if (this.sampleRate >= 16000) {
            this.primaryDecoder = new DataParser(device, 2, this.sampleRate, threshold, format);
        } else {
            this.secondaryDecoder = new DataParser(device, 6, this.sampleRate, threshold, format);
        }

        this.bufferSize = keyMode ? 4096 : 2048;

        try {
            // A non-positive result means the rate is unsupported, and then audioRecord stays null.
            int minSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The size is raised to the minimum when below it and doubled when equal to it. For
            // example, a 3584 minimum turns 2048 into 3584, and a 2048 minimum turns 2048 into
            // 4096.
            if (minSize > 0) {
                if (this.bufferSize < minSize) {
                    this.bufferSize = minSize;
                } else if (this.bufferSize == minSize) {
                    this.bufferSize = minSize * 2;
                }

                this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
                // A recorder that fails to initialize is released but left in the field, and
                // AudioCaptureTask's state check then skips capture.
                if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    this.audioRecord.release();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
