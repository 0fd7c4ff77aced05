/*
 * Holds typed references to the views of the fragment_custom_scan layout, including the app's own
 * chart views, a list, a search field and two panes. An instance comes from an inflate overload,
 * which inflates the layout and passes the root to bind, or from calling bind on a root that was
 * already inflated. bind looks up all 25 child ids in a fixed order, returns at the first one it
 * cannot find with an exception naming it, and otherwise passes every view and the root to the
 * private constructor. Once built, every public field is non-null and getRoot returns the
 * LinearLayout root.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;
import in.mitazo.uhf.ui.custom.charts.BarChartView;
import in.mitazo.uhf.ui.custom.charts.LineChartView;
import in.mitazo.uhf.ui.custom.charts.PieChartView;

/**
 * Final, with a private constructor, so instances come only from bind and the view set cannot be
 * changed by subclassing.
 */
public final class FragmentCustomScanBinding implements ViewBinding {
  /**
   * The inflated root, held privately and handed out through getRoot for the ViewBinding
   * interface.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnExport;

  @NonNull
  public final TextView btnFoundFilter;

  @NonNull
  public final ImageView btnImport;

  @NonNull
  public final TextView btnImportEmpty;

  /**
   * Declared as a LinearLayout rather than a button, so a click listener set here covers the
   * container and everything inside it.
   */
  @NonNull
  public final LinearLayout btnPower;

  @NonNull
  public final ImageView btnScan;

  /**
   * The chart fields use the app's own view classes; the typed lookup requires the element with
   * each id to be exactly that class or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final PieChartView chartCompletion;

  @NonNull
  public final BarChartView chartCounts;

  @NonNull
  public final BarChartView chartMissing;

  @NonNull
  public final PieChartView chartMix;

  @NonNull
  public final BarChartView chartProgress;

  @NonNull
  public final LineChartView chartProgressLine;

  @NonNull
  public final LinearLayout emptyState;

  /**
   * Bound without an adapter; nothing in this class sets one, so the list shows no items until the
   * caller does.
   */
  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final TextView missingText;

  /**
   * paneDash is a ScrollView while paneScan is a LinearLayout, so code that toggles the two panes
   * sees different container types through these fields.
   */
  @NonNull
  public final ScrollView paneDash;

  @NonNull
  public final LinearLayout paneScan;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView scanPowerVal;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView segDash;

  @NonNull
  public final TextView segScan;

  @NonNull
  public final TextView sheetName;

  @NonNull
  public final Spinner spGroupBy;

  @NonNull
  public final TextView statusPill;

