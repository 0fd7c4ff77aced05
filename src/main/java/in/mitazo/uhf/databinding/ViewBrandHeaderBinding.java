/*
 * Binds a header layout that has no child views with IDs, so the binding carries only its
 * LinearLayout root. inflate builds view_brand_header, and bind null-checks and casts it.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import in.mitazo.uhf.R;

public final class ViewBrandHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewBrandHeaderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBrandHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBrandHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_brand_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBrandHeaderBinding bind(@NonNull View rootView) {
    // @NonNull is only an annotation and is not enforced at run time, so this check turns a null
    // view into a NullPointerException with the message rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws a ClassCastException if the view handed in is not a LinearLayout.
    return new ViewBrandHeaderBinding((LinearLayout) rootView);
  }
}
