/*
 * Hosts five tab screens in one container and routes hardware trigger input to whichever tab is
 * showing. onCreate reuses any fragments the fragment manager restored under the tags "t0" to
 * "t4", or builds new ones, wires each nav button to select, and opens the saved or
 * intent-requested tab, which defaults to scan. select shows the chosen fragment, hides the
 * others, retints the nav bar and makes the fragment the active TriggerBus listener if it
 * implements that interface. Vendor broadcasts, volume keys and a fixed set of key codes all end
 * up as TriggerBus.dispatchDown or dispatchUp.
 */
package in.mitazo.uhf.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.config.ConfigFragment;
import in.mitazo.uhf.ui.custom.CustomScanFragment;
import in.mitazo.uhf.ui.more.MoreFragment;
import in.mitazo.uhf.ui.scan.ScanFragment;
import in.mitazo.uhf.ui.testing.TestingFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * These values are indexes into fragments, icons and labels, and the digit in each fragment
     * tag, so they must stay 0 to 4 and contiguous.
     */
    public static final int TAB_CUSTOM   = 0;
    public static final int TAB_TESTING  = 1;
    public static final int TAB_SCAN     = 2;
    public static final int TAB_CONFIG   = 3;
    public static final int TAB_MORE     = 4;

    /** @deprecated Use {@link #TAB_MORE}. */
    @Deprecated public static final int TAB_SETTINGS = TAB_MORE;
    /** @deprecated Use {@link #TAB_MORE}. */
    @Deprecated public static final int TAB_INVENTORY = TAB_MORE;

    /** True only while this activity is resumed. */
    public static volatile boolean isForeground = false;

    /**
     * Indexed by the TAB_ constants; onCreate fills every slot, and select dereferences them
     * without null checks.
     */
    private final Fragment[] fragments = new Fragment[5];
    /**
     * -1 means no tab is shown yet, so the first select call never returns early.
     */
    private int current = -1;
    private Prefs prefs;
    private ImageView[] icons;
    private TextView[] labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new Prefs(this);
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        // Tags must match the "t" + tab tag that select adds with; after recreation the manager
        // restores added fragments, and reusing them avoids stacking a second copy in nav_host.
        fragments[TAB_CUSTOM]  = orNew(fm, "t0", CustomScanFragment::new);
        fragments[TAB_TESTING] = orNew(fm, "t1", TestingFragment::new);
        fragments[TAB_SCAN]    = orNew(fm, "t2", ScanFragment::new);
        fragments[TAB_CONFIG]  = orNew(fm, "t3", ConfigFragment::new);
        fragments[TAB_MORE]    = orNew(fm, "t4", MoreFragment::new);

        // Order follows the TAB_ indexes; slot 2 is null so updateNavTint leaves the scan icon
        // untouched.
        icons = new ImageView[] {
                findViewById(R.id.tab_custom_icon),
                findViewById(R.id.tab_testing_icon),
                null,                                  // SCAN center icon isn't nav-tinted
                findViewById(R.id.tab_config_icon),
                findViewById(R.id.tab_settings_icon),
        };
        labels = new TextView[] {
                findViewById(R.id.tab_custom_label),
                findViewById(R.id.tab_testing_label),
                findViewById(R.id.tab_scan_label),
                findViewById(R.id.tab_config_label),
                findViewById(R.id.tab_settings_label),
        };

        bind(R.id.tab_custom,   TAB_CUSTOM);
        bind(R.id.tab_testing,  TAB_TESTING);
        bind(R.id.tab_scan,     TAB_SCAN);
        bind(R.id.tab_config,   TAB_CONFIG);
        bind(R.id.tab_more,     TAB_MORE);

        // Saved state wins over the launch intent, and both fall back to TAB_SCAN; rotating while
        // on config saves 3 and reopens config.
        int start = savedInstanceState != null
                ? savedInstanceState.getInt("tab", TAB_SCAN)
                : getIntent().getIntExtra("tab", TAB_SCAN);
        select(start);

        startScanGlow();
    }

    private static Fragment orNew(androidx.fragment.app.FragmentManager fm,
                                  String tag,
                                  java.util.function.Supplier<Fragment> factory) {
        // A tab that was never selected was never added, so it is not found here and the factory
        // makes a fresh instance.
        Fragment existing = fm.findFragmentByTag(tag);
        return existing != null ? existing : factory.get();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", current);
    }

    private void startScanGlow() {
        View halo = findViewById(R.id.scan_glow);
        if (halo == null) return;
        // Scale runs 0.85 to 1.15 and alpha 0.5 to 0.95 over 1600 ms; REVERSE mode plays it back
        // down, so one full pulse takes 3200 ms and repeats forever.
        PropertyValuesHolder sx = PropertyValuesHolder.ofFloat("scaleX", 0.85f, 1.15f);
        PropertyValuesHolder sy = PropertyValuesHolder.ofFloat("scaleY", 0.85f, 1.15f);
        PropertyValuesHolder a  = PropertyValuesHolder.ofFloat("alpha", 0.5f, 0.95f);
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(halo, sx, sy, a);
        pulse.setDuration(1600);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so vendor trigger broadcasts reach TriggerBus
        // only while this screen is resumed.
        android.content.IntentFilter tf = new android.content.IntentFilter();
        tf.addAction("com.android.hc.KEY_DOWN");
        tf.addAction("com.android.hc.KEY_UP");
        tf.addAction("com.android.hc11.KEY_DOWN");
        tf.addAction("com.android.hc11.KEY_UP");
        // Exported because the key broadcasts come from outside the app.
        androidx.core.content.ContextCompat.registerReceiver(this, triggerReceiver, tf,
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
        isForeground = true;
        // Surface the "UCR10 was in keyboard mode" auto-fix notice once the reader is up.
        UhfManager.get(this).addReaderLinkListener(keyboardModeNotice);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so pausing cannot fail on it.
        try { unregisterReceiver(triggerReceiver); } catch (Exception ignored) {}
        // Matches the add in onResume so the listener is not kept while paused.
        UhfManager.get(this).removeReaderLinkListener(keyboardModeNotice);
    }

    private final UhfManager.ReaderLinkListener keyboardModeNotice = link -> {
        // The && short-circuits, so consumeLeftKeyboardMode is only called once the link reports
        // CONNECTED.
        if (link == UhfManager.ReaderLink.CONNECTED
                && UhfManager.get(this).consumeLeftKeyboardMode()) {
            Toast.makeText(this,
                    "UCR10 was in keyboard mode — switched to app mode for UCR10 Flow",
                    Toast.LENGTH_LONG).show();
        }
    };

    // Hardware trigger key broadcasts sent by the handheld's vendor firmware.
    private final BroadcastReceiver triggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                // Both action prefixes map to the same dispatch, so either vendor variant works.
                case "com.android.hc.KEY_DOWN":
                case "com.android.hc11.KEY_DOWN":
                    TriggerBus.dispatchDown();
                    break;
                case "com.android.hc.KEY_UP":
                case "com.android.hc11.KEY_UP":
                    TriggerBus.dispatchUp();
                    break;
                default:
                    break;
            }
        }
    };

    private void bind(int viewId, int tab) {
        View v = findViewById(viewId);
        v.setOnClickListener(btn -> {
            in.mitazo.uhf.util.Feedback.tap(btn);
            select(tab);
        });
    }

    public void select(int tab) {
        // Picking the open tab again does nothing: no transaction, no tint change, no listener
        // swap.
        if (tab == current) return;
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        Fragment target = fragments[tab];
        // Added on first selection, under the same tag orNew searches for.
        if (!target.isAdded()) {
            t.add(R.id.nav_host, target, "t" + tab);
        }
        // A fragment added in this same transaction still reports isAdded() false until commit, so
        // the loop skips it; add shows it anyway, and every earlier tab is hidden.
        for (int i = 0; i < fragments.length; i++) {
            Fragment f = fragments[i];
            if (!f.isAdded()) continue;
            if (i == tab) t.show(f); else t.hide(f);
        }
        // commit is asynchronous, but current, the tint and the active listener change at once.
        t.commit();
        current = tab;
        updateNavTint(tab);
        // A tab that is not a listener clears the active slot to null, which also closes the
        // volume gate in isVolumeTrigger.
        TriggerBus.setActive(target instanceof TriggerBus.Listener
                ? (TriggerBus.Listener) target : null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (isVolumeTrigger(code)) {
            // Volume keys act as the reader trigger; the event is consumed so
            // the system volume isn't changed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                TriggerBus.dispatchDown();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                TriggerBus.dispatchUp();
            }
            return true; // swallow both DOWN and UP
        }
        // Unlike volume keys, these events are still passed on to super after dispatch.
        if (isTriggerKey(code)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                TriggerBus.dispatchDown();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                TriggerBus.dispatchUp();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Returns true if this key is a volume up/down AND the volume-as-trigger
     *  gate is currently open (a trigger-listening tab is active + the pref
     *  is on). Otherwise returns false so the normal volume overlay appears. */
    private boolean isVolumeTrigger(int code) {
        if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        // On a tab with no listener, getActive() is null, this returns false and the volume change
        // goes through as usual.
        return TriggerBus.getActive() != null && prefs.isVolumeTrigger();
    }

    // Key codes that handheld readers send for their scan trigger buttons.
    private static boolean isTriggerKey(int code) {
        // Any code not listed falls to default and is handled only by the normal key dispatch.
        switch (code) {
            case 131: case 132: case 133: case 134:
            case 280:
            case 285: case 286: case 287: case 288: case 289: case 290: case 291: case 292:
            case 293: case 294: case 295: case 296: case 297: case 298:
            case 311: case 312:
            case 520: case 521: case 522: case 523:
            case 1012: case 1015: case 1016:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns -1 only before the first select.
     */
    public int getCurrentTab() { return current; }

    private void updateNavTint(int activeTab) {
        int active = androidx.core.content.ContextCompat.getColor(this, R.color.id_primary);
        int inactive = androidx.core.content.ContextCompat.getColor(this, R.color.id_on_surface_variant);
        // Null entries, such as the SCAN icon, are skipped.
        for (int i = 0; i < icons.length; i++) {
            boolean isActive = i == activeTab;
            if (icons[i] != null) icons[i].setColorFilter(isActive ? active : inactive);
            if (labels[i] != null) labels[i].setTextColor(isActive ? active : inactive);
        }
    }
}
