/*
 * Robolectric tests of the settings screen, opened from the More tab. They check that each control
 * is saved to Prefs by Save, shown again on reopening and applied to the simulated reader when it
 * reconnects. They also cover the keyboard-mode hand-off and round trip, resetting to defaults and
 * clearing sessions. Helpers pick spinner positions, tick rows in the picker containers and read
 * the latest dialog's title.
 */
package in.mitazo.uhf.ui.settings;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.ui.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
  @Rule public final AppRun app = new AppRun();
  final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

  void openSettings() {
    app.launch(MainActivity.TAB_MORE);
    app.click(R.id.row_settings);
  }

  void select(int spinner, int position) {
    ((Spinner) app.view(spinner)).setSelection(position);
  }

  /** Taps the check box of row i in a picker container. */
  void tick(int container, int i) {
    ((CheckBox) ((LinearLayout) ((LinearLayout) app.view(container)).getChildAt(i)).getChildAt(0)).performClick();
    // Lets the click's listeners finish before the caller checks Prefs or preview text.
    idle();
  }

  static String title() {
    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    // Gives "" when no dialog exists or the latest one is closed, so until can poll for a title
    // without a null failure.
    return d == null || !d.isShowing() ? ""
        : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  @Test public void everyControlIsSavedReadBackAndReachesTheReaderAtTheNextConnect() {
    openSettings();
    // Row 1 toggles: one tick gives MODE_BOTH and a second returns to MODE_UHF.
    tick(R.id.sources_container, 1);
    assertEquals(Prefs.MODE_BOTH, prefs.getScanMode());
    tick(R.id.sources_container, 1);
    assertEquals(Prefs.MODE_UHF, prefs.getScanMode());
    ((CompoundButton) app.view(R.id.sw_volume)).setChecked(false);
    ((CompoundButton) app.view(R.id.sw_led)).setChecked(true);
    // These switches are stored as soon as they change, before Save is pressed.
    assertFalse(prefs.isVolumeTrigger());
    assertTrue(prefs.isLedMode());
    ((CompoundButton) app.view(R.id.sw_auto)).setChecked(true);
    ((EditText) app.view(R.id.field_webhook)).setText(" http://127.0.0.1:9/hook ");
    ((CompoundButton) app.view(R.id.sw_beep)).setChecked(false);
    ((CompoundButton) app.view(R.id.sw_haptics)).setChecked(false);
    // Ticking field row 1 adds TID after EPC, as the preview line shows.
    tick(R.id.fields_container, 1);
    assertEquals("Sends:  EPC,TID", app.text(R.id.fields_preview));
    ((EditText) app.view(R.id.field_prefix)).setText(">");
    // Suffix position 2 is saved as SUFFIX_TAB and trigger position 1 as TRIGGER_SINGLE.
    select(R.id.sp_suffix, 2);
    select(R.id.sp_trigger, 1);
    ((SeekBar) app.view(R.id.seek_power)).setProgress(15);
    assertEquals("20 dBm", app.text(R.id.power_value));
    // Region position 0 is REGION_NA, and LED bank position 1 is saved as bank 3.
    select(R.id.sp_region, 0);
    select(R.id.sp_session, 2);
    select(R.id.sp_target, 1);
    select(R.id.sp_led_bank, 1);
    ((EditText) app.view(R.id.field_led_addr)).setText("6");
    ((EditText) app.view(R.id.field_led_len)).setText("2");
    ((SeekBar) app.view(R.id.seek_beep_ms)).setProgress(11);
    ((SeekBar) app.view(R.id.seek_beep_vol)).setProgress(49);
    app.click(R.id.vib_strong);
    app.click(R.id.alert_every);
    select(R.id.sp_ukb_encoding, 1);
    select(R.id.sp_ukb_repeat, 2);
    idle();
    // The keyboard preview shows the prefix, a sample code and ⇥ for the tab suffix.
    assertEquals("Types:  >BOX-0042⇥", app.text(R.id.kb_preview));
    app.click(R.id.btn_save);
    assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

    assertTrue(prefs.isAutoMode());
    assertEquals("http://127.0.0.1:9/hook", prefs.getWebhookUrl());
    assertFalse(prefs.isBeep());
    assertFalse(prefs.isHaptics());
    assertEquals(List.of("EPC", "TID"), prefs.getOutputFields());
    assertEquals(">", prefs.getPrefix());
    assertEquals(Prefs.SUFFIX_TAB, prefs.getSuffixType());
    assertEquals(Prefs.TRIGGER_SINGLE, prefs.getTriggerMode());
    assertEquals(2000, prefs.getRfPower());
    assertEquals(Prefs.REGION_NA, prefs.getRegion());
    assertEquals(2, prefs.getSession());
    assertEquals(1, prefs.getTarget());
    assertEquals(3, prefs.getLedBank());
    assertEquals(6, prefs.getLedStartAddr());
    assertEquals(2, prefs.getLedWords());
    assertEquals(120, prefs.getBeepMs());
    assertEquals(50, prefs.getBeepVolume());
    assertEquals(Prefs.VIB_STRONG, prefs.getVibeStrength());
    assertEquals(Prefs.ALERT_EVERY_READ, prefs.getAlertMode());
    assertEquals(1, prefs.getUkbEncoding());
    assertEquals(2, prefs.getUkbRepeat());

    // Going back and reopening rebuilds the screen, which must show the saved values.
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    idle();
    app.click(R.id.row_settings);
    assertEquals(15, ((SeekBar) app.view(R.id.seek_power)).getProgress());
    assertEquals(2, ((Spinner) app.view(R.id.sp_session)).getSelectedItemPosition());
    assertEquals("120 ms", app.text(R.id.beep_ms_value));

    // Replugging makes the app connect again. The reader must then get 20 dBm and band 2, which
    // the NA region maps to here.
    app.sim.unplug();
    app.sim.plug(true);
    until(() -> app.sim.powerDbm() == 20 && app.sim.band() == 2);

    // The theme is saved and applied at once, without waiting for Save.
    app.click(R.id.theme_dark);
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getThemeMode());
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
  }

  @Test public void keyboardHandOffTypesWithTheChosenFormatAndIsTakenBack() {
    openSettings();
    ((EditText) app.view(R.id.field_prefix)).setText("#");
    select(R.id.sp_suffix, 2);
    idle();
    app.click(R.id.btn_keyboard_mode);
    assertEquals("Switch to keyboard mode?", title());
    press(DialogInterface.BUTTON_POSITIVE);
    // The second dialog appears after the reader has been switched, so the test polls for its
    // title.
    until(() -> "Now unplug the UCR10 and plug it back in".equals(title()));
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(app.text(R.id.kb_status).startsWith("On — "));
    assertEquals("Use the reader in UCR10 Flow again", app.text(R.id.btn_keyboard_mode));
    assertTrue(app.text(R.id.reader_info).startsWith("In keyboard mode"));

    // After the replug the simulated reader is in keyboard mode. It types both EPCs, each with the
    // "#" prefix and tab suffix chosen above.
    app.sim.unplug();
    app.sim.plug(true);
    idle();
    assertTrue(app.sim.inKeyboardMode());
    assertEquals("#" + EPC1 + "\t#" + EPC2 + "\t", app.sim.typed());

    // Clicking again takes the reader back. The status line changes at once; the toast comes
    // later.
    app.click(R.id.btn_keyboard_mode);
    assertEquals("Off — the reader works with UCR10 Flow.", app.text(R.id.kb_status));
    until(() -> "The UCR10 is back in UCR10 Flow".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(app.sim.inKeyboardMode());
    assertEquals("UCR10 · FW 2.1 · SN SN0001", app.text(R.id.reader_info));
  }

  @Test public void resetClearSessionsAndTheVersionLine() {
    // Non-default values and a stored session are set up so that the reset and the clear have
    // something to undo.
    prefs.setRfPower(2000);
    prefs.setSession(3);
    boolean[] saved = {false};
    new SessionRepository(RuntimeEnvironment.getApplication())
        .saveSession("Old", List.of(new TagReading("AAAA")), 0, id -> saved[0] = true);
    until(() -> saved[0]);
    openSettings();
    assertEquals("UCR10 Flow  v1.0", app.text(R.id.version_text));

    app.click(R.id.btn_reset_defaults);
    assertEquals("Reset the whole app?", title());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("App reset to defaults", ShadowToast.getTextOfLatestToast());
    // Reset restores 2600 (26 dBm) and session 0, and the power slider jumps to its top of 21.
    assertEquals(2600, prefs.getRfPower());
    assertEquals(0, prefs.getSession());
    assertEquals(21, ((SeekBar) app.view(R.id.seek_power)).getProgress());

    app.click(R.id.btn_clear_sessions);
    assertEquals("Clear all sessions?", title());
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> "All sessions cleared".equals(ShadowToast.getTextOfLatestToast()));
    boolean[] empty = {false};
    // The flag is raised only if the loaded list is empty, so until fails by timing out if any
    // session remains.
    new SessionRepository(RuntimeEnvironment.getApplication()).loadSessions(null, l -> empty[0] = l.isEmpty());
    until(() -> empty[0]);
  }
}
