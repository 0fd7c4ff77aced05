/*
 * Binds the views of the activity_main layout, whose root is a ConstraintLayout, to typed fields.
 * inflate reads the layout and passes the root to bind, which looks up each required id and either
 * builds the binding or throws, naming the first id not found. The root is reachable both through
 * getRoot and through the public root field, and both hold the same object.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout navBar;

  @NonNull
  public final FrameLayout navHost;

  /**
   * Same object as rootView. bind fills it by casting the root rather than by an id lookup, so it
   * can never be the view reported as missing.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final View scanGlow;

  @NonNull
  public final LinearLayout tabConfig;

  @NonNull
  public final ImageView tabConfigIcon;

  @NonNull
  public final TextView tabConfigLabel;

  @NonNull
  public final LinearLayout tabCustom;

  @NonNull
  public final ImageView tabCustomIcon;

  @NonNull
  public final TextView tabCustomLabel;

  @NonNull
  public final LinearLayout tabMore;

  @NonNull
  public final LinearLayout tabScan;

  @NonNull
  public final TextView tabScanLabel;

  @NonNull
  public final ImageView tabSettingsIcon;

  @NonNull
  public final TextView tabSettingsLabel;

  @NonNull
  public final LinearLayout tabTesting;

  @NonNull
  public final ImageView tabTestingIcon;

  @NonNull
  public final TextView tabTestingLabel;

  /**
   * Only bind calls this, after checking that every looked-up view is non-null. Argument order
   * must match that call, because parameters of the same type could be swapped without a compile
   * error.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout navBar,
      @NonNull FrameLayout navHost, @NonNull ConstraintLayout root, @NonNull View scanGlow,
      @NonNull LinearLayout tabConfig, @NonNull ImageView tabConfigIcon,
      @NonNull TextView tabConfigLabel, @NonNull LinearLayout tabCustom,
      @NonNull ImageView tabCustomIcon, @NonNull TextView tabCustomLabel,
      @NonNull LinearLayout tabMore, @NonNull LinearLayout tabScan,
      @NonNull TextView tabScanLabel, @NonNull ImageView tabSettingsIcon,
      @NonNull TextView tabSettingsLabel, @NonNull LinearLayout tabTesting,
      @NonNull ImageView tabTestingIcon, @NonNull TextView tabTestingLabel) {
    this.rootView = rootView;
    this.navBar = navBar;
    this.navHost = navHost;
    this.root = root;
    this.scanGlow = scanGlow;
    this.tabConfig = tabConfig;
    this.tabConfigIcon = tabConfigIcon;
    this.tabConfigLabel = tabConfigLabel;
    this.tabCustom = tabCustom;
    this.tabCustomIcon = tabCustomIcon;
    this.tabCustomLabel = tabCustomLabel;
    this.tabMore = tabMore;
    this.tabScan = tabScan;
    this.tabScanLabel = tabScanLabel;
    this.tabSettingsIcon = tabSettingsIcon;
    this.tabSettingsLabel = tabSettingsLabel;
    this.tabTesting = tabTesting;
    this.tabTestingIcon = tabTestingIcon;
    this.tabTestingLabel = tabTestingLabel;
  }

  /**
   * Narrows the return type to ConstraintLayout. It returns the same object as the public root
   * field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent means no layout params derived from a parent and no attachment, so the caller must
   * place the returned root itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root rather than the parent.
    // bind needs that root to search and cast.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding the root by hand here keeps the attach behaviour, while bind still sees the layout
    // root rather than the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up ids in alphabetical order of their names and stops at the first absent one, so with
   * several absent views only the first in that order is reported.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // A break skips the return below, so the throw after this block runs only when a lookup
    // returned null.
    missingId: {
      id = R.id.nav_bar;
      LinearLayout navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.nav_host;
      FrameLayout navHost = ViewBindings.findChildViewById(rootView, id);
      if (navHost == null) {
        break missingId;
      }

      // No lookup happens here, so a failure cannot point at this view. The cast throws
      // ClassCastException if the layout root is not a ConstraintLayout, and because it sits
      // before the remaining lookups, a wrong root type is reported even if later views are also
      // absent.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scan_glow;
      View scanGlow = ViewBindings.findChildViewById(rootView, id);
      if (scanGlow == null) {
        break missingId;
      }

      id = R.id.tab_config;
      LinearLayout tabConfig = ViewBindings.findChildViewById(rootView, id);
      if (tabConfig == null) {
        break missingId;
      }

      id = R.id.tab_config_icon;
      ImageView tabConfigIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabConfigIcon == null) {
        break missingId;
      }

      id = R.id.tab_config_label;
      TextView tabConfigLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabConfigLabel == null) {
        break missingId;
      }

      id = R.id.tab_custom;
      LinearLayout tabCustom = ViewBindings.findChildViewById(rootView, id);
      if (tabCustom == null) {
        break missingId;
      }

      id = R.id.tab_custom_icon;
      ImageView tabCustomIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabCustomIcon == null) {
        break missingId;
      }

      id = R.id.tab_custom_label;
      TextView tabCustomLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabCustomLabel == null) {
        break missingId;
      }

      id = R.id.tab_more;
      LinearLayout tabMore = ViewBindings.findChildViewById(rootView, id);
      if (tabMore == null) {
        break missingId;
      }

      id = R.id.tab_scan;
      LinearLayout tabScan = ViewBindings.findChildViewById(rootView, id);
      if (tabScan == null) {
        break missingId;
      }

      id = R.id.tab_scan_label;
      TextView tabScanLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabScanLabel == null) {
        break missingId;
      }

      id = R.id.tab_settings_icon;
      ImageView tabSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabSettingsIcon == null) {
        break missingId;
      }

      id = R.id.tab_settings_label;
      TextView tabSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabSettingsLabel == null) {
        break missingId;
      }

      id = R.id.tab_testing;
      LinearLayout tabTesting = ViewBindings.findChildViewById(rootView, id);
      if (tabTesting == null) {
        break missingId;
      }

      id = R.id.tab_testing_icon;
      ImageView tabTestingIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabTestingIcon == null) {
        break missingId;
      }

      id = R.id.tab_testing_label;
      TextView tabTestingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabTestingLabel == null) {
        break missingId;
      }

      // Every argument has passed its null check by this point. rootView and root are the same
      // object cast the same way.
      return new ActivityMainBinding((ConstraintLayout) rootView, navBar, navHost, root, scanGlow,
          tabConfig, tabConfigIcon, tabConfigLabel, tabCustom, tabCustomIcon, tabCustomLabel,
          tabMore, tabScan, tabScanLabel, tabSettingsIcon, tabSettingsLabel, tabTesting,
          tabTestingIcon, tabTestingLabel);
    }
    // id holds the last id assigned before the break, e.g. R.id.nav_bar when the first lookup
    // fails, which getResourceName turns into "in.mitazo.uhf:id/nav_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null guarantees callers either a complete binding or an
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
