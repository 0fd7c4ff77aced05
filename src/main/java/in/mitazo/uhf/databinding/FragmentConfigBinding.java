/*
 * Holds typed references to the views of the fragment_config layout, so callers reach them as
 * fields rather than by repeated id lookups. An instance comes from one of the inflate overloads,
 * which inflate the layout and pass the root to bind, or from calling bind on a root that was
 * already inflated. bind resolves all 28 child ids in a fixed order and hands them, with the root,
 * to the private constructor, so every public field is non-null once an instance exists. A missing
 * id stops construction with an exception that names that id, and getRoot returns the LinearLayout
 * root.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

/**
 * Final, with a private constructor, so bind is the only way to build an instance and no subclass
 * can add or swap views.
 */
public final class FragmentConfigBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot as the ViewBinding
   * interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCopyResult;

  @NonNull
  public final TextView btnExecute;

  /**
   * The bar and the label after it are separate views; nothing in this class links the bar's
   * progress to the label's text, so keeping them in step is left to the caller.
   */
  @NonNull
  public final SeekBar cfgPower;

  @NonNull
  public final TextView cfgPowerVal;

  @NonNull
  public final EditText fieldAddr;

  @NonNull
  public final Spinner fieldArea;

  @NonNull
  public final EditText fieldData;

  @NonNull
  public final EditText fieldLen;

  @NonNull
  public final Spinner fieldLockarea;

  @NonNull
  public final Spinner fieldLocktype;

  @NonNull
  public final EditText fieldPwd;

  @NonNull
  public final TextView fieldResult;

  @NonNull
  public final TextView hintData;

  @NonNull
  public final TextView labelData;

  /**
   * Binding the row containers as well as the inputs inside them lets a caller change a whole
   * row's visibility through one reference.
   */
  @NonNull
  public final LinearLayout rowAddrlen;

  @NonNull
  public final LinearLayout rowArea;

  @NonNull
  public final LinearLayout rowData;

  @NonNull
  public final LinearLayout rowLockarea;

  @NonNull
  public final LinearLayout rowLocktype;

  @NonNull
  public final LinearLayout rowPwd;

  @NonNull
  public final LinearLayout rowResult;

  @NonNull
  public final TextView segDestroy;

  @NonNull
  public final TextView segLock;

  @NonNull
  public final TextView segRead;

  @NonNull
  public final TextView segWrite;

  /**
   * Declared as a plain View, so the lookup accepts any View subclass that carries the status_dot
   * id.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView targetTag;

  /**
   * Stores each view as given and does no checks of its own; the NonNull annotations hold only
   * because bind rejects every null lookup before calling this.
   */
  private FragmentConfigBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnCopyResult, @NonNull TextView btnExecute, @NonNull SeekBar cfgPower,
      @NonNull TextView cfgPowerVal, @NonNull EditText fieldAddr, @NonNull Spinner fieldArea,
      @NonNull EditText fieldData, @NonNull EditText fieldLen, @NonNull Spinner fieldLockarea,
      @NonNull Spinner fieldLocktype, @NonNull EditText fieldPwd, @NonNull TextView fieldResult,
      @NonNull TextView hintData, @NonNull TextView labelData, @NonNull LinearLayout rowAddrlen,
      @NonNull LinearLayout rowArea, @NonNull LinearLayout rowData, @NonNull LinearLayout rowLockarea,
      @NonNull LinearLayout rowLocktype, @NonNull LinearLayout rowPwd, @NonNull LinearLayout rowResult,
      @NonNull TextView segDestroy, @NonNull TextView segLock, @NonNull TextView segRead,
      @NonNull TextView segWrite, @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull TextView targetTag) {
    this.rootView = rootView;
    this.btnCopyResult = btnCopyResult;
    this.btnExecute = btnExecute;
    this.cfgPower = cfgPower;
    this.cfgPowerVal = cfgPowerVal;
    this.fieldAddr = fieldAddr;
    this.fieldArea = fieldArea;
    this.fieldData = fieldData;
    this.fieldLen = fieldLen;
    this.fieldLockarea = fieldLockarea;
    this.fieldLocktype = fieldLocktype;
    this.fieldPwd = fieldPwd;
    this.fieldResult = fieldResult;
    this.hintData = hintData;
    this.labelData = labelData;
    this.rowAddrlen = rowAddrlen;
    this.rowArea = rowArea;
    this.rowData = rowData;
    this.rowLockarea = rowLockarea;
    this.rowLocktype = rowLocktype;
    this.rowPwd = rowPwd;
    this.rowResult = rowResult;
    this.segDestroy = segDestroy;
    this.segLock = segLock;
    this.segRead = segRead;
    this.segWrite = segWrite;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.targetTag = targetTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given layout params from a container;
    // the caller must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, so the inflater never
    // adds the view and the explicit addView below does it instead. Passing parent still lets the
    // inflater build layout params that suit that container. A caller that asks to attach must
    // supply a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if an id is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any already inflated root whose children carry the ids below, which lets a layout
   * inflated elsewhere be wrapped without inflating it again.
   */
  @NonNull
  public static FragmentConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so on a break the variable still holds the
    // id that failed, and control skips the constructor call and reaches the error path after the
    // block.
    missingId: {
      id = R.id.btn_copy_result;
      // findChildViewById is generic, so its result is cast to the declared type; a view with this
      // id but of another class fails here with ClassCastException rather than at a later use.
      ImageView btnCopyResult = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyResult == null) {
        break missingId;
      }

      id = R.id.btn_execute;
      TextView btnExecute = ViewBindings.findChildViewById(rootView, id);
      if (btnExecute == null) {
        break missingId;
      }

      id = R.id.cfg_power;
      SeekBar cfgPower = ViewBindings.findChildViewById(rootView, id);
      if (cfgPower == null) {
        break missingId;
      }

      id = R.id.cfg_power_val;
      TextView cfgPowerVal = ViewBindings.findChildViewById(rootView, id);
      if (cfgPowerVal == null) {
        break missingId;
      }

      id = R.id.field_addr;
      EditText fieldAddr = ViewBindings.findChildViewById(rootView, id);
      if (fieldAddr == null) {
        break missingId;
      }

      id = R.id.field_area;
      Spinner fieldArea = ViewBindings.findChildViewById(rootView, id);
      if (fieldArea == null) {
        break missingId;
      }

      // Lookups stop at the first failure: if field_data were absent, the seven lookups before it
      // succeed, id is left as R.id.field_data, and the error names only that id even when later
      // ids are missing too.
      id = R.id.field_data;
      EditText fieldData = ViewBindings.findChildViewById(rootView, id);
      if (fieldData == null) {
        break missingId;
      }

      id = R.id.field_len;
      EditText fieldLen = ViewBindings.findChildViewById(rootView, id);
      if (fieldLen == null) {
        break missingId;
      }

      id = R.id.field_lockarea;
      Spinner fieldLockarea = ViewBindings.findChildViewById(rootView, id);
      if (fieldLockarea == null) {
        break missingId;
      }

      id = R.id.field_locktype;
      Spinner fieldLocktype = ViewBindings.findChildViewById(rootView, id);
      if (fieldLocktype == null) {
        break missingId;
      }

      id = R.id.field_pwd;
      EditText fieldPwd = ViewBindings.findChildViewById(rootView, id);
      if (fieldPwd == null) {
        break missingId;
      }

      id = R.id.field_result;
      TextView fieldResult = ViewBindings.findChildViewById(rootView, id);
      if (fieldResult == null) {
        break missingId;
      }

      id = R.id.hint_data;
      TextView hintData = ViewBindings.findChildViewById(rootView, id);
      if (hintData == null) {
        break missingId;
      }

      id = R.id.label_data;
      TextView labelData = ViewBindings.findChildViewById(rootView, id);
      if (labelData == null) {
        break missingId;
      }

      id = R.id.row_addrlen;
      LinearLayout rowAddrlen = ViewBindings.findChildViewById(rootView, id);
      if (rowAddrlen == null) {
        break missingId;
      }

      id = R.id.row_area;
      LinearLayout rowArea = ViewBindings.findChildViewById(rootView, id);
      if (rowArea == null) {
        break missingId;
      }

      id = R.id.row_data;
      LinearLayout rowData = ViewBindings.findChildViewById(rootView, id);
      if (rowData == null) {
        break missingId;
      }

      id = R.id.row_lockarea;
      LinearLayout rowLockarea = ViewBindings.findChildViewById(rootView, id);
      if (rowLockarea == null) {
        break missingId;
      }

      id = R.id.row_locktype;
      LinearLayout rowLocktype = ViewBindings.findChildViewById(rootView, id);
      if (rowLocktype == null) {
        break missingId;
      }

      id = R.id.row_pwd;
      LinearLayout rowPwd = ViewBindings.findChildViewById(rootView, id);
      if (rowPwd == null) {
        break missingId;
      }

      id = R.id.row_result;
      LinearLayout rowResult = ViewBindings.findChildViewById(rootView, id);
      if (rowResult == null) {
        break missingId;
      }

      id = R.id.seg_destroy;
      TextView segDestroy = ViewBindings.findChildViewById(rootView, id);
      if (segDestroy == null) {
        break missingId;
      }

      id = R.id.seg_lock;
      TextView segLock = ViewBindings.findChildViewById(rootView, id);
      if (segLock == null) {
        break missingId;
      }

      id = R.id.seg_read;
      TextView segRead = ViewBindings.findChildViewById(rootView, id);
      if (segRead == null) {
        break missingId;
      }

      id = R.id.seg_write;
      TextView segWrite = ViewBindings.findChildViewById(rootView, id);
      if (segWrite == null) {
        break missingId;
      }

      id = R.id.status_dot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.target_tag;
      TextView targetTag = ViewBindings.findChildViewById(rootView, id);
      if (targetTag == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException here, after every child lookup has passed.
      return new FragmentConfigBinding((LinearLayout) rootView, btnCopyResult, btnExecute, cfgPower,
          cfgPowerVal, fieldAddr, fieldArea, fieldData, fieldLen, fieldLockarea, fieldLocktype,
          fieldPwd, fieldResult, hintData, labelData, rowAddrlen, rowArea, rowData, rowLockarea,
          rowLocktype, rowPwd, rowResult, segDestroy, segLock, segRead, segWrite, statusDot,
          statusText, targetTag);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, for
    // example one ending in id/field_data, so the message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so a caller catching it cannot tell it
    // apart from an ordinary null dereference by type alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
