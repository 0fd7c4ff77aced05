/*
 * Drives the AISense screen, reached from the Scan tab's button. An optimise run sweeps candidate
 * settings and reports a recommended setup. The tests apply that setup to Prefs and revert it, and
 * they save, load and delete a named preset. Each activity built here is kept so it can be closed
 * after the test.
 */
package in.mitazo.uhf.ui.aisense;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Fmt;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiSenseActivityTest {
  @Rule public final AppRun app = new AppRun();
  AiSenseActivity ai;
  /**
   * Holds every controller built during a test so that closeAll can close each one afterwards.
   */
  final java.util.List<org.robolectric.android.controller.ActivityController<AiSenseActivity>> opened = new java.util.ArrayList<>();

  @org.junit.After public void closeAll() { opened.forEach(AppRun::close); }

  AiSenseActivity build(Intent i) {
    // setup() takes the activity through create, start and resume before it is returned.
    opened.add(Robolectric.buildActivity(AiSenseActivity.class, i).setup());
    return opened.get(opened.size() - 1).get();
  }

  /** Opened from the Scan tab's AISense button, as the user does. */
  void open() {
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_aisense);
    Intent i = shadowOf(app.activity).getNextStartedActivity();
    // The button's intent must target AiSenseActivity; that same intent then builds the activity.
    assertEquals(AiSenseActivity.class.getName(), i.getComponent().getClassName());
    ai = build(i);
  }

  String text(int id) { return ((TextView) ai.findViewById(id)).getText().toString(); }

  /**
   * Each click must be handled, and the looper then idles so its effects are visible before the
   * next step.
   */
  void click(int id) { assertTrue(ai.findViewById(id).performClick()); idle(); }

  /** 200-1000 tags, close, metal, still, authenticity. */
  void optimise() {
    // The four spinner choices below, which are unnumbered lines, are set before optimising; the
    // summary and candidate count asserted here depend on them.
    click(R.id.btn_home_new);
    ((Spinner) ai.findViewById(R.id.sp_population)).setSelection(3);
    ((Spinner) ai.findViewById(R.id.sp_distance)).setSelection(1);
    ((Spinner) ai.findViewById(R.id.sp_environment)).setSelection(2);
    ((Spinner) ai.findViewById(R.id.sp_application)).setSelection(1);
    click(R.id.btn_optimise);
    // The sweep section shows by 1000 ms, and the results follow within a further 1200 ms.
    run(1000);
    assertEquals(View.VISIBLE, ai.findViewById(R.id.section_sweep).getVisibility());
    run(1200);
    assertEquals(View.VISIBLE, ai.findViewById(R.id.section_results).getVisibility());
    assertEquals("15 / 15", text(R.id.sweep_count));
    assertEquals("Power 24 dBm · S2 · A→B · EPC + TID", text(R.id.result_summary));
    // One row is shown for each of the 15 candidates counted in the sweep.
    assertEquals(15, ((android.view.ViewGroup) ai.findViewById(R.id.candidate_list)).getChildCount());
  }

  @Test public void optimiseThenApplyAndRevert() {
    open();
    assertEquals("Power 26 dBm · S0 · A → B · EPC only", text(R.id.home_summary));
    optimise();
    click(R.id.btn_apply);
    Prefs prefs = new Prefs(ai);
    // Power is stored in hundredths of a dBm, so the 24 dBm recommendation is saved as 2400.
    assertEquals(2400, prefs.getRfPower());
    assertEquals(2, prefs.getSession());
    assertEquals(2, prefs.getTarget());
    assertEquals(Fmt.EPC_TID, prefs.getFmt());
    // Choosing the EPC + TID format also makes Prefs report that TID is needed.
    assertTrue(prefs.needsTid());
    assertTrue(text(R.id.home_applied).startsWith("Last applied"));
    // The home detail names the settings that a revert would bring back.
    assertTrue(text(R.id.home_detail).contains("Revert restores: Power 26 dBm · S0"));

    click(R.id.btn_home_revert);
    assertEquals(2600, prefs.getRfPower());
    assertEquals(0, prefs.getSession());
    assertEquals(Fmt.EPC, prefs.getFmt());
    // Reverting restores the previous power, session and format, and it resets the output fields
    // to EPC only.
    assertEquals(java.util.List.of(Prefs.F_EPC), prefs.getOutputFields());
    // The revert button hides once there is nothing left to revert.
    assertEquals(View.GONE, ai.findViewById(R.id.btn_home_revert).getVisibility());
  }

  @Test public void presetSavedLoadedAndDeleted() {
    open();
    optimise();
    click(R.id.btn_save_preset);
    // field() and press() fill in and confirm the name dialog opened by the save button.
    field().setText("Dock");
    press(DialogInterface.BUTTON_POSITIVE);
    click(R.id.btn_close);
    // Close finishes the activity; the next instance is built fresh from a plain intent.
    assertTrue(ai.isFinishing());

    ai = build(new Intent(app.activity, AiSenseActivity.class));
    // The saved preset outlives the closed activity.
    assertTrue(text(R.id.home_detail).contains("1 saved preset"));
    click(R.id.btn_home_load);
    // Picking the first list entry loads the preset, and its 2400 power goes back into Prefs.
    pick(0);
    assertEquals(2400, new Prefs(ai).getRfPower());
    click(R.id.btn_home_delete);
    pick(0);
    assertTrue(new Prefs(ai).getPresets().isEmpty());
    click(R.id.btn_home_load);
    // With no presets left, load shows a toast instead of a list.
    assertEquals("No saved presets yet", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }
}
