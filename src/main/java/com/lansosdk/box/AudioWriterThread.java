package com.lansosdk.box;

import java.util.concurrent.TimeUnit;

/** Feeds an AudioLine's queued frames to its encoder while it records, then what is left in the queue. */
public class AudioWriterThread extends Thread {
    private final AudioLine line;

    public AudioWriterThread(AudioLine line) {
        super("AudioWriterThread");
        this.line = line;
    }

    @Override
    public void run() {
        try {
            while (line.recording.get()) {
                AudioFrame frame = line.dataQueue.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    write(frame);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AudioFrame frame;
        while ((frame = line.dataQueue.poll()) != null) {
            write(frame);
        }
    }

    private void write(AudioFrame frame) {
        GlUtils encoder = line.encoder;
        if (encoder != null) {
            encoder.encode(frame.data);
        }
    }
}
