/*
 * Robolectric tests for WlkVoiceMic. The feed helper makes the shadow microphone serve a fixed
 * sample array and opens a latch once the array runs dry, so each test can start the mic and wait
 * until the pump has taken everything. Then the test checks what read returns. ramp builds
 * counting sequences, so reordering or dropped samples show up in array comparisons. tearDown
 * stops the mic after every test.
 */
package com.sellanix.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.AudioEffect;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WlkVoiceMicTest {
    private final WlkVoiceMic mic = new WlkVoiceMic();

    @After
    public void tearDown() {
        mic.stop();
    }

    /** Registers echo cancellation, noise suppression and gain control as a device would have them. */
    static void addEffects() {
        // Registers one pre-processing descriptor per effect type, each with a fresh random
        // implementation UUID.
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS,
                AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "fx", "test"));
        }
    }

    /** Makes the microphone hand out the samples; the latch opens on the first read after them. */
    private static CountDownLatch feed(short[] samples) {
        CountDownLatch drained = new CountDownLatch(1);
        // A one-element array lets the anonymous source advance the read position.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int n = Math.min(size, samples.length - pos[0]);
                // Every empty read counts the latch down, which is harmless after the first. The 1
                // ms sleep keeps the pump from spinning on a dry source.
                if (n == 0) {
                    drained.countDown();
                    try { Thread.sleep(1); } catch (InterruptedException ignored) {}
                    return 0;
                }
                System.arraycopy(samples, pos[0], buf, off, n);
                pos[0] += n;
                return n;
            }
        });
        return drained;
    }

    private static short[] ramp(int from, int n) {
        short[] s = new short[n];
        // Values wrap past 32767 through the short cast, but up to 65536 samples stay distinct.
        for (int i = 0; i < n; i++) s[i] = (short) (from + i);
        return s;
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("pump thread did not drain the microphone", latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void capturesAndReadsOldestSamplesInOrder() throws Exception {
        // A read before start yields an empty array.
        assertEquals(0, mic.read(10).length);
        CountDownLatch drained = feed(ramp(0, 1000));
        assertEquals(16000, mic.start(16000));
        await(drained);

        assertArrayEquals(ramp(0, 600), mic.read(600));
        // Asks for 600 but only 400 remain, so the shorter remainder comes back; a negative count
        // then yields nothing.
        assertArrayEquals(ramp(600, 400), mic.read(600));
        assertEquals(0, mic.read(-1).length);
    }

    @Test
    public void fallsBackToHardwareRateWhenPreferredCannotOpen() {
        // Neither rate 1 nor rate 0 opens, and the test expects 48000 in both cases.
        assertEquals(48000, mic.start(1));
        assertEquals(48000, mic.getSampleRate());
        assertEquals(48000, mic.start(0));
    }

    @Test
    public void enablesVoiceEffectsOrCreatesThemDisabled() {
        addEffects();
        mic.start(16000);
        assertTrue(mic.isAecEnabled() && mic.isNsEnabled() && mic.isAgcEnabled());

        // Restarting with effects turned off leaves all three reported as disabled, even though
        // the device has them.
        mic.start(16000, false);
        assertFalse(mic.isAecEnabled() || mic.isNsEnabled() || mic.isAgcEnabled());
    }

    @Test
    public void reportsEffectsOffWhenDeviceHasNone() {
        mic.start(16000);
        assertFalse(mic.isAecEnabled() || mic.isNsEnabled() || mic.isAgcEnabled());
    }

    @Test
    public void overflowDropsOldestAndKeepsNewestFourSeconds() throws Exception {
        // Feeds 65500 samples into a four-second buffer at 16000 Hz (64000 samples), so the first
        // 1500 should be dropped.
        CountDownLatch drained = feed(ramp(0, 16000 * 4 + 1500));
        mic.start(16000);
        await(drained);

        assertArrayEquals(ramp(1500, 16000 * 4), mic.read(Integer.MAX_VALUE));
    }

    @Test
    public void stopEmptiesRingAndRestartCapturesAgain() throws Exception {
        CountDownLatch drained = feed(ramp(0, 500));
        mic.start(16000);
        await(drained);
        mic.stop();
        assertEquals(0, mic.read(500).length);

        // The ramp starts at 7 so that any sample left over from the first run would fail the
        // comparison.
        drained = feed(ramp(7, 300));
        mic.start(16000);
        await(drained);
        assertArrayEquals(ramp(7, 300), mic.read(500));
    }
}
