/*
 * Feeds a raw 16-bit little-endian mono file to Robolectric's shadow microphone and runs
 * WlkVoiceMic over it, with or without the voice effects. Whatever the mic hands back is written
 * to another file in the same sample format. The source serves one chunk per 40 ms call, while the
 * test thread polls every 100 ms. The volatile fileDone flag lets the test thread see when the
 * file has run out.
 */
package com.sellanix.voice;

import android.media.AudioRecord;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the game's part with a raw 16-bit little-endian mono file as the microphone:
 * mvn -B test -Dtest=MicFileExample -Din=speech.raw -Dout=captured.raw -Drate=16000 -Ddsp=true
 */
@RunWith(RobolectricTestRunner.class)
public class MicFileExample {
    /**
     * Set by the thread calling the shadow source and read by the test thread, so it must be
     * volatile for the loop to see it.
     */
    private volatile boolean fileDone;

    @Test
    public void captureFile() throws Exception {
        ShortBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("in"))))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                if (!file.hasRemaining()) {
                    fileDone = true;
                    // Once the file is exhausted, every further call sets the flag and returns
                    // this error code instead of samples.
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                // The pump asks for 40 ms at the opened rate, so one chunk every 40 ms keeps real time.
                try { Thread.sleep(40); } catch (InterruptedException ignored) {}
                // The last chunk may be short: with 1000 samples left and a 640-sample request (40
                // ms at 16000 Hz), calls return 640 and then 360.
                int n = Math.min(size, file.remaining());
                file.get(buf, off, n);
                return n;
            }
        });
        WlkVoiceMicTest.addEffects();

        WlkVoiceMic mic = new WlkVoiceMic();
        // The rate falls back to 16000 and dsp to true when the properties are absent; "in" and
        // "out" have no defaults and must be given.
        int rate = mic.start(Integer.getInteger("rate", 16000),
                Boolean.parseBoolean(System.getProperty("dsp", "true")));
        System.out.println("rate " + rate + ", aec " + mic.isAecEnabled() + ", ns " + mic.isNsEnabled()
                + ", agc " + mic.isAgcEnabled());

        long samples = 0;
        try (OutputStream out = new FileOutputStream(System.getProperty("out"))) {
            boolean done;
            short[] got;
            do {
                Thread.sleep(100);
                // The flag is sampled before the read, so the loop ends only when a read made
                // after the file ran out comes back empty.
                done = fileDone;
                got = mic.read(Integer.MAX_VALUE);
                // Two bytes per sample, little-endian, to match the input format.
                ByteBuffer bytes = ByteBuffer.allocate(got.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(got);
                out.write(bytes.array());
                samples += got.length;
            } while (!done || got.length > 0);
        }
        System.out.println("samples " + samples);
        mic.stop();
    }
}
