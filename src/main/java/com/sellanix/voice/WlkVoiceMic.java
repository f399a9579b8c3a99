/*
 * Captures mono 16-bit microphone audio into a ring buffer that callers drain at their own pace.
 * start() first stops any earlier session, tries sample rates in order until an AudioRecord
 * initializes, attaches echo cancellation, noise suppression and gain control (enabled or
 * explicitly disabled), sizes a four-second ring and launches a daemon thread running pump().
 * pump() appends chunks under lock, overwriting the oldest samples when full, while read() removes
 * the oldest samples under the same lock. stop() ends the thread, releases the effects and
 * recorder, and empties the ring.
 */
package com.sellanix.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public final class WlkVoiceMic {

    /**
     * Guards ringBuffer, head and count, which the pump thread and read() callers share; it is
     * separate from the instance monitor held by start and stop.
     */
    private final Object lock = new Object();
    private AudioRecord record;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private Thread thread;
    /**
     * Volatile so the pump loop sees the false written by stop() on another thread.
     */
    private volatile boolean running;

    private short[] ringBuffer;
    /**
     * head indexes the oldest unread sample; count is the number buffered, never above
     * ringBuffer.length.
     */
    private int head, count;
    private int sampleRate;

    /** Приоритетные частоты: сначала идёт предпочтительная, затем список хардварных стандартов. */
    public synchronized int start(int preferredRate) {
        // Same as the two-argument form with all three effects enabled where available.
        return start(preferredRate, true);
    }

    public synchronized int start(int preferredRate, boolean enableDsp) {
        // Releases any previous recorder, effects and thread so record is null before the rate
        // search.
        stop();
        int[] order = (preferredRate > 0)
                ? new int[]{preferredRate, 48000, 44100, 16000}
                : new int[]{48000, 44100, 16000};
        for (int sr : order) {
            int minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBuf <= 0) continue;
            // Example: at 48000 Hz with a minBuf of 3840 bytes, max(15360, 96000) gives 96000
            // bytes, about one second of 16-bit mono.
            int bufferBytes = Math.max(minBuf * 4, sr * 2);
            AudioRecord ar;
            try {
                ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            } catch (Exception ignored) {
                continue;
            }
            // A recorder that constructs without throwing can still be uninitialized; it is
            // released and the next rate is tried.
            if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                record = ar;
                sampleRate = sr;
                break;
            }
            ar.release();
        }
        // 0 means no rate could be opened.
        if (record == null) return 0;

        int session = record.getAudioSessionId();
        if (enableDsp) {
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(session);
                    if (echoCanceler != null) echoCanceler.setEnabled(true);
                }
            } catch (Exception ignored) {}
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(session);
                    if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
                }
            } catch (Exception ignored) {}
            try {
                if (AutomaticGainControl.isAvailable()) {
                    gainControl = AutomaticGainControl.create(session);
                    if (gainControl != null) gainControl.setEnabled(true);
                }
            } catch (Exception ignored) {}
        } else {
            // With DSP off, each effect is still created and set disabled, then kept so the
            // is*Enabled queries report it and stop() releases it.
            try {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(session);
                if (aec != null) { aec.setEnabled(false); echoCanceler = aec; }
            } catch (Exception ignored) {}
            try {
                NoiseSuppressor ns = NoiseSuppressor.create(session);
                if (ns != null) { ns.setEnabled(false); noiseSuppressor = ns; }
            } catch (Exception ignored) {}
            try {
                AutomaticGainControl agc = AutomaticGainControl.create(session);
                if (agc != null) { agc.setEnabled(false); gainControl = agc; }
            } catch (Exception ignored) {}
        }

        // ~4 секунды буфера под вход
        int ringSamples = sampleRate * 4;
        // Holds four seconds of samples, e.g. 192000 shorts at 48000 Hz.
        ringBuffer = new short[ringSamples];
        head = 0; count = 0;

        try {
            record.startRecording();
        } catch (Exception e) {
            // stop() releases the recorder and effects; 0 is the same failure value as above.
            stop();
            return 0;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            stop();
            return 0;
        }

        running = true;
        thread = new Thread(new Runnable() {
            @Override public void run() { pump(); }
        }, "WlkVoiceMic");
        // Daemon so the capture thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        // Returns the rate actually opened, which may differ from preferredRate.
        return sampleRate;
    }

    private void pump() {
        // ~40 мс чанками
        int chunk = Math.max(1, sampleRate / 25);
        short[] tmp = new short[chunk];
        while (running) {
            // Read into a local so a stop() that nulls the field ends the loop instead of
            // dereferencing null.
            AudioRecord ar = record;
            if (ar == null) break;
            int n = ar.read(tmp, 0, tmp.length);
            if (n > 0) {
                synchronized (lock) {
                    int cap = ringBuffer.length;
                    for (int i = 0; i < n; i++) {
                        // Writes at the tail; once full, count stays at cap and head advances,
                        // dropping the oldest sample.
                        ringBuffer[(head + count) % cap] = tmp[i];
                        if (count < cap) count++;
                        else head = (head + 1) % cap;
                    }
                }
            } else if (n == AudioRecord.ERROR_INVALID_OPERATION || n == AudioRecord.ERROR_DEAD_OBJECT) {
                // Other non-positive results loop and read again; only these two errors end the
                // thread.
                break;
            }
        }
    }

    /** Прочитать до maxSamples mono-сэмплов (16 бит). Возвращает фактически доступное. */
    public short[] read(int maxSamples) {
        synchronized (lock) {
            // Before any start() has sized the ring there is nothing to return.
            if (ringBuffer == null) return new short[0];
            // A negative maxSamples yields an empty array; fewer than requested are returned when
            // the ring holds less.
            int take = Math.min(count, Math.max(0, maxSamples));
            short[] out = new short[take];
            int cap = ringBuffer.length;
            for (int i = 0; i < take; i++) {
                out[i] = ringBuffer[(head + i) % cap];
            }
            // Advances past the consumed samples so they are not returned again.
            head = (head + take) % cap;
            count -= take;
            return out;
        }
    }

    public int getSampleRate() { return sampleRate; }

    public boolean isAecEnabled() {
        // False when the effect is absent or querying it throws.
        try { return echoCanceler != null && echoCanceler.getEnabled(); } catch (Exception e) { return false; }
    }
    public boolean isNsEnabled() {
        try { return noiseSuppressor != null && noiseSuppressor.getEnabled(); } catch (Exception e) { return false; }
    }
    public boolean isAgcEnabled() {
        try { return gainControl != null && gainControl.getEnabled(); } catch (Exception e) { return false; }
    }

    public synchronized void stop() {
        running = false;
        Thread t = thread;
        if (t != null) {
            // Waits at most 300 ms, then continues releasing whether or not the thread has ended.
            try { t.join(300); } catch (InterruptedException ignored) {}
            thread = null;
        }
        if (echoCanceler != null) {
            try { echoCanceler.release(); } catch (Exception ignored) {}
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            try { noiseSuppressor.release(); } catch (Exception ignored) {}
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            try { gainControl.release(); } catch (Exception ignored) {}
            gainControl = null;
        }
        if (record != null) {
            // The recorder is released after the effects bound to its session.
            try { record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
            record = null;
        }
        synchronized (lock) {
            // The array is kept; the next start() allocates a fresh one.
            head = 0; count = 0;
        }
    }
}
