/*
 * Writes tag tables with TagExporter and checks each format by reading it back: the xlsx file
 * through BulkParser as an import would, the pdf as raw bytes, and sharing as the intents the app
 * starts.
 */
package in.mitazo.uhf.export;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import in.mitazo.uhf.FreshProcess;
import in.mitazo.uhf.ui.testing.BulkParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagExporterTest {
  final Application app = RuntimeEnvironment.getApplication();
  final TagExporter ex = new TagExporter(app);

  @Before public void setUp() { FreshProcess.reset(); }
  /**
   * The header carries <, & and > to check that exported text is escaped for each format.
   */
  final String[] headers = {"EPC", "Name <&>", "Status"};

  /**
   * EPC i is "E2000000" plus i as four hex digits, so i = 29 gives "E2000000001D"; odd rows have a
   * null status to check empty cells.
   */
  List<String[]> rows(int n) {
    List<String[]> rows = new ArrayList<>();
    for (int i = 0; i < n; i++) rows.add(new String[] {String.format("E2000000%04X", i), "Box (" + i + ") & co", i % 2 == 0 ? "FOUND" : null});
    return rows;
  }

  @Test public void xlsxReadsBackThroughBulkParser() throws Exception {
    File f = ex.exportXlsx("LiveScan", headers, rows(30));
    // File names are the given base, an underscore, eight digits, an underscore and six digits.
    assertTrue(f.getName().matches("LiveScan_\\d{8}_\\d{6}\\.xlsx"));
    BulkParser.Result r = BulkParser.parseFile(app, Uri.fromFile(f), f.getName(), f.length());
    assertNull(r.error);
    assertEquals(30, r.rows.size());
    assertEquals("E2000000001D", r.rows.get(29).epc);
    assertEquals("Box (29) & co", r.rows.get(29).name);
  }

  @Test public void pdfPagesHoldEveryRow() throws Exception {
    File f = ex.exportPdf("CustomScan", headers, rows(90));
    // ISO-8859-1 maps every byte to one char, so the binary file can be searched as text.
    String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-1.4"));
    assertTrue(pdf.endsWith("%%EOF\n"));
    // Ninety rows must spread over three pages, with the page count written in the pages tree and
    // in each page's title line.
    assertTrue(pdf.contains("/Count 3"));
    assertTrue(pdf.contains("(CustomScan  -  page 3 of 3)"));
    assertTrue(pdf.contains("(Name <&>)"));
    assertTrue(pdf.contains("(E20000000000)"));
    // The last row, i = 89, is 0x59 in hex.
    assertTrue(pdf.contains("(E20000000059)"));
    // In PDF string literals the parentheses are escaped with a backslash while & stays as it is.
    assertTrue(pdf.contains("(Box \\(89\\) & co)"));
  }

  /**
   * Sharing must start a chooser around ACTION_SEND with the file's FileProvider content URI under
   * the exports path and a read grant.
   */
  @Test public void shareOffersTheFileToOtherApps() throws Exception {
    File f = ex.exportPdf("LiveScan", headers, rows(1));
    ex.share(f, "application/pdf");
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://in.mitazo.uhf.fileprovider/exports/" + f.getName(), uri.toString());
  }
}
