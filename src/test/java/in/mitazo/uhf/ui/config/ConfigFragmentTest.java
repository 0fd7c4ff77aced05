/*
 * Exercises the Config tab against the simulated reader. The tab reads, writes, locks and destroys
 * tags, targeting the nearest tag. Before each test it waits for the reader's power to reach 10
 * dBm. Spinner positions choose the memory area, the lock area and the lock type. Each operation
 * runs off the main thread, and execute waits for its final status and toast.
 */
package in.mitazo.uhf.ui.config;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {
  @Rule public final AppRun app = new AppRun();

  @Before public void open() {
    app.start(MainActivity.TAB_CONFIG);

    // Tests start only once the tab's setup has set the reader to 10 dBm, so their operations do
    // not overlap with it.
    until(() -> app.sim.powerDbm() == 10);
  }

  void set(int id, String text) {
    ((EditText) app.view(id)).setText(text);
  }

  void select(int spinner, int position) {
    ((Spinner) app.view(spinner)).setSelection(position);
    // The looper idles so the spinner's selection listener has run before the next field is set.
    idle();
  }

  /** Runs the operation and returns its toast once the status says how it ended. */
  String execute() {
    // Old toasts are cleared first, so the wait below can only be satisfied by this operation's
    // toast.
    ShadowToast.reset();
    app.click(R.id.btn_execute);
    until(() -> !app.text(R.id.status_text).equals("WORKING…") && ShadowToast.shownToastCount() > 0);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test public void readsEachBankOfTheNearestTagAndCopiesTheResult() {
    // Area position 1 is the EPC bank, 2 is TID, 0 is reserved and 3 is user, as the results below
    // show.
    select(R.id.field_area, 1);
    assertEquals("Read OK", execute());
    assertEquals("SUCCESS", app.text(R.id.status_text));
    assertEquals("Target: " + EPC1, app.text(R.id.target_tag));
    assertEquals(EPC1, app.text(R.id.field_result));
    select(R.id.field_area, 2);
    execute();
    assertEquals(TID1, app.text(R.id.field_result));
    select(R.id.field_area, 0);
    set(R.id.field_addr, "0");
    set(R.id.field_len, "4");
    execute();
    // Four words of reserved memory read as 16 zero hex digits.
    assertEquals("0000000000000000", app.text(R.id.field_result));
    select(R.id.field_area, 3);
    set(R.id.field_addr, "1");
    set(R.id.field_len, "2");
    execute();
    // User memory begins 0123 4567 89AB…, so reading 2 words from word 1 gives 456789AB.
    assertEquals("456789AB", app.text(R.id.field_result));

    app.click(R.id.btn_copy_result);
    assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copy button puts the last result on the system clipboard.
    assertEquals("456789AB", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void writesMemoryAndANewEpc() {
    app.click(R.id.seg_write);
    select(R.id.field_area, 3);
    set(R.id.field_addr, "2");
    set(R.id.field_data, "CAFE");
    // Writing CAFE at word 2 leaves words 0 and 1 (01234567) untouched.
    assertEquals("Write OK", execute());
    assertTrue(app.tag1.bankHex(3).startsWith("01234567CAFE"));
    select(R.id.field_area, 2);
    // The TID area is refused with a message before any write is attempted.
    assertEquals("TID is read-only — cannot be written", execute());
    select(R.id.field_area, 1);
    set(R.id.field_data, "ABCD0000111122223333");
    // The EPC area takes the 20 hex digits as the tag's new EPC.
    assertEquals("EPC written", execute());
    assertEquals("ABCD0000111122223333", app.tag1.epcHex());
  }

  @Test public void locksUnlocksAndPermaLocksAnArea() {
    app.click(R.id.seg_lock);
    // Lock area position 4 corresponds to the simulator's memory area 4, which the lock state is
    // then checked against.
    select(R.id.field_lockarea, 4);
    select(R.id.field_locktype, 1);
    // With a zero password, lock and unlock still go through, and the toast adds a warning about
    // the zero password.
    assertEquals("Lock applied (note: password is 0 — no real protection)", execute());
    assertEquals(2, app.tag1.lockState(4));
    select(R.id.field_locktype, 0);
    assertEquals("Unlock applied (note: password is 0 — no real protection)", execute());
    assertEquals(0, app.tag1.lockState(4));
    app.tag1.passwords("00000000", "0BADCAFE");
    select(R.id.field_locktype, 2);
    // Perma-lock (type position 2) needs a non-zero access password, so it fails until the
    // password field is filled in.
    assertEquals("Lock failed: this command needs a non-zero access password", execute());
    set(R.id.field_pwd, "0BADCAFE");
    assertEquals("Perma-Lock applied", execute());
    // Lock state 3 marks the perma-locked area.
    assertEquals(3, app.tag1.lockState(4));
  }

  @Test public void destroyNeedsTheTagsKillPassword() {
    app.click(R.id.seg_destroy);
    set(R.id.field_pwd, "0000 0000");
    assertEquals("Destroy needs a non-zero kill password set on the tag first", execute());
    app.tag1.passwords("12345678", "00000000");
    set(R.id.field_pwd, "12345678");
    assertEquals("Tag destroyed", execute());
    assertTrue(app.tag1.killed);
    // After the kill, the target line still shows the EPC the tag had.
    assertEquals("Target: " + EPC1, app.text(R.id.target_tag));
  }
}
