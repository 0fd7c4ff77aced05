package in.mitazo.uhf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import in.mitazo.uhf.sim.SimUcr10;
import in.mitazo.uhf.ui.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started as Android starts it, with the stand-in UCR10 plugged in; as a rule, it closes the
 * activity after the test so nothing of it reaches the next one.
 */
public final class AppRun extends ExternalResource {
  public static final String EPC1 = "E28011700000020A1B2C3D4E", EPC2 = "300833B2DDD9014000000001";
  public static final String TID1 = "E2801170200012345678ABCD", TID2 = "E2003412013AFF000B111111";
  public static final String USER1 = "0123456789ABCDEF0123456789ABCDEF", USER2 = "00000000000000000000000000000000";

  public final SimUcr10 sim;
  public final SimUcr10.SimTag tag1, tag2;
  public ActivityController<MainActivity> controller;
  public MainActivity activity;

  public AppRun() {
    FreshProcess.reset();
    sim = new SimUcr10();
    tag1 = sim.addTag(EPC1, TID1, USER1);
    tag2 = sim.addTag(EPC2, TID2, USER2);
    tag2.rssi = -65;
    sim.plug(true);
    idle();   // the attach broadcast goes out before the app is opened
  }

  @Override protected void after() {
    if (controller != null) close(controller);
  }

  /** Takes an activity through to destroyed from wherever it stands. */
  public static void close(ActivityController<?> c) {
    androidx.lifecycle.Lifecycle.State s = ((androidx.lifecycle.LifecycleOwner) c.get()).getLifecycle().getCurrentState();
    if (s.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) c.pause();
    if (s.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) c.stop();
    if (s != androidx.lifecycle.Lifecycle.State.DESTROYED) c.destroy();
  }

  /** Launches MainActivity from the launcher intent, on the given tab, and lets the reader connect. */
  public MainActivity start(int tab) {
    launch(tab);
    until(() -> in.mitazo.uhf.rfid.UhfManager.get(activity).isConnected());
    return activity;
  }

  /** Launches MainActivity from the launcher intent with the "tab" extra. */
  public MainActivity launch(int tab) {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    launch.putExtra("tab", tab);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    idle();
    return activity;
  }

  /** Hands a document back to the picker the app opened, as the system's document UI does. */
  public void answerPicker(android.net.Uri uri) {
    org.robolectric.shadows.ShadowActivity a = shadowOf(activity);
    a.getNextStartedActivity();   // the picker, off the started list too
    a.receiveResult(a.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    idle();
  }

  /** A file of the app's cache as a document provider hands it out (with its name and size). */
  public android.net.Uri document(java.io.File f) {
    return androidx.core.content.FileProvider.getUriForFile(activity, "in.mitazo.uhf.fileprovider", f);
  }

  public String text(int id) {
    return ((android.widget.TextView) view(id)).getText().toString();
  }

  /** The text of view textId in each row of a list, top first. */
  public java.util.List<String> rows(int listId, int textId) {
    run(100);
    androidx.recyclerview.widget.RecyclerView rv = view(listId);
    java.util.List<String> out = new java.util.ArrayList<>();
    for (int i = 0; i < rv.getChildCount(); i++) {
      out.add(((android.widget.TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
    }
    return out;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, frames included, while background work finishes, until the condition holds. */
  public static void until(BooleanSupplier c) {
    for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }
    assertTrue(c.getAsBoolean());
  }

  /** Lets time pass on the main looper (poll loops, timers), with background threads running. */
  public static void run(long ms) {
    for (long t = 0; t < ms; t += 50) {
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }
  }

  public <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  public void click(int id) {
    View v = view(id);
    assertTrue(v.performClick());
    idle();
  }

  /** The dialog on top. */
  public static AlertDialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d != null && d.isShowing());
    return (AlertDialog) d;
  }

  /** Presses a button of the dialog on top (DialogInterface.BUTTON_*). */
  public static void press(int which) {
    assertTrue(dialog().getButton(which).performClick());
    idle();
  }

  /** Picks a row of the dialog's list. */
  public static void pick(int index) {
    ListView lv = dialog().getListView();
    lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
    idle();
  }

  /** The text field of the dialog on top. */
  public static EditText field() {
    return first(dialog().getWindow().getDecorView(), EditText.class);
  }

  @SuppressWarnings("unchecked")
  public static <T extends View> T first(View v, Class<T> type) {
    if (type.isInstance(v)) return (T) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = first(((ViewGroup) v).getChildAt(i), type);
        if (t != null) return t;
      }
    }
    return null;
  }
}
