package com.telnevel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Retro sound, made in code like the art: every effect is a short tone, sweep or noise burst
 * synthesised from one row of {@link #SFX}, and the two music loops are note tables. All of it
 * plays through {@link AudioTrack}; the game ships no sound files.
 */
public final class SoundManager {
    /**
     * The one sample rate for all synthesis and for every track.
     */
    private static final int RATE = 22050;
    private static final int SQUARE = 0, TRIANGLE = 1, NOISE = 2;

    /** One row per sound id (World.SFX_*): wave, start Hz, end Hz, ms, volume. */
    private static final float[][] SFX = {
        {SQUARE, 880, 1320, 90, 0.35f},      //  0 pickup
        {SQUARE, 1320, 1760, 70, 0.3f},      //  1 coin / star
        {TRIANGLE, 520, 1040, 110, 0.45f},   //  2 near miss (pitched by the chain)
        {NOISE, 400, 80, 380, 0.6f},         //  3 hit
        {TRIANGLE, 330, 990, 220, 0.4f},     //  4 shield
        {SQUARE, 660, 660, 30, 0.25f},       //  5 click
        {SQUARE, 440, 110, 700, 0.4f},       //  6 game over
        {TRIANGLE, 660, 165, 400, 0.4f},     //  7 slow-mo
        {SQUARE, 1200, 300, 160, 0.35f},     //  8 cannon bolt
        {NOISE, 900, 200, 120, 0.45f},       //  9 boss hit
        {NOISE, 300, 40, 900, 0.6f},         // 10 boss down
        {SQUARE, 440, 880, 450, 0.35f},      // 11 warning
        {TRIANGLE, 523, 1046, 600, 0.45f},   // 12 win
        {SQUARE, 784, 1568, 260, 0.3f},      // 13 reward
        {TRIANGLE, 392, 1568, 380, 0.4f},    // 14 unlock
        {SQUARE, 180, 120, 180, 0.3f},       // 15 denied
        {SQUARE, 660, 1980, 300, 0.35f},     // 16 combo
        {TRIANGLE, 1046, 2093, 140, 0.35f},  // 17 star pop
        {NOISE, 1500, 300, 260, 0.45f},      // 18 shield break
        {SQUARE, 988, 988, 60, 0.3f},        // 19 revive countdown
        {TRIANGLE, 262, 1046, 350, 0.45f},   // 20 go
        {NOISE, 2000, 1000, 500, 0.35f},     // 21 laser
        {SQUARE, 220, 660, 500, 0.4f},       // 22 phase / zone banner
        {TRIANGLE, 784, 1568, 500, 0.45f},   // 23 record
        {TRIANGLE, 659, 1318, 300, 0.4f},    // 24 mission
        {TRIANGLE, 1046, 2093, 700, 0.4f},   // 25 perfect
        {NOISE, 3000, 600, 90, 0.3f},        // 26 zap
        {SQUARE, 1760, 1760, 35, 0.25f},     // 27 tick
    };

    /** Music loops as semitones above 220 Hz, one note per step: the menu/run tune, then the boss tune. */
    private static final int[][] TUNES = {
        {0, 7, 12, 7, 3, 10, 15, 10, 5, 12, 17, 12, 7, 14, 19, 14},
        {0, 0, 12, 0, 1, 1, 13, 1, 0, 0, 12, 0, -2, -2, 10, -2},
    };
    /**
     * Rows match TUNES by index: wave, note length in ms, volume.
     */
    private static final float[][] TUNE_STYLE = {{TRIANGLE, 140, 0.18f}, {SQUARE, 110, 0.12f}};

    /** The SOUND FX setting: off silences the effects. */
    public volatile boolean on = true;
    /** The music setting: the loops play only while it holds. */
    public volatile boolean musicOn = true;

    private final Random rng = new Random();
    /**
     * Eight voices are reused in turn, so a ninth sound releases the oldest, cutting it off if it
     * still plays.
     */
    private final AudioTrack[] voices = new AudioTrack[8];
    private int nextVoice = 0;
    private boolean musicActive = false, bossActive = false;
    private AudioTrack music;
    /** The loop playing now: -1 none, else an index into TUNES. */
    int tune = -1;

    public SoundManager(Context ctx) { }

    public void play(int id) {
        playPitch(id, 1f);
    }

    /** Plays sound {@code id} with every frequency raised by {@code pitch}. */
    public synchronized void playPitch(int id, float pitch) {
        // An id outside SFX is ignored.
        if (!on || id < 0 || id >= SFX.length) return;
        float[] s = SFX[id];
        // Releases the old track before its slot is reused.
        if (voices[nextVoice] != null) voices[nextVoice].release();
        // pitch scales both ends of the sweep. For example, 1.5 on the pickup sweeps 1320 to 1980
        // Hz.
        voices[nextVoice] = start(synth((int) s[0], s[1] * pitch, s[2] * pitch, s[3], s[4]), false);
        nextVoice = (nextVoice + 1) % voices.length;
    }

    public synchronized void setMusicActive(boolean active) {
        musicActive = active;
        updateMusic();
    }

    public synchronized void setBossActive(boolean active) {
        bossActive = active;
        updateMusic();
    }

    public synchronized void release() {
        for (int i = 0; i < voices.length; i++) {
            if (voices[i] != null) voices[i].release();
            voices[i] = null;
        }
        if (music != null) music.release();
        music = null;
        tune = -1;
    }

    private void updateMusic() {
        // The boss tune plays only while music is active and on; a change to musicOn takes effect
        // at the next setMusicActive or setBossActive.
        int want = musicActive && musicOn ? (bossActive ? 1 : 0) : -1;
        // The wanted tune is already playing, so it is kept rather than restarted.
        if (want == tune) return;
        if (music != null) music.release();
        music = null;
        tune = want;
        if (want < 0) return;
        float[] st = TUNE_STYLE[want];
        int[] notes = TUNES[want];
        // Samples per note: 22050 * 140 / 1000 = 3087 for the menu tune, and 2425 for the boss
        // tune.
        int step = (int) (RATE * st[1] / 1000f);
        short[] pcm = new short[step * notes.length];
        for (int i = 0; i < notes.length; i++) {
            // Equal temperament above 220 Hz: 12 gives 440 Hz, and 7 gives about 329.6 Hz.
            float f = 220f * (float) Math.pow(2, notes[i] / 12.0);
            // synth returns exactly step samples here, since it rounds the same way, so each note
            // fills its slot.
            System.arraycopy(synth((int) st[0], f, f, st[1], st[2]), 0, pcm, i * step, step);
        }
        music = start(pcm, true);
    }

    /** One sound: a square, triangle or sample-and-hold noise wave swept from f0 to f1, fading out. */
    private short[] synth(int wave, float f0, float f1, float ms, float vol) {
        // At least one sample, so even a zero-length row makes a track.
        int n = Math.max(1, (int) (RATE * ms / 1000f));
        short[] out = new short[n];
        double phase = 0;
        // Noise holds one random level until the phase wraps, so the frequency sets how often the
        // level changes.
        float hold = rng.nextFloat() * 2f - 1f;
        for (int i = 0; i < n; i++) {
            float u = i / (float) n;
            // The frequency slides linearly from f0 to f1 across the sound.
            double next = phase + (f0 + (f1 - f0) * u) / RATE;
            float v;
            if (wave == NOISE) {
                if (next >= 1) hold = rng.nextFloat() * 2f - 1f;
                v = hold;
            } else if (wave == SQUARE) {
                v = phase < 0.5 ? 1f : -1f;
            } else {
                // The triangle follows the phase: 1 at phase 0 and -1 at 0.5.
                v = (float) (4 * Math.abs(phase - 0.5) - 1);
            }
            phase = next % 1.0;
            // Fades linearly to silence; with vol <= 1 the product stays within the short range.
            out[i] = (short) (v * vol * (1f - u) * 32767);
        }
        return out;
    }

    /** Plays 16-bit mono samples once, or looped; null when the device gives no track. */
    private AudioTrack start(short[] pcm, boolean loop) {
        try {
            AudioTrack t = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build(),
                    new AudioFormat.Builder().setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    pcm.length * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
            // Two bytes per sample in native order, as ENCODING_PCM_16BIT expects.
            ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
            b.asShortBuffer().put(pcm);
            t.write(b, pcm.length * 2, AudioTrack.WRITE_BLOCKING);
            // Mono gives one frame per sample, so the loop end is pcm.length; -1 loops forever.
            if (loop) t.setLoopPoints(0, pcm.length, -1);
            t.play();
            return t;
        } catch (RuntimeException e) {
            return null; // no audio output: the game plays on silently
        }
    }
}
