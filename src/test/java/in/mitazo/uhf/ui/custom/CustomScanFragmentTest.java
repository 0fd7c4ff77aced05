/*
 * Walks the custom-sheet flow end to end. A spreadsheet is exported with TagExporter and imported
 * back through the document picker, then a column is chosen to name the items. Count scans mark
 * the listed tags as found or missing. The tests also cover browse search and filtering, dashboard
 * chart sizes and the exported status report. Two of the three sheet rows match tags in the
 * simulated field; MISSING matches none, so a full count ends at 2 / 3.
 */
package in.mitazo.uhf.ui.custom;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.export.TagExporter;
import in.mitazo.uhf.ui.MainActivity;
import in.mitazo.uhf.ui.testing.BulkParser;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomScanFragmentTest {
  @Rule public final AppRun app = new AppRun();
  static final String MISSING = "E2000000000000000000FFFF";

  /** Imports a three-item sheet (two of its tags are in the reader's field) through the document picker. */
  void importSheet() throws Exception {
    app.start(MainActivity.TAB_CUSTOM);
    // The sheet has an EPC column plus two text columns, so column choice and grouping can be
    // tested.
    File sheet = new TagExporter(app.activity).exportXlsx("Stock", new String[] {"EPC", "Item Name", "Category"},
        List.of(new String[] {EPC1, "Drill", "Tools"}, new String[] {EPC2, "Saw", "Tools"},
            new String[] {MISSING, "Paint", "Supplies"}));
    app.click(R.id.btn_import);
    app.answerPicker(app.document(sheet));
    // An import always ends at the item-name column dialog, and each test answers it first.
    until(() -> dialogTitle().equals("Item name column"));
  }

  static String dialogTitle() {
    // A missing or dismissed dialog yields "", so a wait on a title cannot match a dialog that has
    // closed.
    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    return d == null || !d.isShowing() ? ""
        : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  /**
   * The scan button toggles: the first click starts counting and the second stops it once both
   * tags in the field are found.
   */
  void count() {
    app.click(R.id.btn_scan);
    until(() -> app.text(R.id.progress_text).equals("2 / 3"));
    app.click(R.id.btn_scan);
  }

  @Test public void importedSheetListsItsItemsAndABadFileSaysWhy() throws Exception {
    importSheet();
    // Dismissing the column dialog with the negative button keeps the item names from the Item
    // Name column.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("Imported 3 items", ShadowToast.getTextOfLatestToast());
    assertTrue(app.text(R.id.sheet_name).startsWith("Stock_"));
    assertEquals("0 / 3", app.text(R.id.progress_text));
    assertEquals("3 missing", app.text(R.id.missing_text));
    assertEquals(List.of("Drill", "Saw", "Paint"), app.rows(R.id.item_list, R.id.item_name));

    File bad = new File(app.activity.getCacheDir(), "exports/old.xls");
    // Three arbitrary bytes saved under a .xls name make an invalid file for the import to reject.
    java.nio.file.Files.write(bad.toPath(), new byte[] {1, 2, 3});
    app.click(R.id.btn_import);
    app.answerPicker(app.document(bad));
    until(() -> dialogTitle().equals("Couldn't import that sheet"));
    assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
        .startsWith("Macro-enabled or legacy Excel files aren't allowed for security."));
    press(DialogInterface.BUTTON_POSITIVE);
    // The rejected file leaves the earlier sheet in place with its three items.
    assertEquals(3, ((RecyclerView) app.view(R.id.item_list)).getAdapter().getItemCount());
  }

  @Test public void anotherColumnCanNameTheItems() throws Exception {
    importSheet();
    // Checking list position 1 names the items by Category, as the resulting names show.
    dialog().getListView().setItemChecked(1, true);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("Tools", "Tools", "Supplies"), app.rows(R.id.item_list, R.id.item_name));
  }

  @Test public void countScanMarksTheSheetsTagsFound() throws Exception {
    importSheet();
    press(DialogInterface.BUTTON_NEGATIVE);
    count();
    // After the count only the Paint row, whose tag is not in the field, is still missing.
    assertEquals("1 missing", app.text(R.id.missing_text));
    assertEquals(List.of("FOUND", "FOUND"), app.rows(R.id.item_list, R.id.item_status).subList(0, 2));
    assertEquals("Paint", app.rows(R.id.item_list, R.id.item_name).get(2));
  }

  @Test public void browseSearchesShowsFoundOnlyAndItemDetails() throws Exception {
    importSheet();
    press(DialogInterface.BUTTON_NEGATIVE);
    count();
    ((EditText) app.view(R.id.search_input)).setText("sa");
    // The search matches "sa" against Saw but not Drill or Paint, ignoring case.
    assertEquals(List.of("Saw"), app.rows(R.id.item_list, R.id.item_name));
    ((EditText) app.view(R.id.search_input)).setText("");
    app.click(R.id.btn_found_filter);
    // The filter button's label changes to FOUND when it hides the missing rows.
    assertEquals("FOUND", app.text(R.id.btn_found_filter));
    assertEquals(List.of("Drill", "Saw"), app.rows(R.id.item_list, R.id.item_name));
    ((RecyclerView) app.view(R.id.item_list)).getChildAt(0).performClick();
    assertEquals("Drill", dialogTitle());
    // The detail text starts with the status, then lists each sheet column with its value.
    assertEquals("● FOUND\n\nEPC:  " + EPC1 + "\nItem Name:  Drill\nCategory:  Tools",
        ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
  }

  @Test public void dashboardChartsTheSheetByAColumn() throws Exception {
    importSheet();
    press(DialogInterface.BUTTON_NEGATIVE);
    count();
    app.click(R.id.seg_dash);
    assertEquals(View.VISIBLE, app.view(R.id.pane_dash).getVisibility());
    assertEquals(View.GONE, app.view(R.id.pane_scan).getVisibility());
    Spinner group = app.view(R.id.sp_group_by);
    // The dashboard groups by Category by default.
    assertEquals("Category", group.getSelectedItem());
    float dp = app.activity.getResources().getDisplayMetrics().density;
    run(100);
    // Each chart is 34 dp per bar plus 8 dp. By Category, progress has 2 bars (Tools, Supplies),
    // giving 76 dp, and missing has 1 bar (Supplies), giving 42 dp.
    assertEquals((int) ((2 * 34 + 8) * dp), app.view(R.id.chart_progress).getHeight());
    assertEquals((int) ((1 * 34 + 8) * dp), app.view(R.id.chart_missing).getHeight());
    group.setSelection(0);
    run(100);
    assertEquals("Item Name", group.getSelectedItem());
    // Grouping by Item Name gives 3 bars, so the counts chart is 3 × 34 + 8 = 110 dp.
    assertEquals((int) ((3 * 34 + 8) * dp), app.view(R.id.chart_counts).getHeight());
  }

  @Test public void reportExportsWithEachItemsStatus() throws Exception {
    importSheet();
    press(DialogInterface.BUTTON_NEGATIVE);
    count();
    app.click(R.id.btn_export);
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Menu item 1 is the export chosen here; the report is shared through a chooser whose
    // EXTRA_INTENT holds the send intent.
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
    until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
    Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared file is parsed back, and the Status column must follow the sheet's original
    // columns.
    BulkParser.Grid g = BulkParser.parseGridFile(app.activity, report, report.getLastPathSegment(), 0);
    assertEquals(List.of("EPC", "Item Name", "Category", "Status"), g.headers);
    assertEquals(List.of(EPC1, "Drill", "Tools", "FOUND"), g.rows.get(0));
    assertEquals(List.of(MISSING, "Paint", "Supplies", "MISSING"), g.rows.get(2));
  }
}
