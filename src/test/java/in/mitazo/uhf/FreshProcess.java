/*
 * Resets, by reflection, the static state that lives on between Robolectric tests in one JVM:
 * Ucr10's receiver flag and pending map, the UhfManager and AppDatabase singletons, TriggerBus's
 * edge times, MainActivity's foreground flag and FileProvider's path cache. reset has to run
 * before the code under test builds any of these again, which is why AppRun's constructor and the
 * tests' setUp methods call it first.
 */
package in.mitazo.uhf;

import androidx.core.content.FileProvider;

import in.mitazo.ucr10.Ucr10;
import in.mitazo.uhf.data.db.AppDatabase;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;

/** Robolectric keeps static fields between tests; this clears those a new process starts without. */
public final class FreshProcess {
  private FreshProcess() {}

  public static void reset() {
    try {
      Field f = Ucr10.class.getDeclaredField("receiversRegistered");
      f.setAccessible(true);
      f.setBoolean(null, false);
      f = Ucr10.class.getDeclaredField("PENDING");
      f.setAccessible(true);
      ((Map<?, ?>) f.get(null)).clear();
      f = UhfManager.class.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
      f = AppDatabase.class.getDeclaredField("instance");
      f.setAccessible(true);
      // The open database is closed before its reference is dropped, so the next getter opens a
      // new one instead of the old connection staying open.
      if (f.get(null) != null) ((AppDatabase) f.get(null)).close();
      f.set(null, null);
      for (String edge : new String[] {"lastDown", "lastUp"}) {
        f = TriggerBus.class.getDeclaredField(edge);
        f.setAccessible(true);
        f.setLong(null, 0);
      }
      MainActivity.isForeground = false;
      // FileProvider keeps its path setup per authority in this static map; clearing it makes the
      // next getUriForFile build it again for the current application.
      f = FileProvider.class.getDeclaredField("sCache");
      f.setAccessible(true);
      ((Map<?, ?>) f.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      // A renamed or missing field fails the test at once rather than leaving old state in place.
      throw new AssertionError(e);
    }
  }
}
