package in.mitazo.uhf.app;

import android.app.Activity;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import in.mitazo.ucr10.Ucr10Monitor;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.ReaderResources;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.rfid.UsbLaunch;
import in.mitazo.uhf.ui.MainActivity;

/**
 * Tracks foregrounding / app exit so the engine can release the UHF link while
 * the operator is away.
 *
 * <p>When the last started activity stops, the UCR10 is released so other apps
 * can use the reader while MitazoRFID sits in the background.
 */
public class MitazoApp extends Application {

    /**
     * Number of activities between onStart and onStop; reaching zero means none of this app's
     * screens is visible.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // apply the saved day/night mode before the first activity inflates
        Prefs bootPrefs = new Prefs(this);
        AppCompatDelegate.setDefaultNightMode(bootPrefs.getThemeMode());
        // sync the USB launch setting with the saved keyboard hand-off mode
        UsbLaunch.set(this, !bootPrefs.isKeyboardHandoff());
        registerActivityLifecycleCallbacks(new LifecycleWatcher());

        // UCR mode: connect to the reader as soon as it is attached
        Ucr10Monitor.start(this,
                new Ucr10Monitor.Listener() {
                    @Override public void onAttached(UsbDevice device) {
                        // only while the inventory screen is actually on screen
                        if (!MainActivity.isForeground) return;
                        // Connecting and pushing parameters run on their own thread so the attach
                        // listener returns without waiting on the reader.
                        new Thread(() -> {
                            UhfManager m = UhfManager.get(MitazoApp.this);
                            // Parameters are applied only after a successful connect; a failed
                            // connect leaves the reader untouched.
                            if (m.connect()) m.applyParams(new Prefs(MitazoApp.this));
                        }, "ucr10-attach").start();
                    }
                    @Override public void onDetached(UsbDevice device) {
                        // tell the engine the reader is physically gone
                        UhfManager.get(MitazoApp.this).onReaderDetached();
                    }
                });
    }

    private void onEnterBackground() {
        // Any failure while releasing is swallowed so a lifecycle callback never throws.
        try {
            Log.i("MitazoApp", "backgrounded → releasing the UCR10 for other apps");
            ReaderResources.releaseAll(this);
        } catch (Throwable ignored) {}
    }

    private final class LifecycleWatcher implements ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}

        @Override public void onActivityStarted(Activity a) { startedActivities++; }

        @Override public void onActivityStopped(Activity a) {
            startedActivities--;
            if (startedActivities <= 0) {
                // Reset to zero so an unmatched stop cannot leave the count below the real number
                // of started activities, which would release the reader while a screen is still
                // visible.
                startedActivities = 0;
                // Runs on every drop to zero, so each trip to the background releases the reader
                // again.
                onEnterBackground();
            }
        }
    }
}
