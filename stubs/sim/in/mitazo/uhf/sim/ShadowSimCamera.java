package in.mitazo.uhf.sim;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Stand-in (device): Robolectric's camera shadow, handing each requested preview frame to {@link SimCamera}. */
@Implements(Camera.class)
public class ShadowSimCamera extends ShadowCamera {

  @Implementation
  @Override
  protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
    super.setOneShotPreviewCallback(cb);
    SimCamera.frameWanted(this);
  }

  Camera.Size previewSize() {
    return getParameters().getPreviewSize();
  }
}
