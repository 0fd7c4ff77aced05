/*
 * Binds the power popup layout, whose LinearLayout root holds two text views and a SeekBar field
 * named scanPower. Both inflate overloads inflate the popup_power layout and pass the result to
 * bind. bind finds the three children by ID and throws a NullPointerException naming the first one
 * that is missing.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class PopupPowerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView popupPowerMax;

  @NonNull
  public final TextView popupPowerVal;

  @NonNull
  public final SeekBar scanPower;

  private PopupPowerBinding(@NonNull LinearLayout rootView, @NonNull TextView popupPowerMax,
      @NonNull TextView popupPowerVal, @NonNull SeekBar scanPower) {
    this.rootView = rootView;
    this.popupPowerMax = popupPowerMax;
    this.popupPowerVal = popupPowerVal;
    this.scanPower = scanPower;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupPowerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupPowerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false in this call, so the returned view is the popup root and not the
    // parent. A true attachToParent then adds the root by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.popup_power, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupPowerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is assigned before every lookup. For example, if popup_power_val is absent, the break
    // leaves id equal to that view's ID, and the code below reports it by resource name.
    missingId: {
      id = R.id.popup_power_max;
      TextView popupPowerMax = ViewBindings.findChildViewById(rootView, id);
      if (popupPowerMax == null) {
        break missingId;
      }

      id = R.id.popup_power_val;
      TextView popupPowerVal = ViewBindings.findChildViewById(rootView, id);
      if (popupPowerVal == null) {
        break missingId;
      }

      id = R.id.scan_power;
      SeekBar scanPower = ViewBindings.findChildViewById(rootView, id);
      if (scanPower == null) {
        break missingId;
      }

      // The cast requires the popup's root to be a LinearLayout; any other root type throws a
      // ClassCastException here.
      return new PopupPowerBinding((LinearLayout) rootView, popupPowerMax, popupPowerVal,
          scanPower);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
