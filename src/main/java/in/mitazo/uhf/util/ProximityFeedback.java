/*
 * Runs a pulse loop on the main looper that beeps and vibrates faster as the tag gets closer.
 * start() creates the tone and posts the first tick. update() stores the latest Proximity, and
 * each tick reads it to choose the tone, pulse length and delay before the next tick. stop()
 * cancels the loop and frees the tone.
 */
package in.mitazo.uhf.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.Proximity;

/**
 * Distance-aware feedback: a pulse loop whose rate ramps with signal.
 * Closer = faster pulses, each with its own tone.
 */
public class ProximityFeedback {
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final Prefs prefs;
    private Vibrator vib;
    private ToneGenerator tone;
    /**
     * Volatile because update() may be called off the main thread, while tick reads it on the main
     * looper.
     */
    private volatile Proximity current;
    private boolean running;

    public ProximityFeedback(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new Prefs(this.ctx);
        this.vib = Feedback.vibrator(this.ctx);
    }

    public void start() {
        if (running) return;
        running = true;
        // If the tone cannot be created it stays null, so ticks skip the beep but still vibrate.
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90); } catch (Throwable ignored) {}
        h.post(tick);
    }

    public void update(Proximity p) { current = p; }
    public void stop() {
        running = false;
        h.removeCallbacks(tick);
        // Callbacks are removed first so a queued tick cannot run against the released tone.
        if (tone != null) { try { tone.release(); } catch (Throwable ignored) {} tone = null; }
        current = null;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops a tick that was already dequeued when stop() ran.
            if (!running) return;
            Proximity p = current;
            if (p != null) {
                if (prefs.isBeep() && tone != null) {
                    try { tone.startTone(pitch(p), 55); } catch (Throwable ignored) {}
                }
                if (prefs.isVibrate() && vib != null && vib.hasVibrator()) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vib.vibrate(VibrationEffect.createOneShot(pulse(p), 255));  // max amplitude
                        } else {
                            vibrateLegacy(pulse(p));
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // Reschedules even with no reading, so the loop keeps polling every 350 ms until
            // update() supplies one.
            h.postDelayed(this, interval(p));
        }
    };

    @SuppressWarnings("deprecation")
    private void vibrateLegacy(long ms) { vib.vibrate(ms); }

    /**
     * Closer means shorter gaps: VERY_CLOSE pulses every 150 ms, FAR every 700 ms, and any other
     * value every 1100 ms.
     */
    private static long interval(Proximity p) {
        if (p == null) return 350;
        switch (p) {
            case VERY_CLOSE: return 150;
            case CLOSE:      return 280;
            case NEAR:       return 450;
            case FAR:        return 700;
            default:         return 1100;
        }
    }
    /**
     * Called only with a non-null value. Pulses get longer as the signal weakens, from 25 ms to 75
     * ms.
     */
    private static long pulse(Proximity p) {
        switch (p) {
            case VERY_CLOSE: return 25;
            case CLOSE:      return 30;
            case NEAR:       return 40;
            case FAR:        return 55;
            default:         return 75;
        }
    }
    private static int pitch(Proximity p) {
        switch (p) {
            case VERY_CLOSE: return ToneGenerator.TONE_DTMF_1;
            case CLOSE:      return ToneGenerator.TONE_DTMF_4;
            case NEAR:       return ToneGenerator.TONE_DTMF_7;
            case FAR:        return ToneGenerator.TONE_DTMF_8;
            default:         return ToneGenerator.TONE_DTMF_9;
        }
    }
}
