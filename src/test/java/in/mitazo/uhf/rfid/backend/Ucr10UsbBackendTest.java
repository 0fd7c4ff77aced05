/*
 * Checks the UCR10 USB backend against a simulated reader holding two tags: a strong near tag and
 * a weak far tag. Each test plugs the simulator in, opens the backend and then drives one feature.
 * The features are inventory, single identify, bank read/write, lock, kill, power and region,
 * embedded reads, filtering, standalone keyboard mode and detach. The tag filter, the
 * embedded-read setting and the permission answers are kept on the backend between calls. So the
 * order of calls inside a test matters.
 */
package in.mitazo.uhf.rfid.backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.mitazo.uhf.FreshProcess;
import in.mitazo.uhf.rfid.LockObj;
import in.mitazo.uhf.rfid.LockType;
import in.mitazo.uhf.sim.SimUcr10;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ucr10UsbBackendTest {
  /**
   * EPC1 belongs to the near tag and EPC2 to the far tag; each is 24 hex digits, which is 12
   * bytes.
   */
  static final String EPC1 = "E28011700000020A1B2C3D4E", EPC2 = "300833B2DDD9014000000001";
  /**
   * USER1 is 32 hex digits of zero, so user memory starts as 16 zero bytes.
   */
  static final String TID1 = "E2801170200012345678ABCD", USER1 = "00000000000000000000000000000000";

  SimUcr10 sim;
  SimUcr10.SimTag near, far;
  Ucr10UsbBackend backend;
  /**
   * Collects each boolean the backend hands to its callback; the permission test expects false
   * after a refusal and then true after a grant.
   */
  final List<Boolean> answers = new ArrayList<>();

  @Before public void setUp() {
    FreshProcess.reset();
    sim = new SimUcr10();
    near = sim.addTag(EPC1, TID1, USER1);
    far = sim.addTag(EPC2, "E2003412013AFF000B111111", USER1);
    // The far tag is set weaker than the near tag, which reports -50 in the inventory test, so
    // identify picks the near tag while both are in the field.
    far.rssi = -70;
    backend = new Ucr10UsbBackend(RuntimeEnvironment.getApplication(), answers::add);
  }

  /**
   * The backend is closed after every test, including tests that never open it.
   */
  @After public void tearDown() { backend.close(); }

  /**
   * In the permission test plug(false) ends in NO_PERMISSION, so plug(true) here is what lets open
   * succeed at once.
   */
  void open() {
    sim.plug(true);
    assertTrue(backend.open());
  }

  @Test public void openFailsWithoutDeviceOrPermissionThenAsksForIt() {
    // Nothing is plugged in yet, so open fails with NO_DEVICE.
    assertFalse(backend.open());
    assertEquals(UhfBackend.OpenFailure.NO_DEVICE, backend.lastOpenFailure());

    sim.grantOnRequest = false;
    sim.plug(false);
    assertFalse(backend.open());
    // The answer to the permission request comes through the main looper, so the looper must idle
    // before the callback records false.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(UhfBackend.OpenFailure.NO_PERMISSION, backend.lastOpenFailure());
    assertEquals(List.of(false), answers);

    sim.grantOnRequest = true;
    // Open still fails in this call because the grant only arrives once the looper runs; only the
    // open after the idle succeeds.
    assertFalse(backend.open());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(false, true), answers);
    assertTrue(backend.open());
    assertTrue(backend.isOpen());
    assertEquals("UCR10 · FW 2.1 · SN SN0001", backend.moduleInfo());
  }

  @Test public void continuousInventoryDeliversTagsUntilStopped() throws Exception {
    open();
    // Tags arrive off the test thread, so a copy-on-write list is used; the unnumbered loop below
    // waits, with no timeout, until at least six tags have come in.
    List<RawTag> seen = new CopyOnWriteArrayList<>();
    assertTrue(backend.startInventory(true, new UhfBackend.TagSink() {
      @Override public void onTags(List<RawTag> tags) { seen.addAll(tags); }
      @Override public void onError(String message) { fail(message); }
    }));
    while (seen.size() < 6) Thread.sleep(10);
    backend.stopInventory();
    // The size is recorded after stopping, and after 100 ms it must not have grown, proving no
    // batch is delivered after stop.
    int n = seen.size();
    Thread.sleep(100);
    assertEquals(n, seen.size());
    RawTag r = seen.get(0);
    assertEquals(EPC1, r.epc);
    assertEquals(-50, r.rssi);
    // The frequency is reported in kHz and must fall between 840 and 960 MHz.
    assertTrue(r.frequencyKhz >= 840000 && r.frequencyKhz <= 960000);
    // With no embedded read configured, each tag carries an empty string rather than null.
    assertEquals("", r.embeddedHex);
    assertTrue(seen.stream().anyMatch(t -> t.epc.equals(EPC2) && t.rssi == -70));
  }

  @Test public void identifyOnceFindsTheNearestTagOrNone() {
    open();
    // With both tags in range the stronger near tag is the one returned.
    assertEquals(EPC1, backend.identifyOnce(600).epc);
    near.rssi = -100;
    far.rssi = -100;
    // Once both tags drop to -100 neither answers, and identify returns null instead of throwing.
    assertNull(backend.identifyOnce(100));
  }

  @Test public void readWriteAndWriteEpcOnTheFilteredTag() {
    open();
    // The filter makes every later memory operation address only the near tag.
    backend.setTagFilter(bytes(EPC1));
    // The write puts CAFEBABE at word offset 2 of user bank 3. Reading 4 words from 0 then gives
    // two zero words followed by CAFEBABE.
    assertEquals("Write OK", backend.writeTag(3, 2, "CAFEBABE", "").message);
    UhfBackend.OpResult r = backend.readTag(3, 0, 4, "");
    assertTrue(r.ok);
    assertEquals("00000000CAFEBABE", r.data);
    // Reading 6 words of bank 2 yields the 24 hex digits of the TID.
    assertEquals(TID1, backend.readTag(2, 0, 6, "").data);
    UhfBackend.OpResult refused = backend.writeTag(2, 0, "1234", "");
    assertFalse(refused.ok);
    assertEquals("Write failed: tag error: memory is locked", refused.message);
    // "ABC" is an odd number of hex digits and is refused.
    assertFalse(backend.writeTag(3, 0, "ABC", "").ok);

    assertTrue(backend.writeEpc("1111222233334444", "").ok);
    assertEquals("1111222233334444", near.epcHex());
    // The filter still names the old EPC, so after the EPC rewrite no tag matches.
    assertEquals("Read failed: no tag found", backend.readTag(3, 0, 1, "").message);
  }

  @Test public void lockGuardsMemoryWithTheAccessPassword() {
    // passwords takes the kill password first and the access password second, as the kill test
    // confirms.
    near.passwords("00000000", "12345678");
    open();
    backend.setTagFilter(bytes(EPC1));
    assertFalse(backend.lockTag(LockObj.USER, LockType.LOCK, "").ok);
    assertEquals("Lock failed: wrong access password", backend.lockTag(LockObj.USER, LockType.LOCK, "1111").message);
    assertTrue(backend.lockTag(LockObj.USER, LockType.LOCK, "12345678").ok);
    // Locking USER puts lock state 2 on the simulator's memory area 4.
    assertEquals(2, near.lockState(4));
    assertFalse(backend.writeTag(3, 0, "FFFF", "").ok);
    // The space inside "1234 5678" is ignored, so it matches the access password 12345678.
    assertTrue(backend.writeTag(3, 0, "FFFF", "1234 5678").ok);
    assertTrue(backend.lockTag(LockObj.USER, LockType.PERMALOCK, "12345678").ok);
    // After a permalock, even the correct password cannot unlock.
    assertFalse(backend.lockTag(LockObj.USER, LockType.UNLOCK, "12345678").ok);
  }

  @Test public void killNeedsTheTagsNonZeroKillPassword() {
    open();
    backend.setTagFilter(bytes(EPC1));
    // An all-zero kill password is refused before any tag is asked.
    assertEquals("Destroy failed: kill password can't be all zeros", backend.killTag("00000000").message);
    near.passwords("0000BEEF", "00000000");
    assertEquals("Destroy failed: wrong kill password", backend.killTag("0000BEE0").message);
    // "BEEF" matches the stored 0000BEEF, so shorter passwords are taken as if padded with leading
    // zeros.
    assertTrue(backend.killTag("BEEF").ok);
    assertTrue(near.killed);
    backend.setTagFilter(null);
    // The killed tag no longer answers, so with the filter cleared only the far tag is found.
    assertEquals(EPC2, backend.identifyOnce(300).epc);
  }

  @Test public void powerAndRegionReachTheReader() {
    open();
    // Power is given in hundredths of a dBm: 2000 becomes 20 dBm on the reader.
    backend.applyParams(2000, 0, 1, 3, 0);
    assertEquals(20, sim.powerDbm());
    assertEquals(2, sim.band());
    backend.setPower(3300);
    // 3300, which is 33 dBm, does not change the reader; it stays at 20.
    assertEquals(20, sim.powerDbm());
    backend.setRegion(3);
    assertEquals(0, sim.band());
  }

  @Test public void embeddedReadReturnsTheTidWithEachTag() {
    open();
    // A length of 12 matches the 24 hex digits of TID1 returned with each tag.
    backend.setEmbeddedRead(EmbedBank.TID, 0, 12);
    assertEquals(TID1, backend.identifyOnce(600).embeddedHex);
    // Passing a null bank turns embedded reading off again.
    backend.setEmbeddedRead(null, 0, 0);
    assertEquals("", backend.identifyOnce(600).embeddedHex);
  }

  @Test public void tagFilterLimitsInventoryToOneTag() {
    // The filter is set before open and still applies once the link comes up.
    backend.setTagFilter(bytes(EPC2));
    open();
    assertEquals(EPC2, backend.identifyOnce(600).epc);
    backend.setTagFilter(null);
    assertEquals(EPC1, backend.identifyOnce(600).epc);
  }

  @Test public void keyboardModeStartsAfterReplugAndIsTakenBackAtTheNextConnect() {
    open();
    // Enabling standalone keyboard mode does not switch the reader right away; the simulator
    // enters it only after it is unplugged and plugged back in.
    assertTrue(backend.setStandaloneKeyboard(true, Ucr10UsbBackend.keyboardFormatFor(">", 2, 0, 1000)));
    assertFalse(sim.inKeyboardMode());
    backend.close();
    sim.unplug();
    sim.plug(true);
    assertTrue(sim.inKeyboardMode());
    // The format typed each EPC after the ">" prefix and ended each with a tab, for both tags in
    // the field.
    assertEquals(">" + EPC1 + "\t>" + EPC2 + "\t", sim.typed());

    // Opening again takes the reader out of keyboard mode.
    assertTrue(backend.open());
    assertFalse(sim.inKeyboardMode());
    // The left-keyboard-mode flag is consumed once: true on the first call and false afterwards.
    assertTrue(backend.consumeLeftKeyboardMode());
    assertFalse(backend.consumeLeftKeyboardMode());
  }

  @Test public void detachEndsTheInventoryAsALostLink() throws Exception {
    open();
    List<String> lost = new CopyOnWriteArrayList<>();
    backend.startInventory(true, new UhfBackend.TagSink() {
      @Override public void onTags(List<RawTag> tags) { }
      @Override public void onError(String message) { fail(message); }
      @Override public void onLinkLost(String message) { lost.add(message); }
    });
    sim.unplug();
    // The unplug and the detach notice together end the running inventory through onLinkLost
    // rather than onError, which would fail the test.
    backend.markDetached();
    // The test waits at most about one second for the lost-link message.
    for (int i = 0; i < 100 && lost.isEmpty(); i++) Thread.sleep(10);
    assertEquals(1, lost.size());
    assertFalse(backend.isOpen());
  }

  /**
   * Turns each pair of hex digits into one byte. For example, "E280" becomes {(byte) 0xE2, (byte)
   * 0x80}. A trailing odd digit is dropped because the length is halved with integer division.
   */
  static byte[] bytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
