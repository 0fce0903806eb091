package com.lansosdk.box;

import java.util.concurrent.TimeUnit;

/**
 * Feeds an AudioLine's queued frames to its encoder until stop() gives back the semaphore's permit,
 * then what is left in the queue. The permit, not the recording flag, ends it: start() starts this
 * thread before it sets the flag.
 */
public class AudioWriterThread extends Thread {
    private final AudioLine line;

    public AudioWriterThread(AudioLine line) {
        super("AudioWriterThread");
        this.line = line;
    }

    @Override
    public void run() {
        // The thread first waits for one permit. After that, the loop below ends only when stop()
        // releases another.
        line.semaphore.acquireUninterruptibly();
        try {
            while (!line.semaphore.tryAcquire()) {
                // The timed poll rechecks the permit every 10 ms even when no frames arrive.
                AudioFrame frame = line.dataQueue.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    write(frame);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AudioFrame frame;
        // Frames queued before stop() or an interrupt are still written, without waiting for more.
        while ((frame = line.dataQueue.poll()) != null) {
            write(frame);
        }
    }

    private void write(AudioFrame frame) {
        GlUtils encoder = line.encoder;
        // While there is no encoder, frames are dropped.
        if (encoder != null) {
            encoder.encode(frame.data);
        }
    }
}
