/*
 * Robolectric tests that drive the scan tab of MainActivity through the AppRun rule and its
 * simulated reader. They cover live and single-read scans, camera codes, the filter, auto-stop,
 * row expansion, reader power, clear, saving and loading sessions, export and the auto-mode
 * webhook. Each test sets any Prefs it needs before app.start, then clicks buttons. It waits with
 * until for results that arrive later, then checks view text, Prefs and the UhfManager counters.
 */
package in.mitazo.uhf.ui.scan;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.data.db.SessionEntity;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.sim.SimCamera;
import in.mitazo.uhf.ui.MainActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
  /**
   * The rule supplies the activity, the simulated reader (app.sim) and its two tags (tag1, tag2),
   * whose RSSI a test may change mid-run.
   */
  @Rule public final AppRun app = new AppRun();
  /**
   * Tests write settings through this before starting the tab, and read it afterwards to check
   * what the screen stored.
   */
  final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

  /** A live scan until both tags of the field are listed. */
  void scanBoth() {
    app.click(R.id.btn_scan);
    until(() -> app.text(R.id.unique_count).equals("2"));
    // The second click toggles the scan off, so callers continue from an idle reader that already
    // lists both tags.
    app.click(R.id.btn_scan);
  }

  @Test public void liveScanListsTagsWithCountsUntilStopped() {
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_scan);
    assertEquals("SCANNING", app.text(R.id.status_pill));
    // Waits on the reader's total as well as the unique count, so the list holds repeat reads and
    // not just first sightings.
    until(() -> app.text(R.id.unique_count).equals("2") && UhfManager.get(app.activity).totalReads() > 6);
    assertTrue(app.text(R.id.stream_dot).matches("● \\d+ reads"));
    app.click(R.id.btn_scan);
    assertEquals("SYSTEM IDLE", app.text(R.id.status_pill));
    assertEquals(List.of(EPC2, EPC1), app.rows(R.id.tag_list, R.id.epc));
    String meta = app.rows(R.id.tag_list, R.id.meta).get(1);
    // Row 1 is EPC1; its meta line reads like "x12  -  -50 dBm  -  Close", giving read count, RSSI
    // and a proximity word.
    assertTrue(meta, meta.matches("x\\d+  -  -50 dBm  -  Close"));
    // After the stop, the reader itself must stop, not just the screen: the total read over the
    // next 300 ms has to stay unchanged.
    until(() -> !UhfManager.get(app.activity).isScanning());
    run(100);
    long reads = UhfManager.get(app.activity).totalReads();
    run(300);
    assertEquals(reads, UhfManager.get(app.activity).totalReads());
  }

  @Test public void singleReadCapturesTheNearestTag() {
    prefs.setTriggerMode(Prefs.TRIGGER_SINGLE);
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_scan);
    until(() -> app.text(R.id.status_pill).equals("TAG CAPTURED"));
    assertEquals(List.of(EPC1), app.rows(R.id.tag_list, R.id.epc));
    // Both tags drop to -120 dBm, so the next single read finds nothing and the pill must show NO
    // TAG.
    app.tag1.rssi = -120;
    app.tag2.rssi = -120;
    app.click(R.id.btn_scan);
    until(() -> app.text(R.id.status_pill).equals("NO TAG"));
  }

  @Test public void cameraCodesJoinTheListAndADeniedCameraSaysSo() {
    prefs.setSources(false, true);
    // Registers a back camera and grants CAMERA, so the scan opens the camera without a permission
    // prompt.
    SimCamera.install(true);
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_scan);
    // The scan fragment is looked up by its tag "t2"; the camera runs inside it as a child
    // fragment tagged "camera".
    Fragment scan = app.activity.getSupportFragmentManager().findFragmentByTag("t2");
    until(() -> scan.getChildFragmentManager().findFragmentByTag("camera") != null);
    // The pause lets the camera fragment lay out first, because surfaceReady reports each
    // TextureView's current width and height.
    run(100);
    SimCamera.surfaceReady(scan.getChildFragmentManager().findFragmentByTag("camera").getView());
    SimCamera.show("https://mitazo.in/box/42", BarcodeFormat.QR_CODE);
    until(() -> app.rows(R.id.tag_list, R.id.epc).contains("https://mitazo.in/box/42"));
    // New codes go on top: after the CODE_128 code is added, the chips read BARCODE, then QR.
    assertEquals("QR", app.rows(R.id.tag_list, R.id.type_chip).get(0));
    SimCamera.show("BOX-0042", BarcodeFormat.CODE_128);
    until(() -> app.rows(R.id.tag_list, R.id.epc).contains("BOX-0042"));
    assertEquals(List.of("BARCODE", "QR"), app.rows(R.id.tag_list, R.id.type_chip));
    app.click(R.id.btn_scan);
    until(() -> scan.getChildFragmentManager().findFragmentByTag("camera") == null);

    // With CAMERA denied, the scan only asks for permission. answerPermission replays the denial,
    // and the tab must show a toast and fall back to idle.
    SimCamera.install(false);
    app.click(R.id.btn_scan);
    run(100);
    SimCamera.answerPermission(app.activity);
    until(() -> "Camera permission is needed to read barcodes".equals(ShadowToast.getTextOfLatestToast()));
    until(() -> app.text(R.id.status_pill).equals("SYSTEM IDLE"));
  }

  @Test public void oneFilterTermFiltersTheListAndTheReader() {
    app.start(MainActivity.TAB_SCAN);
    scanBoth();
    ((EditText) app.view(R.id.filter_input)).setText("33b2");
    idle();
    assertEquals(List.of(EPC2), app.rows(R.id.tag_list, R.id.epc));
    assertEquals("FILTER ON - 1 TAG - 1 MATCHED, 1 HIDDEN", app.text(R.id.filter_status));
    assertEquals("33b2", prefs.getScanFilter());

    app.click(R.id.btn_clear);
    // A fresh 500 ms scan with the term still set finds only one unique tag, so the filter reaches
    // the reader as well as the list.
    app.click(R.id.btn_scan);
    run(500);
    app.click(R.id.btn_scan);
    assertEquals(1, UhfManager.get(app.activity).uniqueCount());
    app.click(R.id.btn_filter_clear);
    assertEquals("", prefs.getScanFilter());
  }

  @Test public void autoStopEndsTheScanAfterTheSetTime() {
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_timer);
    field().setText("2");
    // Enters 2 in the timer dialog's field, so the chip reads "2s".
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("2s", app.text(R.id.scan_timer_val));
    app.click(R.id.btn_scan);
    // Checks at 1.5 s and again at 2.2 s, which brackets the 2 s limit on both sides.
    run(1500);
    assertEquals("SCANNING", app.text(R.id.status_pill));
    run(700);
    assertEquals("SYSTEM IDLE", app.text(R.id.status_pill));
    assertEquals("Auto-stopped", ShadowToast.getTextOfLatestToast());
  }

  @Test public void expandingARowReadsItsTidAndUserMemory() {
    prefs.setOutputFields(List.of(Prefs.F_EPC, Prefs.F_USER));   // the live scan reads no TID
    app.start(MainActivity.TAB_SCAN);
    scanBoth();
    androidx.recyclerview.widget.RecyclerView list = app.view(R.id.tag_list);
    // Child 1 is EPC1's row, since the list shows EPC2 first. Expanding it reads EPC1's user
    // memory into the row's detail.
    list.getChildAt(1).performClick();
    until(() -> app.rows(R.id.tag_list, R.id.detail).get(1).contains("User: " + USER1));

    prefs.setOutputFields(List.of(Prefs.F_EPC, Prefs.F_TID));   // TID alone, read from the row's own tag, not the nearest
    // Child 0 is EPC2's row, so the TID shown must be TID2.
    list.getChildAt(0).performClick();
    until(() -> app.rows(R.id.tag_list, R.id.detail).get(0).contains("TID : " + TID2));
  }

  @Test public void powerPanelSetsTheReadersPower() {
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_power);
    // The power control opens in a popup window, so its views are found through the latest popup's
    // content view.
    android.view.View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    SeekBar bar = panel.findViewById(R.id.scan_power);
    assertEquals(21, bar.getMax());
    // In these tests the seek bar runs 0..21 and shows progress plus 5 as dBm. Progress 15 gives
    // 20 dBm, which is stored as 2000; 21 gives 26 dBm, stored as 2600.
    bar.setProgress(15);
    // setProgress does not fire onStopTrackingTouch, so the test calls it directly, as the end of
    // a drag would.
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    assertEquals("20 dBm", app.text(R.id.scan_power_val));
    assertEquals(2000, prefs.getRfPower());
    // The simulated reader takes the new power later, so the test polls for it.
    until(() -> app.sim.powerDbm() == 20);
  }

  @Test public void clearEmptiesTheList() {
    app.start(MainActivity.TAB_SCAN);
    scanBoth();
    app.click(R.id.btn_clear);
    assertEquals("0", app.text(R.id.unique_count));
    assertEquals("0 reads", app.text(R.id.stream_dot));
    assertTrue(app.rows(R.id.tag_list, R.id.epc).isEmpty());
  }

  List<SessionEntity> sessions() {
    List<SessionEntity> got = new ArrayList<>();
    // The session list arrives in a callback; the one-slot array lets the lambda raise a flag that
    // until polls.
    boolean[] done = {false};
    new SessionRepository(app.activity).loadSessions(null, l -> { got.addAll(l); done[0] = true; });
    until(() -> done[0]);
    return got;
  }

  @Test public void saveKeepsTheListAsASession() {
    app.start(MainActivity.TAB_SCAN);
    app.click(R.id.btn_save);
    // Saving an empty list only shows a toast; no name dialog opens.
    assertEquals("Nothing to save yet", ShadowToast.getTextOfLatestToast());
    scanBoth();
    app.click(R.id.btn_save);
    field().setText("Shelf A");
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    List<SessionEntity> saved = sessions();
    assertEquals("Shelf A", saved.get(0).name);
    assertEquals(2, saved.get(0).uniqueTags);
  }

  @Test public void loadMergesASavedSessionIntoTheList() {
    app.start(MainActivity.TAB_SCAN);
    // Seeds a stored session holding one tag, BBBB0000, with a read count of 4.
    TagReading t = new TagReading("BBBB0000");
    t.count = 4;
    boolean[] done = {false};
    new SessionRepository(app.activity).saveSession("Old count", List.of(t), 0, id -> done[0] = true);
    until(() -> done[0]);
    scanBoth();
    app.click(R.id.btn_load);
    until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
    pick(0);
    until(() -> "Loaded 1 tags".equals(ShadowToast.getTextOfLatestToast()));
    // Two scanned tags plus the one loaded tag give 3. The loaded tag keeps its count of 4 in the
    // reader's snapshot.
    assertEquals("3", app.text(R.id.unique_count));
    assertTrue(UhfManager.get(app.activity).snapshot().stream().anyMatch(r -> r.epc.equals("BBBB0000") && r.count == 4));
  }

  @Test public void exportSharesAnExcelOrPdfFile() {
    app.start(MainActivity.TAB_SCAN);
    scanBoth();
    // Menu item 1 exports an xlsx workbook and item 2 a PDF; the loop checks the same share path
    // for both.
    for (int item : new int[] {1, 2}) {
      app.click(R.id.btn_download);
      PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
      shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
      until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
      // The started intent carries the send intent under EXTRA_INTENT, and that inner intent holds
      // the MIME type and the file URI.
      Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(item == 1 ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/pdf",
          send.getType());
      // The file is shared as a content URI under the app's fileprovider authority, in exports,
      // named LiveScan_ with the matching extension.
      assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().matches(
          "content://in.mitazo.uhf.fileprovider/exports/LiveScan_.*\\." + (item == 1 ? "xlsx" : "pdf")));
    }
  }

  @Test public void autoModePostsEachNewTagToTheWebhook() throws Exception {
    List<String> posts = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free local port, which is read back to build the webhook URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/scan", x -> {
      posts.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A length of -1 sends the 200 with no response body.
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    server.start();
    try {
      prefs.setAutoMode(true);
      prefs.setWebhookUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/scan");
      app.start(MainActivity.TAB_SCAN);
      scanBoth();
      until(() -> posts.size() == 2);
      // After both posts arrive, 300 ms more must bring none. Each new tag is posted once, not
      // once per read.
      run(300);
      assertEquals(2, posts.size());
      assertTrue(posts.stream().anyMatch(p -> p.contains("\"epc\":\"" + EPC1 + "\"")));
      // EPC2 appears in the JSON "line" field followed by an escaped newline.
      assertTrue(posts.stream().anyMatch(p -> p.contains("\"line\":\"" + EPC2 + "\\n\"")));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }
}
