/*
 * Checks the reader status pill as the link moves from connected to keyboard mode, back to app
 * mode, to unplugged, and reconnected. Each state opens its own dialog, and the dialog's buttons
 * move the reader to the next state. title and message read the top dialog so each step can be
 * checked.
 */
package in.mitazo.uhf.ui.common;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderStatusViewTest {
  @Rule public final AppRun app = new AppRun();

  /** The title of the dialog on top, or "" when none shows. */
  static String title() {
    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    // The result is "" both when there is no dialog and when the latest one has been dismissed, so
    // a wait on a new title cannot match a closed dialog.
    return d == null || !d.isShowing() ? ""
        : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  static String message() {
    // This reads the dialog from AppRun's dialog() helper, not from title's latest-dialog lookup.
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test public void pillShowsTheLinkAndItsDialogsRecover() {
    app.start(MainActivity.TAB_SCAN);
    ReaderStatusView pill = first(app.activity.getSupportFragmentManager().findFragmentByTag("t2").getView(),
        ReaderStatusView.class);
    assertEquals("● UCR10", pill.getText().toString());

    pill.performClick();
    assertEquals("UCR10 connected", title());
    assertTrue(message().startsWith("UCR10 · FW 2.1 · SN SN0001\nMax power 26 dBm"));
    // The neutral button turns on keyboard mode; the follow-up dialog appears asynchronously, so
    // the test waits for its title.
    press(DialogInterface.BUTTON_NEUTRAL);
    until(() -> "Now unplug the UCR10 and plug it back in".equals(title()));
    assertEquals("● KEYBOARD MODE", pill.getText().toString());
    press(DialogInterface.BUTTON_POSITIVE);

    pill.performClick();
    assertEquals("UCR10 in keyboard mode", title());
    // Confirming in keyboard mode switches the reader back to app mode. A toast reports the
    // switch, and the pill returns to "● UCR10".
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> pill.getText().toString().equals("● UCR10"));
    assertEquals("UCR10 was in keyboard mode — switched to app mode for UCR10 Flow", ShadowToast.getTextOfLatestToast());

    app.sim.unplug();
    // The unplug reaches the pill only after the looper idles.
    idle();
    assertEquals("● NO READER", pill.getText().toString());
    pill.performClick();
    assertEquals("Connect your UCR10", title());
    assertTrue(message().startsWith("Plug the UCR10 into this phone"));
    // The reader is plugged back in before the dialog is confirmed, so the retry started by the
    // positive button can find it.
    app.sim.plug(true);
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> pill.getText().toString().equals("● UCR10"));
  }
}
