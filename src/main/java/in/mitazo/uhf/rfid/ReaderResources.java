package in.mitazo.uhf.rfid;

import android.content.Context;

/**
 * Central place to release the RFID reader resources this module holds.
 */
public final class ReaderResources {

  private ReaderResources() {
  }

  /**
   * Disconnects the reader on a background thread.
   */
  public static void releaseAll(final Context ctx) {
    // Disconnect on an application context so no Activity is held by the worker thread.
    final Context app = ctx.getApplicationContext();
    // Returns before the disconnect runs, so callers cannot assume the reader is released yet. Any
    // Throwable from it is swallowed.
    new Thread(() -> {
      try { UhfManager.get(app).disconnect(); } catch (Throwable ignored) { }
    }, "reader-release").start();
  }
}
