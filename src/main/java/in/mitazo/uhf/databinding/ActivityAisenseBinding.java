/*
 * Binds the views of the activity_aisense layout to typed fields, so callers reach each widget
 * without doing their own id lookups. Either inflate overload reads the layout and hands its root
 * to bind. bind looks up each required id in turn and builds the instance only when every lookup
 * succeeds; otherwise it throws, naming the first id it could not find. The layout root must be a
 * LinearLayout because bind casts it. All fields are set once in the private constructor and never
 * reassigned, so a binding stays tied to the view tree it was built from.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

public final class ActivityAisenseBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is non-null once an instance exists, because bind only constructs one
   * after every lookup has returned a view. The fields hold direct references into one inflated
   * tree, so a second inflation needs its own binding.
   */
  @NonNull
  public final View brainGlow;

  @NonNull
  public final ImageView brainIcon;

  @NonNull
  public final TextView btnApply;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnHomeDelete;

  @NonNull
  public final TextView btnHomeLoad;

  @NonNull
  public final TextView btnHomeNew;

  @NonNull
  public final TextView btnHomeRevert;

  @NonNull
  public final TextView btnOptimise;

  @NonNull
  public final TextView btnRestart;

  @NonNull
  public final TextView btnSavePreset;

  @NonNull
  public final LinearLayout candidateList;

  @NonNull
  public final TextView homeApplied;

  @NonNull
  public final TextView homeDetail;

  @NonNull
  public final TextView homeSummary;

  @NonNull
  public final TextView resultDetail;

  @NonNull
  public final TextView resultSummary;

  @NonNull
  public final LinearLayout sectionHome;

  @NonNull
  public final LinearLayout sectionResults;

  @NonNull
  public final LinearLayout sectionScenario;

  @NonNull
  public final LinearLayout sectionSweep;

  @NonNull
  public final Spinner spApplication;

  @NonNull
  public final Spinner spDistance;

  @NonNull
  public final Spinner spEnvironment;

  @NonNull
  public final Spinner spMotion;

  @NonNull
  public final Spinner spPopulation;

  @NonNull
  public final TextView sweepCount;

  @NonNull
  public final TextView sweepLog;

  @NonNull
  public final ProgressBar sweepProgress;

  @NonNull
  public final TextView sweepStatus;

  @NonNull
  public final TextView sweepSubstatus;

  private ActivityAisenseBinding(@NonNull LinearLayout rootView, @NonNull View brainGlow,
      @NonNull ImageView brainIcon, @NonNull TextView btnApply, @NonNull TextView btnClose,
      @NonNull TextView btnHomeDelete, @NonNull TextView btnHomeLoad, @NonNull TextView btnHomeNew,
      @NonNull TextView btnHomeRevert, @NonNull TextView btnOptimise, @NonNull TextView btnRestart,
      @NonNull TextView btnSavePreset, @NonNull LinearLayout candidateList,
      @NonNull TextView homeApplied, @NonNull TextView homeDetail, @NonNull TextView homeSummary,
      @NonNull TextView resultDetail, @NonNull TextView resultSummary,
      @NonNull LinearLayout sectionHome, @NonNull LinearLayout sectionResults,
      @NonNull LinearLayout sectionScenario, @NonNull LinearLayout sectionSweep,
      @NonNull Spinner spApplication, @NonNull Spinner spDistance, @NonNull Spinner spEnvironment,
      @NonNull Spinner spMotion, @NonNull Spinner spPopulation, @NonNull TextView sweepCount,
      @NonNull TextView sweepLog, @NonNull ProgressBar sweepProgress, @NonNull TextView sweepStatus,
      @NonNull TextView sweepSubstatus) {
    this.rootView = rootView;
    this.brainGlow = brainGlow;
    this.brainIcon = brainIcon;
    this.btnApply = btnApply;
    this.btnClose = btnClose;
    this.btnHomeDelete = btnHomeDelete;
    this.btnHomeLoad = btnHomeLoad;
    this.btnHomeNew = btnHomeNew;
    this.btnHomeRevert = btnHomeRevert;
    this.btnOptimise = btnOptimise;
    this.btnRestart = btnRestart;
    this.btnSavePreset = btnSavePreset;
    this.candidateList = candidateList;
    this.homeApplied = homeApplied;
    this.homeDetail = homeDetail;
    this.homeSummary = homeSummary;
    this.resultDetail = resultDetail;
    this.resultSummary = resultSummary;
    this.sectionHome = sectionHome;
    this.sectionResults = sectionResults;
    this.sectionScenario = sectionScenario;
    this.sectionSweep = sectionSweep;
    this.spApplication = spApplication;
    this.spDistance = spDistance;
    this.spEnvironment = spEnvironment;
    this.spMotion = spMotion;
    this.spPopulation = spPopulation;
    this.sweepCount = sweepCount;
    this.sweepLog = sweepLog;
    this.sweepProgress = sweepProgress;
    this.sweepStatus = sweepStatus;
    this.sweepSubstatus = sweepSubstatus;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params derived from a parent and stays
   * detached until the caller places it somewhere.
   */
  @NonNull
  public static ActivityAisenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAisenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes resolve against it. attachToRoot
    // is false so that inflate returns the layout root itself rather than the parent, which is the
    // view bind must search and cast.
    View root = inflater.inflate(R.layout.activity_aisense, parent, false);
    // Attaching is done by hand after inflation instead, so passing true here with a parent yields
    // the same tree as inflating with attachToRoot true, while bind still receives the layout
    // root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the descendants of rootView for each id, in alphabetical order of the id names, and
   * stops at the first one that is absent. When several are absent, only the first in that order
   * is reported. A view of another class under one of these ids makes its typed assignment throw
   * ClassCastException instead of reaching the NullPointerException below.
   */
  @NonNull
  public static ActivityAisenseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Any break out of this labeled block skips the return. Control therefore reaches the throw
    // only when some lookup returned null, and the construction at the end of the block runs only
    // on full success.
    missingId: {
      // id is reassigned just before each lookup, so after a break it names exactly the view that
      // was just searched for.
      id = R.id.brain_glow;
      View brainGlow = ViewBindings.findChildViewById(rootView, id);
      if (brainGlow == null) {
        break missingId;
      }

      id = R.id.brain_icon;
      ImageView brainIcon = ViewBindings.findChildViewById(rootView, id);
      if (brainIcon == null) {
        break missingId;
      }

      id = R.id.btn_apply;
      TextView btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_home_delete;
      TextView btnHomeDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeDelete == null) {
        break missingId;
      }

      id = R.id.btn_home_load;
      TextView btnHomeLoad = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeLoad == null) {
        break missingId;
      }

      id = R.id.btn_home_new;
      TextView btnHomeNew = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeNew == null) {
        break missingId;
      }

      id = R.id.btn_home_revert;
      TextView btnHomeRevert = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeRevert == null) {
        break missingId;
      }

      id = R.id.btn_optimise;
      TextView btnOptimise = ViewBindings.findChildViewById(rootView, id);
      if (btnOptimise == null) {
        break missingId;
      }

      id = R.id.btn_restart;
      TextView btnRestart = ViewBindings.findChildViewById(rootView, id);
      if (btnRestart == null) {
        break missingId;
      }

      id = R.id.btn_save_preset;
      TextView btnSavePreset = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePreset == null) {
        break missingId;
      }

      id = R.id.candidate_list;
      LinearLayout candidateList = ViewBindings.findChildViewById(rootView, id);
      if (candidateList == null) {
        break missingId;
      }

      id = R.id.home_applied;
      TextView homeApplied = ViewBindings.findChildViewById(rootView, id);
      if (homeApplied == null) {
        break missingId;
      }

      id = R.id.home_detail;
      TextView homeDetail = ViewBindings.findChildViewById(rootView, id);
      if (homeDetail == null) {
        break missingId;
      }

      id = R.id.home_summary;
      TextView homeSummary = ViewBindings.findChildViewById(rootView, id);
      if (homeSummary == null) {
        break missingId;
      }

      id = R.id.result_detail;
      TextView resultDetail = ViewBindings.findChildViewById(rootView, id);
      if (resultDetail == null) {
        break missingId;
      }

      id = R.id.result_summary;
      TextView resultSummary = ViewBindings.findChildViewById(rootView, id);
      if (resultSummary == null) {
        break missingId;
      }

      id = R.id.section_home;
      LinearLayout sectionHome = ViewBindings.findChildViewById(rootView, id);
      if (sectionHome == null) {
        break missingId;
      }

      id = R.id.section_results;
      LinearLayout sectionResults = ViewBindings.findChildViewById(rootView, id);
      if (sectionResults == null) {
        break missingId;
      }

      id = R.id.section_scenario;
      LinearLayout sectionScenario = ViewBindings.findChildViewById(rootView, id);
      if (sectionScenario == null) {
        break missingId;
      }

      id = R.id.section_sweep;
      LinearLayout sectionSweep = ViewBindings.findChildViewById(rootView, id);
      if (sectionSweep == null) {
        break missingId;
      }

      id = R.id.sp_application;
      Spinner spApplication = ViewBindings.findChildViewById(rootView, id);
      if (spApplication == null) {
        break missingId;
      }

      id = R.id.sp_distance;
      Spinner spDistance = ViewBindings.findChildViewById(rootView, id);
      if (spDistance == null) {
        break missingId;
      }

      id = R.id.sp_environment;
      Spinner spEnvironment = ViewBindings.findChildViewById(rootView, id);
      if (spEnvironment == null) {
        break missingId;
      }

      id = R.id.sp_motion;
      Spinner spMotion = ViewBindings.findChildViewById(rootView, id);
      if (spMotion == null) {
        break missingId;
      }

      id = R.id.sp_population;
      Spinner spPopulation = ViewBindings.findChildViewById(rootView, id);
      if (spPopulation == null) {
        break missingId;
      }

      id = R.id.sweep_count;
      TextView sweepCount = ViewBindings.findChildViewById(rootView, id);
      if (sweepCount == null) {
        break missingId;
      }

      id = R.id.sweep_log;
      TextView sweepLog = ViewBindings.findChildViewById(rootView, id);
      if (sweepLog == null) {
        break missingId;
      }

      id = R.id.sweep_progress;
      ProgressBar sweepProgress = ViewBindings.findChildViewById(rootView, id);
      if (sweepProgress == null) {
        break missingId;
      }

      id = R.id.sweep_status;
      TextView sweepStatus = ViewBindings.findChildViewById(rootView, id);
      if (sweepStatus == null) {
        break missingId;
      }

      id = R.id.sweep_substatus;
      TextView sweepSubstatus = ViewBindings.findChildViewById(rootView, id);
      if (sweepSubstatus == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded. It throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new ActivityAisenseBinding((LinearLayout) rootView, brainGlow, brainIcon, btnApply,
          btnClose, btnHomeDelete, btnHomeLoad, btnHomeNew, btnHomeRevert, btnOptimise, btnRestart,
          btnSavePreset, candidateList, homeApplied, homeDetail, homeSummary, resultDetail,
          resultSummary, sectionHome, sectionResults, sectionScenario, sectionSweep, spApplication,
          spDistance, spEnvironment, spMotion, spPopulation, sweepCount, sweepLog, sweepProgress,
          sweepStatus, sweepSubstatus);
    }
    // id still holds the last id assigned before the break. getResourceName gives its full
    // package:type/entry form, e.g. "in.mitazo.uhf:id/brain_glow" when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers get either a complete binding or an
    // exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
