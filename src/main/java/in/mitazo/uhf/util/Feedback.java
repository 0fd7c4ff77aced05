package in.mitazo.uhf.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;

import in.mitazo.uhf.data.Prefs;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Centralised feedback: scan beep/vibe + UI tap haptics, both honouring Prefs.
 *
 *  All vibration/tone work runs on a single background thread, off the caller's
 *  thread. The worker is daemon, single thread, bounded by the rejection
 *  policy (drops work instead of queueing unbounded when reads arrive faster
 *  than feedback can be played). */
public final class Feedback {
    private Feedback() {}

    /**
     * One worker plus a queue of two means at most three alerts are pending. A fourth that arrives
     * while one plays and two wait is silently dropped by DiscardPolicy.
     */
    private static final ThreadPoolExecutor FX = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2),
            r -> { Thread t = new Thread(r, "feedback"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy());

    private static void post(Runnable r) {
        // Any failure to hand off the task is swallowed, so callers on the reader or UI thread
        // never see an exception.
        try { FX.execute(r); } catch (Throwable ignored) { }
    }

    public static Vibrator vibrator(Context c) {
        try {
            // On API 31 and up, the manager's default vibrator is used only if it has hardware.
            // Otherwise this falls back to the legacy service, whose result may have none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    Vibrator d = vm.getDefaultVibrator();
                    if (d != null && d.hasVibrator()) return d;
                }
            }
        } catch (Throwable ignored) { }
        try {
            return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable ignored) { return null; }
    }

    /** One-shot vibrate. Never throws. Uses the device default amplitude
     *  (DEFAULT_AMPLITUDE); see the (ctx, ms, amp) overload for 1–255. */
    public static void buzz(Context ctx, long ms) { buzz(ctx, ms, 0); }

    /** Vibrate {@code ms} at amplitude {@code amp} (1..255). {@code amp == 0} =
     *  default amplitude. If the amplitude one-shot fails, or below API 26, the
     *  amplitude is ignored and this degrades to a plain on/off buzz. Never throws. */
    public static void buzz(Context ctx, long ms, int amp) {
        // Zero or negative durations do nothing. createOneShot rejects non-positive timings.
        if (ms <= 0) return;
        Vibrator v = vibrator(ctx);
        if (v == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (amp > 0) {
                // Amplitude is capped at 255, the platform maximum. For example, 300 becomes 255.
                try { v.vibrate(VibrationEffect.createOneShot(ms, Math.min(255, amp))); return; }
                catch (Throwable ignored) { /* fall through to on/off */ }
            }
            try { v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)); return; }
            catch (Throwable ignored) {
                // Start delay 0, then on for ms, with repeat index -1, meaning play once.
                try { v.vibrate(VibrationEffect.createWaveform(new long[]{0, ms}, -1)); return; }
                catch (Throwable ignored2) { /* fall through */ }
            }
        }
        // Reached below API 26, or when every effect-based call failed.
        try { v.vibrate(ms); } catch (Throwable ignored) { }
    }

    /** Short 20 ms buzz on interactive UI, gated by the haptics pref. */
    public static void tap(View v) {
        if (v == null) return;
        // The application context is captured so the posted task does not hold the View's context.
        Context ctx = v.getContext().getApplicationContext();
        if (!new Prefs(ctx).isHaptics()) return;
        post(() -> buzz(ctx, 20));
    }

    /** Scan alert for a newly seen tag. */
    public static void scan(Context ctx) { scan(ctx, true); }

    /** @param newFind a tag seen for the first time this read. With alert mode
     *  ALERT_UNIQUE_ONLY only new tags trigger the alert; any other mode alerts on every
     *  sighting. */
    public static void scan(Context ctx, boolean newFind) {
        Context app = ctx.getApplicationContext();
        Prefs p = new Prefs(app);
        if (p.getAlertMode() == Prefs.ALERT_UNIQUE_ONLY && !newFind) return;   // only new tags alert
        // The captured Prefs is read when the task runs on the worker, not when it is posted.
        post(() -> { buzz(app, p.getVibeMs(), p.getVibeAmplitude()); beep(app, p); });
    }

    /** Cached ToneGenerator — created on the feedback thread and reused across
     *  alerts. Recreated only if the volume pref changes. Touched ONLY from the
     *  single feedback worker thread → no race. */
    private static ToneGenerator tone;
    /**
     * The value -1 matches no configured volume, so it never suppresses creation.
     */
    private static int toneVolume = -1;

    /** Audible alert on the feedback thread, gated by the beep pref, using the
     *  configured volume (STREAM_MUSIC) and tone duration. Never throws — a
     *  failing tone just silently drops the beep. */
    private static void beep(Context ctx, Prefs p) {
        if (!p.isBeep()) return;
        int vol = p.getBeepVolume();
        try {
            // The generator is built on first use or when the volume changes. The old one is
            // released first.
            if (tone == null || toneVolume != vol) {
                releaseTone();
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, vol);
                toneVolume = vol;
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, p.getBeepMs());
        } catch (Throwable ignored) { }
    }

    /** Free the cached tone before it is recreated. Feedback-thread only. */
    private static void releaseTone() {
        try { if (tone != null) tone.release(); } catch (Throwable ignored) { }
        // Cleared even if release threw, so the next beep builds a fresh generator.
        tone = null;
    }

    /** Test the current vibrate+beep settings regardless of the alert mode
     *  (Settings preview). */
    public static void preview(Context ctx) {
        // No alert-mode check here, unlike scan.
        Context app = ctx.getApplicationContext();
        Prefs p = new Prefs(app);
        post(() -> { buzz(app, p.getVibeMs(), p.getVibeAmplitude()); beep(app, p); });
    }
}
