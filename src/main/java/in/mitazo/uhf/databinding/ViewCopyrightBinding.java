/*
 * Binds a layout whose root is itself a single TextView with no children to look up, so getRoot
 * returns that TextView directly. Both inflate overloads inflate view_copyright and pass it to
 * bind.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import in.mitazo.uhf.R;

public final class ViewCopyrightBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewCopyrightBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCopyrightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCopyrightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left false so the returned view is the TextView itself; a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_copyright, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCopyrightBinding bind(@NonNull View rootView) {
    // The annotation is not enforced at run time, so a null view is rejected here with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view that is not a TextView fails this cast with a ClassCastException.
    return new ViewCopyrightBinding((TextView) rootView);
  }
}
