/*
 * Holds typed references to the views of the inventory screen layout, so callers avoid repeated id
 * lookups. A caller either calls one of the inflate methods, which inflates the layout and then
 * runs bind, or passes an already inflated root straight to bind. bind checks each required view
 * in a fixed order and fails fast, naming the resource of the first one that is absent. An
 * instance is therefore only ever built with every field filled. getRoot hands back the root
 * LinearLayout for the caller to display.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class FragmentInventoryBinding implements ViewBinding {
  /**
   * The layout's top-level view. bind casts the root it is given to LinearLayout, so a layout
   * whose root is another type fails there with a ClassCastException rather than with the
   * missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final EditText search;

  @NonNull
  public final TextView selAll;

  @NonNull
  public final ImageView selClose;

  @NonNull
  public final ImageView selDelete;

  @NonNull
  public final ImageView selExcel;

  @NonNull
  public final ImageView selPdf;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView selectionCount;

  @NonNull
  public final RecyclerView sessionList;

  @NonNull
  public final Spinner sortSpinner;

  /**
   * Private, so instances only come from bind, which has already confirmed that none of these
   * arguments is null.
   */
  private FragmentInventoryBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull EditText search, @NonNull TextView selAll, @NonNull ImageView selClose,
      @NonNull ImageView selDelete, @NonNull ImageView selExcel, @NonNull ImageView selPdf,
      @NonNull LinearLayout selectionBar, @NonNull TextView selectionCount,
      @NonNull RecyclerView sessionList, @NonNull Spinner sortSpinner) {
    this.rootView = rootView;
    this.empty = empty;
    this.search = search;
    this.selAll = selAll;
    this.selClose = selClose;
    this.selDelete = selDelete;
    this.selExcel = selExcel;
    this.selPdf = selPdf;
    this.selectionBar = selectionBar;
    this.selectionCount = selectionCount;
    this.sessionList = sessionList;
    this.sortSpinner = sortSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root takes no layout parameters from a container and
    // is never attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, so the parent still
    // supplies layout parameters but bind receives the layout root itself rather than the parent.
    // The root is then added by hand. With attachToParent true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.fragment_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInventoryBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup leaves this labeled block with break on the first missing view, and id still
    // holds that view's id. Only when all eleven views are found does the block reach the return.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.sel_all;
      TextView selAll = ViewBindings.findChildViewById(rootView, id);
      if (selAll == null) {
        break missingId;
      }

      id = R.id.sel_close;
      ImageView selClose = ViewBindings.findChildViewById(rootView, id);
      if (selClose == null) {
        break missingId;
      }

      id = R.id.sel_delete;
      ImageView selDelete = ViewBindings.findChildViewById(rootView, id);
      if (selDelete == null) {
        break missingId;
      }

      id = R.id.sel_excel;
      ImageView selExcel = ViewBindings.findChildViewById(rootView, id);
      if (selExcel == null) {
        break missingId;
      }

      id = R.id.sel_pdf;
      ImageView selPdf = ViewBindings.findChildViewById(rootView, id);
      if (selPdf == null) {
        break missingId;
      }

      id = R.id.selection_bar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.selection_count;
      TextView selectionCount = ViewBindings.findChildViewById(rootView, id);
      if (selectionCount == null) {
        break missingId;
      }

      id = R.id.session_list;
      RecyclerView sessionList = ViewBindings.findChildViewById(rootView, id);
      if (sessionList == null) {
        break missingId;
      }

      id = R.id.sort_spinner;
      Spinner sortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sortSpinner == null) {
        break missingId;
      }

      return new FragmentInventoryBinding((LinearLayout) rootView, empty, search, selAll, selClose,
          selDelete, selExcel, selPdf, selectionBar, selectionCount, sessionList, sortSpinner);
    }
    // Turns the failed numeric id into its full resource name, in package:type/entry form, so the
    // message says which view the layout lacks instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
