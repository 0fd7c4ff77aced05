/*
 * Robolectric tests of the testing tab. They cover the one-tag finder following a tag's RSSI, and
 * the beep, vibrate and LED toggles. They also cover the bulk mode, where a target list is loaded
 * from pasted text, a CSV file or an XLSX file. A bulk search then sorts the targets into found
 * and missing. Helpers paste text into the bulk box and switch to the bulk segment.
 */
package in.mitazo.uhf.ui.testing;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.export.TagExporter;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestingFragmentTest {
  @Rule public final AppRun app = new AppRun();
  final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
  /**
   * An EPC the simulated field never reports, so it stays on the missing list.
   */
  static final String MISSING = "E2000000000000000000FFFF";

  void paste(String text) {
    ((EditText) app.view(R.id.bulk_input)).setText(text);
    app.click(R.id.btn_load_list);
  }

  void bulk() {
    app.start(MainActivity.TAB_TESTING);
    app.click(R.id.seg_bulk);
    assertEquals(View.VISIBLE, app.view(R.id.section_bulk).getVisibility());
  }

  @Test public void findOneTagFollowsItAsItComesCloser() {
    // Tag 2 starts far away at -70 dBm, so the finder's first reading is weak.
    app.tag2.rssi = -70;
    app.start(MainActivity.TAB_TESTING);
    ((EditText) app.view(R.id.target_input)).setText(EPC2.toLowerCase());
    app.click(R.id.btn_set_target);
    // A lowercase EPC is accepted and shown in uppercase, in groups of four characters.
    assertEquals("3008 33B2 DDD9 0140 0000 0001", app.text(R.id.target_epc));
    app.click(R.id.btn_scan_individual);
    assertEquals("Stop Search", app.text(R.id.btn_scan_individual));
    until(() -> app.text(R.id.stat_rssi).equals("-70 dBm"));
    // At -70 dBm the radar shows 14%; moving the tag to -24 dBm must raise the meter and reach
    // FOUND.
    assertEquals("14%", app.text(R.id.radar_status));
    int far = ((ProgressBar) app.view(R.id.rssi_meter)).getProgress();

    app.tag2.rssi = -24;
    until(() -> app.text(R.id.radar_status).equals("FOUND"));
    assertEquals("-24 dBm", app.text(R.id.stat_rssi));
    assertTrue(((ProgressBar) app.view(R.id.rssi_meter)).getProgress() > far);
    // While the search runs, the reader's snapshot holds only the target EPC.
    for (TagReading r : UhfManager.get(app.activity).snapshot()) assertEquals(EPC2, r.epc);

    app.click(R.id.btn_scan_individual);
    assertEquals("IDLE", app.text(R.id.radar_status));
  }

  @Test public void beepVibrateAndLedToggles() {
    app.start(MainActivity.TAB_TESTING);
    app.click(R.id.toggle_beep);
    assertFalse(prefs.isBeep());
    app.click(R.id.toggle_vibrate);
    assertFalse(prefs.isVibrate());
    app.click(R.id.toggle_vibrate);
    assertEquals(Prefs.VIB_NORMAL, prefs.getVibeStrength());

    UhfManager uhf = UhfManager.get(app.activity);
    // The LED toggle switches the LED on in the reader manager but leaves the saved LED-mode
    // setting off.
    app.click(R.id.toggle_led);
    assertTrue(uhf.isLedActive(prefs));
    assertFalse(prefs.isLedMode());
    // With the LED on, every read of the tag reads its LED word (reserved word 4) too.
    ((EditText) app.view(R.id.target_input)).setText(EPC1);
    app.click(R.id.btn_scan_individual);
    // "0000" is the LED word read back with the tag and stored as userId.
    until(() -> uhf.snapshot().size() == 1 && "0000".equals(uhf.snapshot().get(0).userId));
    app.click(R.id.btn_scan_individual);
    app.click(R.id.tab_scan);
    // Leaving the tab drops the LED override.
    assertFalse(uhf.hasLedOverride());
  }

  @Test public void pastedTargetsLoadAndAnEmptyBoxSaysHow() {
    bulk();
    // A blank paste loads nothing and opens a dialog explaining what to paste; its button must be
    // pressed before the next paste.
    paste("  ");
    assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
        .startsWith("The paste box is empty."));
    press(DialogInterface.BUTTON_POSITIVE);
    // The names are "Drill", none, and a quoted "Paint, white" whose comma is kept. The line
    // without an EPC is skipped, so 3 targets load. An unnamed target is listed under its EPC.
    paste(EPC1 + ",Drill\n" + EPC2 + "\n" + MISSING + ",\"Paint, white\"\nnot-an-epc");
    assertEquals("Loaded 3 targets", ShadowToast.getTextOfLatestToast());
    assertEquals("0 / 3 found", app.text(R.id.bulk_summary));
    assertEquals(List.of("Drill", EPC2, "Paint, white"), app.rows(R.id.rv_missing, R.id.name));
  }

  @Test public void targetsLoadFromCsvAndXlsxFiles() throws Exception {
    bulk();
    File csv = new File(app.activity.getCacheDir(), "exports/targets.csv");
    csv.getParentFile().mkdirs();
    // The header row is skipped and the repeated EPC1 counted as a duplicate, giving 2 targets and
    // 1 ignored.
    Files.write(csv.toPath(), ("EPC,Name\n" + EPC1 + ",Drill\n" + EPC1 + ",Again\n" + EPC2 + ",Saw\n")
        .getBytes(StandardCharsets.UTF_8));
    app.click(R.id.btn_upload);
    app.answerPicker(app.document(csv));
    until(() -> "Loaded 2 targets · 1 duplicate EPC(s) ignored.".equals(ShadowToast.getTextOfLatestToast()));

    // The app's own exporter writes the XLSX, one header row and one target.
    File xlsx = new TagExporter(app.activity).exportXlsx("Targets", new String[] {"EPC", "Name"},
        List.<String[]>of(new String[] {MISSING, "Paint"}));
    app.click(R.id.btn_upload);
    app.answerPicker(app.document(xlsx));
    until(() -> "Loaded 1 target".equals(ShadowToast.getTextOfLatestToast()));
    // The new file replaces the earlier list, so only Paint remains.
    assertEquals(List.of("Paint"), app.rows(R.id.rv_missing, R.id.name));
  }

  @Test public void bulkSearchSortsFoundFromMissingAndStopsWhenAllAreFound() {
    bulk();
    paste(EPC1 + "\n" + EPC2 + "\n" + MISSING);
    app.click(R.id.btn_scan_bulk);
    until(() -> app.text(R.id.bulk_summary).equals("2 / 3 found"));
    assertEquals("2", app.text(R.id.found_count));
    assertEquals("1", app.text(R.id.missing_count));
    // EPC1 and EPC2 are found and only MISSING is left, so the search keeps running until clicked
    // off.
    assertEquals(List.of(MISSING), app.rows(R.id.rv_missing, R.id.name));
    app.click(R.id.btn_scan_bulk);
    assertEquals("Start Search", app.text(R.id.btn_scan_bulk));

    paste(EPC1 + "\n" + EPC2);
    app.click(R.id.btn_scan_bulk);
    // With every target present, the search stops on its own and shows the empty-missing view.
    until(() -> "All tags found".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Start Search", app.text(R.id.btn_scan_bulk));
    assertEquals(View.VISIBLE, app.view(R.id.missing_empty).getVisibility());
  }

  @Test public void foundAndMissingRowsExpandAndCollapse() {
    bulk();
    paste(EPC1 + ",Drill\n" + MISSING + ",Paint");
    app.click(R.id.btn_scan_bulk);
    until(() -> app.text(R.id.found_count).equals("1"));
    app.click(R.id.btn_scan_bulk);
    app.click(R.id.btn_expand_found);
    app.click(R.id.btn_expand_missing);
    assertTrue(app.rows(R.id.rv_found, R.id.detail).get(0).startsWith("EPC   " + EPC1 + "\nFound "));
    // A missing row's detail shows its EPC and "not seen yet", while a found row's begins with its
    // EPC and a Found line.
    assertEquals("EPC   " + MISSING + "\nnot seen yet", app.rows(R.id.rv_missing, R.id.detail).get(0));
    app.click(R.id.btn_collapse_found);
    // The pause gives the list time to rebind before the row's detail is checked.
    run(100);
    assertEquals(View.GONE, ((RecyclerView) app.view(R.id.rv_found)).getChildAt(0).findViewById(R.id.detail).getVisibility());
  }

  @Test public void clearEmptiesTheTargetList() {
    bulk();
    paste(EPC1 + "\n" + EPC2);
    // Clear empties the targets and the paste box, so a bulk search then asks for targets first.
    app.click(R.id.btn_bulk_clear);
    assertEquals("Cleared — upload or paste a new list", ShadowToast.getTextOfLatestToast());
    assertEquals("0", app.text(R.id.missing_count));
    assertEquals("", ((EditText) app.view(R.id.bulk_input)).getText().toString());
    app.click(R.id.btn_scan_bulk);
    assertEquals("Load targets first", ShadowToast.getTextOfLatestToast());
  }
}
