package com.fenvabex.example;

import android.app.Activity;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

/**
 * As the device's microphone (example/talking.txt): from the start of each recording, someone
 * speaks for 2 s (a 220 Hz voice in syllables), the room is quiet for 1 s, someone blows into the
 * microphone for 3 s, then the room stays quiet (low noise). Samples come in real time, as a
 * microphone gives them.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static AudioRecord recording;
    private static Microphone heard;

    private final int rate;
    private final Random noise = new Random(1);
    private long given;
    private long started;

    private Microphone(int rate) {
        this.rate = rate;
    }

    public static void run(Activity activity) {
        ShadowAudioRecord.setSourceProvider(record -> {
            // The same AudioRecord keeps its Microphone, so time runs on across reads. A new
            // recording starts again at 0 s.
            if (record != recording) {
                recording = record;
                heard = new Microphone(record.getSampleRate());
            }
            return heard;
        });
        System.out.println("microphone: a voice for 2 s, quiet 1 s, blowing for 3 s, then quiet");
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        // Real time starts at the first read, not when the source was made.
        if (started == 0) {
            started = System.currentTimeMillis();
        }
        // Sample time comes from the count given, e.g. at 16000 Hz sample 8000 is at 0.5 s.
        for (int i = 0; i < size; i++, given++) {
            double t = given / (double) rate;
            // Seeded noise, so each run hears the same samples.
            double sample = noise.nextGaussian() * 100;
            if (t < 2) {
                // |sin(3πt)| peaks every 1/3 s: six syllables over the two seconds.
                double syllables = Math.abs(Math.sin(Math.PI * 3 * t));
                sample += 6000 * syllables * (Math.sin(2 * Math.PI * 220 * t) + 0.5 * Math.sin(2 * Math.PI * 440 * t));
            } else if (t >= 3 && t < 6) {
                // Replaces the voice's noise: wide noise, 120 times the quiet level, heard as
                // blowing.
                sample = noise.nextGaussian() * 12000;
            }
            // Clamped to the 16-bit range, since loud noise can pass ±32767.
            buffer[offset + i] = (short) Math.max(-32768, Math.min(32767, sample));
        }
        // When the samples given reach past the time passed, it sleeps. E.g. 16000 samples at
        // 16000 Hz return about 1 s after the first read.
        long wait = started + given * 1000 / rate - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupted read gives 0 samples, though the buffer was already filled.
                return 0;
            }
        }
        return size;
    }
}