  /**
   * Copies each looked-up view into its field unchanged; the non-null guarantee comes from bind's
   * checks, not from anything done here.
   */
  private FragmentCustomScanBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnExport,
      @NonNull TextView btnFoundFilter, @NonNull ImageView btnImport,
      @NonNull TextView btnImportEmpty, @NonNull LinearLayout btnPower, @NonNull ImageView btnScan,
      @NonNull PieChartView chartCompletion, @NonNull BarChartView chartCounts,
      @NonNull BarChartView chartMissing, @NonNull PieChartView chartMix,
      @NonNull BarChartView chartProgress, @NonNull LineChartView chartProgressLine,
      @NonNull LinearLayout emptyState, @NonNull RecyclerView itemList,
      @NonNull TextView missingText, @NonNull ScrollView paneDash, @NonNull LinearLayout paneScan,
      @NonNull TextView progressText, @NonNull TextView scanPowerVal, @NonNull EditText searchInput,
      @NonNull TextView segDash, @NonNull TextView segScan, @NonNull TextView sheetName,
      @NonNull Spinner spGroupBy, @NonNull TextView statusPill) {
    this.rootView = rootView;
    this.btnExport = btnExport;
    this.btnFoundFilter = btnFoundFilter;
    this.btnImport = btnImport;
    this.btnImportEmpty = btnImportEmpty;
    this.btnPower = btnPower;
    this.btnScan = btnScan;
    this.chartCompletion = chartCompletion;
    this.chartCounts = chartCounts;
    this.chartMissing = chartMissing;
    this.chartMix = chartMix;
    this.chartProgress = chartProgress;
    this.chartProgressLine = chartProgressLine;
    this.emptyState = emptyState;
    this.itemList = itemList;
    this.missingText = missingText;
    this.paneDash = paneDash;
    this.paneScan = paneScan;
    this.progressText = progressText;
    this.scanPowerVal = scanPowerVal;
    this.searchInput = searchInput;
    this.segDash = segDash;
    this.segScan = segScan;
    this.sheetName = sheetName;
    this.spGroupBy = spGroupBy;
    this.statusPill = statusPill;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no container-specific layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, even when attachToParent is true; the addView below does
    // that instead. Passing parent only lets the inflater create matching layout params. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_custom_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing id throws with the root already sitting in
    // parent.
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere and works as long as its children carry every id below with
   * compatible classes.
   */
  @NonNull
  public static FragmentCustomScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each search, so a break out of this block leaves it holding the
    // first id that failed, which the code after the block uses for the error message.
    missingId: {
      id = R.id.btn_export;
      ImageView btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_found_filter;
      TextView btnFoundFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFoundFilter == null) {
        break missingId;
      }

      id = R.id.btn_import;
      ImageView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btn_import_empty;
      TextView btnImportEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btnImportEmpty == null) {
        break missingId;
      }

      id = R.id.btn_power;
      LinearLayout btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      ImageView btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.chart_completion;
      PieChartView chartCompletion = ViewBindings.findChildViewById(rootView, id);
      if (chartCompletion == null) {
        break missingId;
      }

      id = R.id.chart_counts;
      BarChartView chartCounts = ViewBindings.findChildViewById(rootView, id);
      if (chartCounts == null) {
        break missingId;
      }

      id = R.id.chart_missing;
      BarChartView chartMissing = ViewBindings.findChildViewById(rootView, id);
      if (chartMissing == null) {
        break missingId;
      }

      id = R.id.chart_mix;
      PieChartView chartMix = ViewBindings.findChildViewById(rootView, id);
      if (chartMix == null) {
        break missingId;
      }

      id = R.id.chart_progress;
      BarChartView chartProgress = ViewBindings.findChildViewById(rootView, id);
      if (chartProgress == null) {
        break missingId;
      }

      // Example: if chart_progress_line were absent, the eleven lookups before it succeed, id
      // stays R.id.chart_progress_line, and the later ids are never searched, so only this one is
      // reported.
      id = R.id.chart_progress_line;
      LineChartView chartProgressLine = ViewBindings.findChildViewById(rootView, id);
      if (chartProgressLine == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.item_list;
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.missing_text;
      TextView missingText = ViewBindings.findChildViewById(rootView, id);
      if (missingText == null) {
        break missingId;
      }

      id = R.id.pane_dash;
      ScrollView paneDash = ViewBindings.findChildViewById(rootView, id);
      if (paneDash == null) {
        break missingId;
      }

      id = R.id.pane_scan;
      LinearLayout paneScan = ViewBindings.findChildViewById(rootView, id);
      if (paneScan == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.scan_power_val;
      TextView scanPowerVal = ViewBindings.findChildViewById(rootView, id);
      if (scanPowerVal == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.seg_dash;
      TextView segDash = ViewBindings.findChildViewById(rootView, id);
      if (segDash == null) {
        break missingId;
      }

      id = R.id.seg_scan;
      TextView segScan = ViewBindings.findChildViewById(rootView, id);
      if (segScan == null) {
        break missingId;
      }

      id = R.id.sheet_name;
      TextView sheetName = ViewBindings.findChildViewById(rootView, id);
      if (sheetName == null) {
        break missingId;
      }

      id = R.id.sp_group_by;
      Spinner spGroupBy = ViewBindings.findChildViewById(rootView, id);
      if (spGroupBy == null) {
        break missingId;
      }

      id = R.id.status_pill;
      TextView statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      // Casting the root requires the layout's top element to be a LinearLayout; otherwise this
      // throws ClassCastException after all child lookups have passed.
      return new FragmentCustomScanBinding((LinearLayout) rootView, btnExport, btnFoundFilter,
          btnImport, btnImportEmpty, btnPower, btnScan, chartCompletion, chartCounts, chartMissing,
          chartMix, chartProgress, chartProgressLine, emptyState, itemList, missingText, paneDash,
          paneScan, progressText, scanPowerVal, searchInput, segDash, segScan, sheetName,
          spGroupBy, statusPill);
    }
    // getResourceName maps the numeric id to a name of the form package:id/entry, so the message
    // names the missing view, for example one ending in id/chart_progress_line.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException, so a caller catching this type cannot tell a missing
    // layout view from an ordinary null dereference by type alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
