/*
 * Runs the main activity through the AppRun rule. It checks that saved settings take effect when
 * the process starts, and that the launch extra picks the tab. It also checks that the five bottom
 * tabs switch one at a time with the bar label and trigger registration following. Finally it
 * checks that hardware keys, vendor broadcasts and volume keys start and stop scanning on the open
 * tab.
 */
package in.mitazo.uhf.ui;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.app.MitazoApp;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.ui.common.ReaderStatusView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public final AppRun app = new AppRun();
  /**
   * The test application instance is cast so that onCreate can be run again by hand.
   */
  final MitazoApp mitazo = (MitazoApp) RuntimeEnvironment.getApplication();

  @Test public void startAppliesTheSavedThemeAndHandOffAndOpensTheTabOfTheExtra() {
    Prefs prefs = new Prefs(mitazo);
    prefs.setThemeMode(AppCompatDelegate.MODE_NIGHT_YES);
    prefs.setKeyboardHandoff(true);
    // Calling onCreate after saving the settings is what applies them; before that call the saved
    // values have no effect.
    mitazo.onCreate();   // the process starts with these settings saved
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    // With keyboard hand-off on, the UsbAttach component is disabled in the package manager.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mitazo.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(mitazo, "in.mitazo.uhf.ui.UsbAttach")));

    app.launch(MainActivity.TAB_CUSTOM);
    FragmentManager fm = app.activity.getSupportFragmentManager();
    // Tabs are tagged "t" plus their index. The launched tab is visible, while the scan tab "t2"
    // has not been created at all.
    assertTrue(fm.findFragmentByTag("t0").isVisible());
    assertNull(fm.findFragmentByTag("t2"));
    // The status pill on the opened tab shows keyboard mode because hand-off was saved.
    assertEquals("● KEYBOARD MODE",
        first(fm.findFragmentByTag("t0").getView(), ReaderStatusView.class).getText().toString());
  }

  @Test public void tabsSwitchOneAtATimeAndTheBarFollows() {
    app.start(MainActivity.TAB_SCAN);
    FragmentManager fm = app.activity.getSupportFragmentManager();
    int active = ContextCompat.getColor(app.activity, R.color.id_primary);
    // Each row holds the button to click, the expected tab index and the label that should take
    // the active colour. The order visits all five tabs and ends back on scan.
    for (int[] tab : new int[][] {{R.id.tab_testing, 1, R.id.tab_testing_label}, {R.id.tab_config, 3, R.id.tab_config_label},
        {R.id.tab_more, 4, R.id.tab_settings_label}, {R.id.tab_custom, 0, R.id.tab_custom_label}, {R.id.tab_scan, 2, R.id.tab_scan_label}}) {
      app.click(tab[0]);
      for (int i = 0; i < 5; i++) {
        // Only fragments created so far are checked; among them only the clicked tab may be
        // visible.
        if (fm.findFragmentByTag("t" + i) != null) assertEquals(i == tab[1], fm.findFragmentByTag("t" + i).isVisible());
      }
      assertEquals(active, ((TextView) app.view(tab[2])).getCurrentTextColor());
      assertEquals(tab[1], app.activity.getCurrentTab());
      // Every tab except index 4 registers a trigger target with TriggerBus.
      assertEquals(tab[1] != 4, TriggerBus.getActive() != null);
    }
  }

  @Test public void triggerKeysBroadcastsAndVolumeKeysDriveTheOpenTab() {
    app.start(MainActivity.TAB_SCAN);
    // Time advances 200 before every key event or broadcast throughout this test, so no two
    // presses land at the same moment.
    run(200);
    // A down event with key code 280 starts scanning, and the matching up event stops it.
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 280));
    idle();
    assertEquals("SCANNING", app.text(R.id.status_pill));
    run(200);
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 280));
    idle();
    assertEquals("SYSTEM IDLE", app.text(R.id.status_pill));

    // Both broadcast action families are checked; the firmware string is used as the assertion
    // message so a failure names the family.
    for (String firmware : new String[] {"hc", "hc11"}) {
      run(200);
      app.activity.sendBroadcast(new Intent("com.android." + firmware + ".KEY_DOWN"));
      idle();
      assertEquals("SCANNING", app.text(R.id.status_pill));
      run(200);
      app.activity.sendBroadcast(new Intent("com.android." + firmware + ".KEY_UP"));
      idle();
      assertEquals(firmware, "SYSTEM IDLE", app.text(R.id.status_pill));
    }

    run(200);
    // With the volume trigger on, the key is consumed and dispatch returns true.
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    idle();
    assertEquals("SCANNING", app.text(R.id.status_pill));
    run(200);
    assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
    idle();
    assertEquals("SYSTEM IDLE", app.text(R.id.status_pill));

    new Prefs(mitazo).setVolumeTrigger(false);
    run(200);
    // Once the volume trigger is turned off in Prefs, the key is not consumed and scanning never
    // starts.
    assertFalse(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    idle();
    assertEquals("SYSTEM IDLE", app.text(R.id.status_pill));
  }
}
