package in.mitazo.uhf.sim;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the host's part (Android's launcher and the phone): starts the app on Robolectric as
 * Android does, from the manifest's launcher intent, with the stand-in UCR10 plugged in; lets the
 * reader connect, reads the reader's tags when the Scan tab is open, prints what the screen shows and
 * writes a picture of the window to target/start.png. The system property start.tab, when set, is the
 * launch intent's "tab" extra (0 Custom, 1 Testing, 2 Scan, 3 Config, 4 More).
 */
public class Start {

  public static void main(String[] args) {
    Result r = JUnitCore.runClasses(Host.class);
    for (Failure f : r.getFailures()) System.out.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Host {

    @Test
    public void launch() throws Exception {
      SimUcr10 reader = new SimUcr10();
      reader.addTag("E28011700000020A1B2C3D4E", "E2801170200012345678ABCD", "0123456789ABCDEF0123456789ABCDEF");
      reader.addTag("300833B2DDD9014000000001", "E2003412013AFF000B111111", "00000000000000000000000000000000").rssi = -65;
      reader.plug(true);

      Application app = RuntimeEnvironment.getApplication();
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      String tab = System.getProperty("start.tab");
      if (tab != null && !tab.isEmpty()) launch.putExtra("tab", Integer.parseInt(tab));
      MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      for (int i = 0; i < 300 && !UhfManager.get(a).isConnected(); i++) pass(10);
      if (a.getCurrentTab() == MainActivity.TAB_SCAN) {
        a.findViewById(in.mitazo.uhf.R.id.btn_scan).performClick();
        for (int i = 0; i < 20; i++) pass(50);
        a.findViewById(in.mitazo.uhf.R.id.btn_scan).performClick();
        pass(50);
      }

      View root = a.getWindow().getDecorView();
      System.out.println("Screen (tab " + a.getCurrentTab() + "):");
      print(root);
      Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(shot));
      File png = new File("target", "start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture of the window: " + png.getPath());
    }

    /** Lets the app's threads work while the main looper runs for this long. */
    private static void pass(long ms) throws InterruptedException {
      Thread.sleep(ms / 5);
      ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Every text on screen, in layout order. */
    private static void print(View v) {
      if (!v.isShown()) return;
      if (v instanceof TextView) {
        CharSequence t = ((TextView) v).getText();
        if (t.length() > 0) System.out.println("  " + t.toString().replace("\n", " | "));
      } else if (v instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
      }
    }
  }
}
