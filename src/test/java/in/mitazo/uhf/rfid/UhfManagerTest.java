/*
 * Tests the UhfManager singleton against a SimUcr10 holding two tags, the second read at -65 dBm;
 * every published ReaderLink goes into links and every new tag or error goes into seen. Delivery
 * to these listeners happens on the main looper, so tests idle it or poll with until before
 * checking.
 */
package in.mitazo.uhf.rfid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import in.mitazo.uhf.FreshProcess;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.sim.SimUcr10;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UhfManagerTest {
  static final String EPC1 = "E28011700000020A1B2C3D4E", EPC2 = "300833B2DDD9014000000001";
  static final String TID1 = "E2801170200012345678ABCD", USER1 = "0123456789ABCDEF0123456789ABCDEF";

  Context app;
  SimUcr10 sim;
  UhfManager uhf;
  /**
   * Registering the listener records IDLE at once, which is why every expected sequence starts
   * with it.
   */
  final List<UhfManager.ReaderLink> links = new ArrayList<>();
  final List<String> seen = new ArrayList<>();
  /**
   * Only first sightings are added, so seen lists each EPC once, in the order it was first read.
   */
  final UhfManager.InventoryListener screen = new UhfManager.InventoryListener() {
    @Override public void onTag(TagReading r, boolean isNew) { if (isNew) seen.add(r.epc); }
    @Override public void onError(String message) { seen.add("error: " + message); }
  };

  @Before public void setUp() {
    FreshProcess.reset();
    app = RuntimeEnvironment.getApplication();
    sim = new SimUcr10();
    sim.addTag(EPC1, TID1, USER1);
    sim.addTag(EPC2, "E2003412013AFF000B111111", USER1).rssi = -65;
    uhf = UhfManager.get(app);
    uhf.addReaderLinkListener(links::add);
  }

  /**
   * Disconnects so the reader is not held into the next test.
   */
  @After public void tearDown() { uhf.disconnect(); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, as the app's screens see it. */
  static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
    // At most 300 rounds of 10 ms, about 3 seconds.
    for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
    assertTrue(c.getAsBoolean());
  }

  /**
   * With nothing plugged in, connect fails with NO_DEVICE; plugged in but refused, it fails with
   * NO_PERMISSION and the access message; once access is granted, connect still returns false and
   * the link comes up later, so until waits for it.
   */
  @Test public void connectPublishesTheLinkAndAGrantReconnects() throws Exception {
    assertFalse(uhf.connect());
    sim.grantOnRequest = false;
    sim.plug(false);
    assertFalse(uhf.connect());
    idle();
    assertEquals("Allow USB access to the UCR10, then try again", uhf.notConnectedMessage());
    sim.grantOnRequest = true;
    assertFalse(uhf.connect());
    until(uhf::isConnected);
    assertEquals(List.of(UhfManager.ReaderLink.IDLE, UhfManager.ReaderLink.NO_DEVICE,
        UhfManager.ReaderLink.NO_PERMISSION, UhfManager.ReaderLink.CONNECTED), links);
    assertEquals("UCR10 · FW 2.1 · SN SN0001", uhf.readerInfo());
  }

  /**
   * The claiming screen gets each new tag once; every read adds to totalReads, so the two counts
   * add up to it, and the first tag keeps its TID and a peak of -50.
   */
  @Test public void inventoryFillsTheAggregateAndTellsTheClaimingScreen() throws Exception {
    sim.plug(true);
    assertTrue(uhf.connect());
    uhf.claimAggregate(screen);
    uhf.startInventory(true, true, false, screen);
    assertTrue(uhf.isScanning());
    until(() -> uhf.totalReads() >= 8);
    uhf.stopInventory();
    idle();
    assertFalse(uhf.isScanning());
    assertEquals(List.of(EPC1, EPC2), seen);
    List<TagReading> snap = uhf.snapshot();
    assertEquals(2, uhf.uniqueCount());
    assertEquals(uhf.totalReads(), snap.get(0).count + snap.get(1).count);
    assertEquals(TID1, snap.get(0).tid);
    assertEquals(-50, snap.get(0).peakRssi);
    uhf.clearAggregate();
    assertEquals(0, uhf.totalReads());
    assertTrue(uhf.snapshot().isEmpty());
  }

  @Test public void inventoryFilterKeepsMatchingReadsOnly() throws Exception {
    sim.plug(true);
    assertTrue(uhf.connect());
    // The lowercase "33b2" matches only EPC2's "33B2", so the filter ignores case and the other
    // tag's reads are dropped.
    uhf.setInventoryFilter("33b2");
    uhf.startInventory(true, false, false, screen);
    until(() -> uhf.totalReads() >= 3);
    uhf.stopInventory();
    assertEquals(1, uhf.uniqueCount());
    assertEquals(EPC2, uhf.snapshot().get(0).epc);
    // With the filter still set, a single identify within 200 ms finds nothing and returns null.
    assertNull(uhf.identifyTag(false, 200));
  }

  @Test public void singleReadsCarryTidAndUserMemory() {
    sim.plug(true);
    assertTrue(uhf.connect());
    // A single read returns the first tag with its TID and a count of 1, and a full read of an EPC
    // that is not present returns null.
    TagReading t = uhf.identifyTag(true, 700);
    assertEquals(EPC1, t.epc);
    assertEquals(TID1, t.tid);
    assertEquals(1, t.count);
    TagReading full = uhf.readTargetFull(EPC2);
    assertEquals("E2003412013AFF000B111111", full.tid);
    assertEquals(USER1, full.userId);
    assertNull(uhf.readTargetFull("AAAA"));
  }

  @Test public void tagOperationsGoToTheFilteredTag() {
    sim.plug(true);
    assertTrue(uhf.connect());
    // The tag filter picks EPC2 for the write of "BEEF" at bank 3, word 0; once it is cleared, the
    // read reaches the first tag, whose user memory still starts with "0123".
    uhf.setTagFilter(UhfManager.hexToBytes(EPC2));
    assertTrue(uhf.writeTag(3, 0, "BEEF", "").ok);
    UhfManager.OpResult r = uhf.readTag(3, 0, 1, "");
    assertEquals("BEEF", r.data);
    uhf.setTagFilter(null);
    assertEquals("0123", uhf.readTag(3, 0, 1, "").data);
  }

  /**
   * After the hand-off the manager stays off the reader even across a replug; the reader types
   * each EPC behind the "#" prefix and a newline, until reclaim clears the pref and the next
   * connect takes the reader out of keyboard mode.
   */
  @Test public void keyboardHandOffLeavesTheReaderAloneUntilTakenBack() throws Exception {
    Prefs prefs = new Prefs(app);
    prefs.setPrefix("#");
    sim.plug(true);
    assertTrue(uhf.connect());
    assertTrue(uhf.switchReaderToKeyboardMode());
    assertTrue(prefs.isKeyboardHandoff());
    assertFalse(uhf.isConnected());
    sim.unplug();
    sim.plug(true);
    idle();
    assertFalse(uhf.connect());
    assertTrue(sim.inKeyboardMode());
    assertEquals("#" + EPC1 + "\n#" + EPC2 + "\n", sim.typed());
    assertTrue(uhf.notConnectedMessage().contains("keyboard mode"));

    uhf.reclaimFromKeyboardMode();
    assertFalse(prefs.isKeyboardHandoff());
    assertTrue(uhf.connect());
    assertFalse(sim.inKeyboardMode());
    // Reports once that the reader has just left keyboard mode.
    assertTrue(uhf.consumeLeftKeyboardMode());
    idle();
    assertEquals(List.of(UhfManager.ReaderLink.IDLE, UhfManager.ReaderLink.CONNECTED,
        UhfManager.ReaderLink.KEYBOARD_MODE, UhfManager.ReaderLink.IDLE, UhfManager.ReaderLink.CONNECTED), links);
  }

  /**
   * onReaderDetached is called by hand in place of the detach broadcast; the running scan must
   * report an error, stop, drop the connection and publish NO_DEVICE last.
   */
  @Test public void detachEndsTheScanAndShowsNoReader() throws Exception {
    sim.plug(true);
    assertTrue(uhf.connect());
    uhf.startInventory(true, false, false, screen);
    sim.unplug();
    uhf.onReaderDetached();
    until(() -> seen.stream().anyMatch(s -> s.startsWith("error: ")));
    assertFalse(uhf.isScanning());
    assertFalse(uhf.isConnected());
    assertEquals(UhfManager.ReaderLink.NO_DEVICE, links.get(links.size() - 1));
  }
}
