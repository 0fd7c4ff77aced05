/*
 * Binds the scan screen layout to typed references for its twenty child views, exposed as public
 * final fields next to the root LinearLayout. The two inflate overloads inflate the layout and
 * pass its root to bind, and bind can also be called directly on a root built elsewhere. bind
 * resolves the views one by one in a fixed order and throws a NullPointerException naming the
 * first missing id. So every field of a returned instance is non-null and typed exactly as the
 * layout declares it. getRoot returns the same root that bind was given.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class FragmentScanBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned unchanged by getRoot. bind casts its argument to
   * LinearLayout, so the layout root must be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionGroup;

  @NonNull
  public final ImageView btnActionsToggle;

  /**
   * Typed as LinearLayout, like btnPower and btnTimer, and unlike the ImageView buttons. Code that
   * wants ImageView behavior from these three must go through their children.
   */
  @NonNull
  public final LinearLayout btnAisense;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final ImageView btnDownload;

  @NonNull
  public final ImageView btnFilterClear;

  @NonNull
  public final ImageView btnLoad;

  @NonNull
  public final LinearLayout btnPower;

  @NonNull
  public final ImageView btnSave;

  @NonNull
  public final ImageView btnScan;

  @NonNull
  public final LinearLayout btnTimer;

  @NonNull
  public final EditText filterInput;

  @NonNull
  public final TextView filterStatus;

  @NonNull
  public final TextView scanPowerVal;

  @NonNull
  public final TextView scanTimerVal;

  @NonNull
  public final TextView statusPill;

  @NonNull
  public final TextView streamDot;

  @NonNull
  public final RecyclerView tagList;

  @NonNull
  public final TextView tapHint;

  @NonNull
  public final TextView uniqueCount;

  /**
   * Parameter order must match the call at the end of bind. Many neighbouring parameters share a
   * type, such as the run of ImageViews, so swapping two would still compile but wire a field to
   * the wrong view.
   */
  private FragmentScanBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionGroup,
      @NonNull ImageView btnActionsToggle, @NonNull LinearLayout btnAisense,
      @NonNull ImageView btnClear, @NonNull ImageView btnDownload,
      @NonNull ImageView btnFilterClear, @NonNull ImageView btnLoad,
      @NonNull LinearLayout btnPower, @NonNull ImageView btnSave, @NonNull ImageView btnScan,
      @NonNull LinearLayout btnTimer, @NonNull EditText filterInput,
      @NonNull TextView filterStatus, @NonNull TextView scanPowerVal,
      @NonNull TextView scanTimerVal, @NonNull TextView statusPill, @NonNull TextView streamDot,
      @NonNull RecyclerView tagList, @NonNull TextView tapHint, @NonNull TextView uniqueCount) {
    this.rootView = rootView;
    this.actionGroup = actionGroup;
    this.btnActionsToggle = btnActionsToggle;
    this.btnAisense = btnAisense;
    this.btnClear = btnClear;
    this.btnDownload = btnDownload;
    this.btnFilterClear = btnFilterClear;
    this.btnLoad = btnLoad;
    this.btnPower = btnPower;
    this.btnSave = btnSave;
    this.btnScan = btnScan;
    this.btnTimer = btnTimer;
    this.filterInput = filterInput;
    this.filterStatus = filterStatus;
    this.scanPowerVal = scanPowerVal;
    this.scanTimerVal = scanTimerVal;
    this.statusPill = statusPill;
    this.streamDot = streamDot;
    this.tagList = tagList;
    this.tapHint = tapHint;
    this.uniqueCount = uniqueCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching. The root therefore gets default layout parameters and
    // must be placed into a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind always sees the layout root. When attachToParent is
    // true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanBinding bind(@NonNull View rootView) {
    int id;
    // The first lookup that returns null ends this block early, and id then names the missing
    // view. For example, if tag_list is absent, the checks stop there and the tap_hint and
    // unique_count lookups never run, so the error names tag_list even if those two are missing as
    // well.
    missingId: {
      id = R.id.action_group;
      LinearLayout actionGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionGroup == null) {
        break missingId;
      }

      id = R.id.btn_actions_toggle;
      ImageView btnActionsToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnActionsToggle == null) {
        break missingId;
      }

      id = R.id.btn_aisense;
      LinearLayout btnAisense = ViewBindings.findChildViewById(rootView, id);
      if (btnAisense == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_download;
      ImageView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_filter_clear;
      ImageView btnFilterClear = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterClear == null) {
        break missingId;
      }

      id = R.id.btn_load;
      ImageView btnLoad = ViewBindings.findChildViewById(rootView, id);
      if (btnLoad == null) {
        break missingId;
      }

      id = R.id.btn_power;
      LinearLayout btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btn_save;
      ImageView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      ImageView btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btn_timer;
      LinearLayout btnTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnTimer == null) {
        break missingId;
      }

      id = R.id.filter_input;
      EditText filterInput = ViewBindings.findChildViewById(rootView, id);
      if (filterInput == null) {
        break missingId;
      }

      id = R.id.filter_status;
      TextView filterStatus = ViewBindings.findChildViewById(rootView, id);
      if (filterStatus == null) {
        break missingId;
      }

      id = R.id.scan_power_val;
      TextView scanPowerVal = ViewBindings.findChildViewById(rootView, id);
      if (scanPowerVal == null) {
        break missingId;
      }

      id = R.id.scan_timer_val;
      TextView scanTimerVal = ViewBindings.findChildViewById(rootView, id);
      if (scanTimerVal == null) {
        break missingId;
      }

      id = R.id.status_pill;
      TextView statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      id = R.id.stream_dot;
      TextView streamDot = ViewBindings.findChildViewById(rootView, id);
      if (streamDot == null) {
        break missingId;
      }

      id = R.id.tag_list;
      RecyclerView tagList = ViewBindings.findChildViewById(rootView, id);
      if (tagList == null) {
        break missingId;
      }

      id = R.id.tap_hint;
      TextView tapHint = ViewBindings.findChildViewById(rootView, id);
      if (tapHint == null) {
        break missingId;
      }

      id = R.id.unique_count;
      TextView uniqueCount = ViewBindings.findChildViewById(rootView, id);
      if (uniqueCount == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeeded. The cast is the one remaining way for
      // bind to fail, if the layout root is not a LinearLayout.
      return new FragmentScanBinding((LinearLayout) rootView, actionGroup, btnActionsToggle,
          btnAisense, btnClear, btnDownload, btnFilterClear, btnLoad, btnPower, btnSave, btnScan,
          btnTimer, filterInput, filterStatus, scanPowerVal, scanTimerVal, statusPill, streamDot,
          tagList, tapHint, uniqueCount);
    }
    // Converts the numeric id to its resource name using rootView's own Resources, so the
    // exception message shows which layout entry is missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
