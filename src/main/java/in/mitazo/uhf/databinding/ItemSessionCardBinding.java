/*
 * Wraps one session-card row layout and exposes its root LinearLayout and eleven child views as
 * typed final fields. Callers can inflate the layout through either inflate overload, both of
 * which end in bind. They can also pass a view they have already inflated straight to bind. bind
 * looks up each child by ID in a fixed order. It either builds the binding or throws an exception
 * naming the first ID it could not find.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class ItemSessionCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnExcel;

  @NonNull
  public final ImageView btnPdf;

  @NonNull
  public final TextView datetime;

  @NonNull
  public final LinearLayout expand;

  @NonNull
  public final TextView expandHint;

  @NonNull
  public final TextView name;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final TextView serial;

  @NonNull
  public final TextView tagCount;

  @NonNull
  public final TextView totalReads;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every field has
   * passed its null check before it is stored.
   */
  private ItemSessionCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
      @NonNull ImageView btnExcel, @NonNull ImageView btnPdf, @NonNull TextView datetime,
      @NonNull LinearLayout expand, @NonNull TextView expandHint, @NonNull TextView name,
      @NonNull CheckBox selectBox, @NonNull TextView serial, @NonNull TextView tagCount,
      @NonNull TextView totalReads) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnExcel = btnExcel;
    this.btnPdf = btnPdf;
    this.datetime = datetime;
    this.expand = expand;
    this.expandHint = expandHint;
    this.name = name;
    this.selectBox = selectBox;
    this.serial = serial;
    this.tagCount = tagCount;
    this.totalReads = totalReads;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionCardBinding inflate(@NonNull LayoutInflater inflater) {
    // This shortcut passes no parent, so the view is never attached and the inflater has no
    // container from which to build the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always false in this call, so the returned view is the card itself and not the parent.
    View root = inflater.inflate(R.layout.item_session_card, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores the ID in id before its lookup. A break out of this labelled block
    // therefore leaves id holding exactly the view that was absent. Lookups run in the order
    // listed and stop at the first failure; for example, if only tag_count is missing, the earlier
    // eight lookups succeed and id ends as R.id.tag_count.
    missingId: {
      id = R.id.btn_delete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_excel;
      ImageView btnExcel = ViewBindings.findChildViewById(rootView, id);
      if (btnExcel == null) {
        break missingId;
      }

      id = R.id.btn_pdf;
      ImageView btnPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnPdf == null) {
        break missingId;
      }

      id = R.id.datetime;
      TextView datetime = ViewBindings.findChildViewById(rootView, id);
      if (datetime == null) {
        break missingId;
      }

      id = R.id.expand;
      LinearLayout expand = ViewBindings.findChildViewById(rootView, id);
      if (expand == null) {
        break missingId;
      }

      id = R.id.expand_hint;
      TextView expandHint = ViewBindings.findChildViewById(rootView, id);
      if (expandHint == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.select_box;
      CheckBox selectBox = ViewBindings.findChildViewById(rootView, id);
      if (selectBox == null) {
        break missingId;
      }

      id = R.id.serial;
      TextView serial = ViewBindings.findChildViewById(rootView, id);
      if (serial == null) {
        break missingId;
      }

      id = R.id.tag_count;
      TextView tagCount = ViewBindings.findChildViewById(rootView, id);
      if (tagCount == null) {
        break missingId;
      }

      id = R.id.total_reads;
      TextView totalReads = ViewBindings.findChildViewById(rootView, id);
      if (totalReads == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view whose root is another type fails with
      // a ClassCastException even when every child is present.
      return new ItemSessionCardBinding((LinearLayout) rootView, btnDelete, btnExcel, btnPdf,
          datetime, expand, expandHint, name, selectBox, serial, tagCount, totalReads);
    }
    // This turns the numeric ID into its full resource name for the message. The local variable
    // can reuse the label's name because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
