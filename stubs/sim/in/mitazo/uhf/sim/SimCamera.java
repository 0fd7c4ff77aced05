package in.mitazo.uhf.sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in (device): a back camera on Robolectric's camera shadow. The run decides the CAMERA
 * permission, brings up the preview surface (the TextureView the scanner draws on), and shows a code: the next preview frame the decoder asks
 * for is that barcode or QR code, drawn by zxing core into the frame (NV21, black on white).
 */
public final class SimCamera {

  private static ShadowSimCamera waiting;
  private static byte[] frame;
  private static String text;
  private static BarcodeFormat format;

  private SimCamera() {}

  /** A back camera, and the CAMERA permission granted or not. */
  public static synchronized void install(boolean permitted) {
    waiting = null;
    frame = null;
    text = null;
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 0;
    ShadowCamera.clearCameraInfo();
    ShadowCamera.addCameraInfo(0, info);
    if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
  }

  /** Answers the app's pending CAMERA permission request the way the run chose at install(). */
  public static void answerPermission(Activity activity) {
    ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[r.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(r.requestedPermissions[i]);
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
  }

  /** The preview surfaces under root come up, at their laid-out size, as a device's would. */
  public static void surfaceReady(View root) {
    if (root instanceof TextureView) {
      TextureView v = (TextureView) root;
      SurfaceTexture st = new SurfaceTexture(0);
      v.setSurfaceTexture(st);
      v.getSurfaceTextureListener().onSurfaceTextureAvailable(st, v.getWidth(), v.getHeight());
    } else if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) surfaceReady(((ViewGroup) root).getChildAt(i));
    }
  }

  /** Holds a code in front of the camera for the next frame the decoder asks for. */
  public static synchronized void show(String code, BarcodeFormat f) {
    text = code;
    format = f;
    if (waiting != null) {
      ShadowSimCamera c = waiting;
      waiting = null;
      c.invokePreviewCallback(frameFor(c));
    }
  }

  static synchronized void frameWanted(ShadowSimCamera c) {
    if (text == null) {
      waiting = c;
      return;
    }
    c.invokePreviewCallback(frameFor(c));
  }

  /** One NV21 frame of the preview size with the code, a third of the short side, in the middle. */
  private static byte[] frameFor(ShadowSimCamera c) {
    Camera.Size s = c.previewSize();
    String code = text;
    text = null;
    byte[] nv21 = new byte[s.width * s.height * 3 / 2];
    java.util.Arrays.fill(nv21, (byte) 0xEB);
    java.util.Arrays.fill(nv21, s.width * s.height, nv21.length, (byte) 128);
    int side = Math.min(s.width, s.height) / 2;
    try {
      BitMatrix m = new MultiFormatWriter().encode(code, format,
          format == BarcodeFormat.QR_CODE ? side : side * 2, side, null);
      int x0 = (s.width - m.getWidth()) / 2, y0 = (s.height - m.getHeight()) / 2;
      for (int y = 0; y < m.getHeight(); y++)
        for (int x = 0; x < m.getWidth(); x++)
          if (m.get(x, y)) nv21[(y0 + y) * s.width + x0 + x] = 0x10;
    } catch (WriterException e) {
      throw new IllegalArgumentException(e);
    }
    return nv21;
  }
}
