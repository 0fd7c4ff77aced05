/*
 * Checks SessionRepository's save, list, search, rename and delete against its database; every
 * repository call answers through a callback posted to the main looper, so await and awaitDone
 * sleep and idle that looper until the answer lands.
 */
package in.mitazo.uhf.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.mitazo.uhf.FreshProcess;
import in.mitazo.uhf.data.db.SessionEntity;
import in.mitazo.uhf.data.db.TagEntity;
import in.mitazo.uhf.rfid.TagReading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionRepositoryTest {
  SessionRepository repo;

  @Before public void setUp() {
    // Drops the AppDatabase singleton so the repository does not reuse a database from an earlier
    // test.
    FreshProcess.reset();
    repo = new SessionRepository(RuntimeEnvironment.getApplication());
  }

  /** Waits for a repository callback, running the main looper it posts to. */
  static <T> T await(Consumer<SessionRepository.Callback<T>> call) throws InterruptedException {
    // A null value counts as "not yet answered", so a callback that delivers null fails the
    // assertNotNull below.
    AtomicReference<T> got = new AtomicReference<>();
    call.accept(got::set);
    // At most 500 rounds of 5 ms, about 2.5 seconds, before giving up.
    for (int i = 0; i < 500 && got.get() == null; i++) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); }
    assertNotNull(got.get());
    return got.get();
  }

  static void awaitDone(Consumer<Runnable> call) throws InterruptedException {
    // A one-element array, because the lambda cannot assign a local variable.
    boolean[] done = {false};
    call.accept(() -> done[0] = true);
    for (int i = 0; i < 500 && !done[0]; i++) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(done[0]);
  }

  /**
   * Each tag has 3 reads, a peak of -55 and no TID, which lets the tests check the derived totals
   * and how a null TID is stored.
   */
  static List<TagReading> tags(String... epcs) {
    List<TagReading> out = new ArrayList<>();
    for (String e : epcs) {
      TagReading t = new TagReading(e);
      t.count = 3;
      t.peakRssi = -55;
      t.tid = null;
      out.add(t);
    }
    return out;
  }

  @Test public void savedSessionsListSearchAndKeepTheirTags() throws Exception {
    // The explicit type witness pins T to Long, which the lambda alone does not let the compiler
    // infer.
    long first = SessionRepositoryTest.<Long>await(cb -> repo.saveSession("Dock 4", tags("AAAA", "BBBB"), 5000, cb));
    // A blank name is stored as "Session", and it comes back at index 0, ahead of the older "Dock
    // 4", so the list is newest first.
    SessionRepositoryTest.<Long>await(cb -> repo.saveSession("  ", tags("CCCC"), 0, cb));

    List<SessionEntity> all = await(cb -> repo.loadSessions(null, cb));
    assertEquals(2, all.size());
    assertEquals("Session", all.get(0).name);
    SessionEntity dock = all.get(1);
    assertEquals(first, dock.id);
    assertEquals(2, dock.uniqueTags);
    // Two tags of 3 reads each give 6 total reads.
    assertEquals(6, dock.totalReads);
    assertEquals(5000, dock.durationMs);

    // " ock " still finds "Dock 4", so the query is trimmed and matched as a substring.
    List<SessionEntity> found = await(cb -> repo.loadSessions(" ock ", cb));
    assertEquals(1, found.size());
    assertEquals("Dock 4", found.get(0).name);

    List<TagEntity> rows = await(cb -> repo.loadTags(first, cb));
    assertEquals(2, rows.size());
    assertEquals("AAAA", rows.get(0).epc);
    assertEquals("RFID", rows.get(0).type);
    // The null TID comes back as an empty string, and the type is filled in as "RFID".
    assertEquals("", rows.get(0).tid);
    assertEquals(-55, rows.get(0).peakRssi);
    assertEquals(3, rows.get(0).count);
  }

  @Test public void renameDeleteAndClearAllTakeTheTagsAlong() throws Exception {
    long a = SessionRepositoryTest.<Long>await(cb -> repo.saveSession("A", tags("AAAA"), 0, cb));
    long b = SessionRepositoryTest.<Long>await(cb -> repo.saveSession("B", tags("BBBB"), 0, cb));
    List<SessionEntity> all = await(cb -> repo.loadSessions(null, cb));
    // Index 1 is "A", the older of the two saved sessions.
    SessionEntity sa = all.get(1);

    awaitDone(done -> repo.rename(sa, "Aisle 7", done));
    // The lowercase query "aisle" finds "Aisle 7", so search ignores case.
    assertEquals(1, SessionRepositoryTest.<List<SessionEntity>>await(cb -> repo.loadSessions("aisle", cb)).size());

    awaitDone(done -> repo.deleteSession(sa, done));
    // Deleting a session leaves no tag rows behind for its id.
    assertTrue(SessionRepositoryTest.<List<TagEntity>>await(cb -> repo.loadTags(a, cb)).isEmpty());
    assertEquals(1, SessionRepositoryTest.<List<SessionEntity>>await(cb -> repo.loadSessions(null, cb)).size());

    // Clearing everything also removes the tags of session b, which was never deleted on its own.
    awaitDone(done -> repo.clearAllSessions(done));
    assertTrue(SessionRepositoryTest.<List<SessionEntity>>await(cb -> repo.loadSessions(null, cb)).isEmpty());
    assertTrue(SessionRepositoryTest.<List<TagEntity>>await(cb -> repo.loadTags(b, cb)).isEmpty());
  }
}
