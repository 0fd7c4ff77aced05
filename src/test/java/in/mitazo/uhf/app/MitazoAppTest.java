/*
 * Runs the whole app through AppRun with the SimUcr10 reader and checks what the user sees of the
 * reader link, the status pill, against what UhfManager reports.
 */
package in.mitazo.uhf.app;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.MainActivity;
import in.mitazo.uhf.ui.common.ReaderStatusView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MitazoAppTest {
  @Rule public final AppRun app = new AppRun();

  /**
   * Reads the first ReaderStatusView inside the fragment tagged "t2", which the scan tab shows.
   */
  String pill() {
    return first(app.activity.getSupportFragmentManager().findFragmentByTag("t2").getView(),
        ReaderStatusView.class).getText().toString();
  }

  /**
   * The reader starts unplugged, then is attached while the app is in front; the saved power of
   * 1800 must reach the reader as 18 dBm and REGION_NA as band 2, which shows the saved settings
   * are applied on connect.
   */
  @Test public void attachInFrontAsksForUsbAccessThenConnectsWithTheSavedSettings() {
    Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
    prefs.setRfPower(1800);
    prefs.setRegion(Prefs.REGION_NA);
    app.sim.unplug();
    app.launch(MainActivity.TAB_SCAN);
    until(() -> pill().equals("● NO READER"));

    app.sim.plug(false);
    until(() -> UhfManager.get(app.activity).isConnected());
    assertEquals("● UCR10", pill());
    until(() -> app.sim.powerDbm() == 18);
    assertEquals(2, app.sim.band());
  }

  @Test public void detachShowsNoReaderAndTheBackgroundReleasesTheReader() {
    app.start(MainActivity.TAB_SCAN);
    app.sim.unplug();
    idle();
    assertEquals("● NO READER", pill());
    assertFalse(UhfManager.get(app.activity).isConnected());

    app.sim.plug(true);
    until(() -> UhfManager.get(app.activity).isConnected());
    // Pausing and stopping the activity sends the app to the background, and until waits because
    // the release does not finish within one idle.
    app.controller.pause().stop();
    until(() -> !UhfManager.get(app.activity).isConnected());
  }
}
