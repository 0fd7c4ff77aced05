/*
 * Binds the camera-scan sheet layout, whose LinearLayout root holds a DecoratedBarcodeView and an
 * ImageView close button. Both inflate overloads inflate sheet_camera_scan and then call bind.
 * bind looks up the barcode view first and the close button second, and it throws a
 * NullPointerException naming whichever is missing first.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import in.mitazo.uhf.R;

public final class SheetCameraScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DecoratedBarcodeView barcodeView;

  @NonNull
  public final ImageView btnCameraClose;

  private SheetCameraScanBinding(@NonNull LinearLayout rootView,
      @NonNull DecoratedBarcodeView barcodeView, @NonNull ImageView btnCameraClose) {
    this.rootView = rootView;
    this.barcodeView = barcodeView;
    this.btnCameraClose = btnCameraClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCameraScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCameraScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left false so the returned view is the sheet root; the manual addView below
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_camera_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCameraScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Because id is set before each lookup, a break out of this block leaves id naming the missing
    // view; if both views are absent, only barcode_view is reported.
    missingId: {
      id = R.id.barcode_view;
      DecoratedBarcodeView barcodeView = ViewBindings.findChildViewById(rootView, id);
      if (barcodeView == null) {
        break missingId;
      }

      id = R.id.btn_camera_close;
      ImageView btnCameraClose = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraClose == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws even though both children were found.
      return new SheetCameraScanBinding((LinearLayout) rootView, barcodeView, btnCameraClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
