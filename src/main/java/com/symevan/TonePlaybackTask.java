/*
 * Feeds the ToneGenerator's AudioTrack on its own thread while playing stays true. Each pass takes
 * one queued waveform, or the silence buffer when the queue is empty. Afterwards it stops the
 * track and sets finished, and the caller must set playing to true before running it.
 */
package com.symevan;

public final class TonePlaybackTask implements Runnable {
    private ToneGenerator generator;

    public TonePlaybackTask(ToneGenerator generator) {
        this.generator = generator;
    }

    @Override
    public final void run() {
        this.generator.audioTrack.play();
        short[] buffer = null;

        while (this.generator.playing) {
            try {
                // Get next audio data from queue
                synchronized (this.generator.sendQueue) {
                    // The emptiness check and the removal run under the list's own lock, so no
                    // other holder of that lock can take the item in between.
                    if (!this.generator.sendQueue.isEmpty()) {
                        buffer = (short[]) this.generator.sendQueue.remove(0);
                    }
                }

                if (buffer == null) {
                    buffer = this.generator.silenceBuffer;
                }

                int len = buffer.length;
                int pos;
                // Writes full chunks while more than a chunk remains, then the tail. With a chunk
                // of 1000 and 2500 samples, it writes at 0 and 1000, then 500 at 2000. Exact
                // multiples end with a full chunk.
                for (pos = 0; this.generator.minBufferSize + pos < len; pos = this.generator.minBufferSize + pos) {
                    this.generator.audioTrack.write(buffer, pos, this.generator.minBufferSize);
                }

                if (this.generator.minBufferSize + pos == len) {
                    this.generator.audioTrack.write(buffer, pos, this.generator.minBufferSize);
                } else {
                    this.generator.audioTrack.write(buffer, pos, len - pos);
                }

                buffer = null;
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            if (this.generator.audioTrack != null) {
                this.generator.audioTrack.stop();
            }
        } catch (Exception e) {
            // ignore
        }

        this.generator.finished = true;
    }
}
