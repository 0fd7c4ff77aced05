/*
 * Binds the more-menu layout, whose root is a FrameLayout, to typed references for a child host
 * container, a menu and two menu rows. The inflate methods inflate the layout and delegate to
 * bind. bind resolves the four child views in order and throws a NullPointerException naming the
 * first one missing, so a returned instance never has a null field.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class FragmentMoreBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout moreChildHost;

  @NonNull
  public final LinearLayout moreMenu;

  @NonNull
  public final LinearLayout rowInventory;

  @NonNull
  public final LinearLayout rowSettings;

  private FragmentMoreBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout moreChildHost,
      @NonNull LinearLayout moreMenu, @NonNull LinearLayout rowInventory,
      @NonNull LinearLayout rowSettings) {
    this.rootView = rootView;
    this.moreChildHost = moreChildHost;
    this.moreMenu = moreMenu;
    this.rowInventory = rowInventory;
    this.rowSettings = rowSettings;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by hand after inflation, so the value passed to bind is the layout root
    // and not the parent. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoreBinding bind(@NonNull View rootView) {
    int id;
    // A break here skips the constructor call and drops to the error path, with id still holding
    // the view that was not found.
    missingId: {
      id = R.id.more_child_host;
      FrameLayout moreChildHost = ViewBindings.findChildViewById(rootView, id);
      if (moreChildHost == null) {
        break missingId;
      }

      id = R.id.more_menu;
      LinearLayout moreMenu = ViewBindings.findChildViewById(rootView, id);
      if (moreMenu == null) {
        break missingId;
      }

      id = R.id.row_inventory;
      LinearLayout rowInventory = ViewBindings.findChildViewById(rootView, id);
      if (rowInventory == null) {
        break missingId;
      }

      id = R.id.row_settings;
      LinearLayout rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout; any other root type
      // throws ClassCastException here.
      return new FragmentMoreBinding((FrameLayout) rootView, moreChildHost, moreMenu, rowInventory,
          rowSettings);
    }
    // This String local can reuse the label's name without a clash, because Java keeps statement
    // labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
