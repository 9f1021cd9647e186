/*
 * Runs the capture loop on its own thread. It starts whichever decoders exist, starts the
 * recorder, and, while recording stays true, feeds each block it reads to the decoders. All state
 * is shared through AudioCapture's public fields, so the caller must set recording to true before
 * running the task, or the loop body never runs. On exit it stops the recorder first, then the
 * decoders, and it sets finished in every case, even when the recorder never initialized.
 */
package com.symevan;

import android.media.AudioRecord;

public final class AudioCaptureTask implements Runnable {
    private AudioCapture capture;

    public AudioCaptureTask(AudioCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void run() {
        // Urgent audio priority, so reads keep pace with the recorder.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] buffer = new short[this.capture.bufferSize];

        // An unusable recorder skips all work, but control still falls through to set finished at
        // the end.
        if (this.capture.audioRecord == null || this.capture.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Recorder is not initialized
        } else {
            if (this.capture.primaryDecoder != null) {
                this.capture.primaryDecoder.start();
            }

            if (this.capture.secondaryDecoder != null) {
                this.capture.secondaryDecoder.start();
            }

            this.capture.audioRecord.startRecording();

            while (this.capture.recording) {
                try {
                    // Once one decoder returns true from isComplete while the other still exists,
                    // the other is released and nulled, so later reads feed only the decoder that
                    // completed.
                    if (this.capture.primaryDecoder != null && this.capture.primaryDecoder.isComplete() && this.capture.secondaryDecoder != null) {
                        this.capture.secondaryDecoder.release();
                        this.capture.secondaryDecoder = null;
                    } else if (this.capture.secondaryDecoder != null && this.capture.secondaryDecoder.isComplete() && this.capture.primaryDecoder != null) {
                        this.capture.primaryDecoder.release();
                        this.capture.primaryDecoder = null;
                    }

                    // Read audio samples
                    int read = this.capture.audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        // Copies exactly the samples read into a fresh array, because buffer is
                        // overwritten by the next read.
                        short[] samples = new short[read];
                        System.arraycopy(buffer, 0, samples, 0, read);

                        if (this.capture.primaryDecoder != null) {
                            this.capture.primaryDecoder.addSamples(samples);
                        }

                        if (this.capture.secondaryDecoder != null) {
                            this.capture.secondaryDecoder.addSamples(samples);
                        }
                    }

                    // Set after every pass, even one that read nothing, so reading becomes true
                    // after the first pass and is cleared only after the loop ends.
                    this.capture.reading = true;
                } catch (Exception e) {
                    // Errors are ignored and the loop retries while the recorder is still
                    // initialized; once it is null or uninitialized, the loop ends.
                    if (this.capture.audioRecord == null || this.capture.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        break;
                    }
                }
            }

            this.capture.reading = false;

            try {
                if (this.capture.audioRecord != null) {
                    this.capture.audioRecord.stop();
                }
            } catch (Exception e) {
                // ignore
            }

            try {
                if (this.capture.secondaryDecoder != null) {
                    this.capture.secondaryDecoder.stop();
                }
            } catch (Exception e) {
                // ignore
            }

            try {
                if (this.capture.primaryDecoder != null) {
                    this.capture.primaryDecoder.stop();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        this.capture.finished = true;
    }
}
