/*
 * Wraps the fragment_testing view tree in typed references. inflate builds the tree from a
 * LayoutInflater, optionally adds it to a parent, and passes it to bind. bind looks up 37 required
 * views by id beneath the root and hands them to the private constructor. Callers may also call
 * bind directly on a tree they inflated themselves. Any absent id aborts with a
 * NullPointerException naming that id, so a binding exists only when every field points at a real
 * view. Every field is final, so the references stay fixed for the binding's lifetime.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;
import in.mitazo.uhf.ui.testing.RadarView;

/**
 * ViewBinding for {@code R.layout.fragment_testing}.
 */
public final class FragmentTestingBinding implements ViewBinding {

    /**
     * Top of the inflated tree, reachable only through getRoot. bind casts whatever view it
     * receives to LinearLayout, so a layout whose top view is another class fails with
     * ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public field from here down is set once, from a lookup in bind that must have
     * succeeded, so none is null while the binding exists.
     */
    @NonNull public final ScrollView sectionIndividual;
    @NonNull public final ScrollView sectionBulk;
    @NonNull public final TextView segIndividual;
    @NonNull public final TextView segBulk;
    @NonNull public final TextView btnScanIndividual;
    @NonNull public final TextView btnScanBulk;

    @NonNull public final EditText bulkInput;
    @NonNull public final TextView bulkSummary;
    @NonNull public final TextView btnLoadList;
    @NonNull public final TextView btnUpload;
    @NonNull public final TextView btnBulkClear;
    @NonNull public final ImageView ring3;
    @NonNull public final ImageView ring2;
    @NonNull public final TextView proximityPill;
    @NonNull public final TextView radarStatus;
    /**
     * Declared as ProgressBar, so the view under rssi_meter must be a ProgressBar or a subclass.
     * The generic lookup in bind casts at the assignment and throws ClassCastException otherwise.
     */
    @NonNull public final ProgressBar rssiMeter;
    @NonNull public final TextView foundCount;
    @NonNull public final TextView foundEmpty;
    @NonNull public final TextView missingCount;
    @NonNull public final TextView missingEmpty;
    @NonNull public final TextView btnExpandFound;
    @NonNull public final TextView btnCollapseFound;
    /**
     * Both list fields are RecyclerView instances taken straight from the tree; the binding sets
     * no adapter or layout manager on them.
     */
    @NonNull public final RecyclerView rvFound;
    @NonNull public final TextView btnExpandMissing;
    @NonNull public final TextView btnCollapseMissing;
    @NonNull public final RecyclerView rvMissing;

    /**
     * Typed as RadarView from the app's testing package. The lookup for bulk_radar throws
     * ClassCastException if the layout puts a different view class under that id.
     */
    @NonNull public final RadarView bulkRadar;

    @NonNull public final TextView targetEpc;
    /**
     * Plain View type, so any view class under radar_core satisfies the lookup; only an absent id
     * can make it fail.
     */
    @NonNull public final View radarCore;
    @NonNull public final TextView statRssi;
    @NonNull public final TextView statCount;
    @NonNull public final TextView statFound;

    @NonNull public final EditText targetInput;
    @NonNull public final TextView btnSetTarget;
    @NonNull public final ImageView toggleBeep;
    @NonNull public final ImageView toggleVibrate;
    @NonNull public final ImageView toggleLed;

    /**
     * Parameters are matched by position, not by name, and most share the TextView type. Swapping
     * two of them in the call from bind still compiles but points fields at the wrong views, so
     * keep this list and that call in the same order.
     */
    private FragmentTestingBinding(@NonNull LinearLayout rootView,
                                   @NonNull ScrollView sectionIndividual,
                                   @NonNull ScrollView sectionBulk,
                                   @NonNull TextView segIndividual,
                                   @NonNull TextView segBulk,
                                   @NonNull TextView btnScanIndividual,
                                   @NonNull TextView btnScanBulk,
                                   @NonNull EditText bulkInput,
                                   @NonNull TextView bulkSummary,
                                   @NonNull TextView btnLoadList,
                                   @NonNull TextView btnUpload,
                                   @NonNull TextView btnBulkClear,
                                   @NonNull ImageView ring3,
                                   @NonNull ImageView ring2,
                                   @NonNull TextView proximityPill,
                                   @NonNull TextView radarStatus,
                                   @NonNull ProgressBar rssiMeter,
                                   @NonNull TextView foundCount,
                                   @NonNull TextView foundEmpty,
                                   @NonNull TextView missingCount,
                                   @NonNull TextView missingEmpty,
                                   @NonNull TextView btnExpandFound,
                                   @NonNull TextView btnCollapseFound,
                                   @NonNull RecyclerView rvFound,
                                   @NonNull TextView btnExpandMissing,
                                   @NonNull TextView btnCollapseMissing,
                                   @NonNull RecyclerView rvMissing,
                                   @NonNull RadarView bulkRadar,
                                   @NonNull TextView targetEpc,
                                   @NonNull View radarCore,
                                   @NonNull TextView statRssi,
                                   @NonNull TextView statCount,
                                   @NonNull TextView statFound,
                                   @NonNull EditText targetInput,
                                   @NonNull TextView btnSetTarget,
                                   @NonNull ImageView toggleBeep,
                                   @NonNull ImageView toggleVibrate,
                                   @NonNull ImageView toggleLed) {
        // Stores references only; no listener, text or visibility is set, so the views keep
        // whatever state the tree had when bind ran.
        this.rootView = rootView;
        this.sectionIndividual = sectionIndividual;
        this.sectionBulk = sectionBulk;
        this.segIndividual = segIndividual;
        this.segBulk = segBulk;
        this.btnScanIndividual = btnScanIndividual;
        this.btnScanBulk = btnScanBulk;
        this.bulkInput = bulkInput;
        this.bulkSummary = bulkSummary;
        this.btnLoadList = btnLoadList;
        this.btnUpload = btnUpload;
        this.btnBulkClear = btnBulkClear;
        this.ring3 = ring3;
        this.ring2 = ring2;
        this.proximityPill = proximityPill;
        this.radarStatus = radarStatus;
        this.rssiMeter = rssiMeter;
        this.foundCount = foundCount;
        this.foundEmpty = foundEmpty;
        this.missingCount = missingCount;
        this.missingEmpty = missingEmpty;
        this.btnExpandFound = btnExpandFound;
        this.btnCollapseFound = btnCollapseFound;
        this.rvFound = rvFound;
        this.btnExpandMissing = btnExpandMissing;
        this.btnCollapseMissing = btnCollapseMissing;
        this.rvMissing = rvMissing;
        this.bulkRadar = bulkRadar;
        this.targetEpc = targetEpc;
        this.radarCore = radarCore;
        this.statRssi = statRssi;
        this.statCount = statCount;
        this.statFound = statFound;
        this.targetInput = targetInput;
        this.btnSetTarget = btnSetTarget;
        this.toggleBeep = toggleBeep;
        this.toggleVibrate = toggleVibrate;
        this.toggleLed = toggleLed;
    }

    /**
     * Returns the LinearLayout passed to the constructor. The narrower return type lets callers
     * use it without a cast while still satisfying ViewBinding.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and leaves the tree detached. Without a parent, LayoutInflater
     * creates no layout params for the root from its layout attributes.
     */
    @NonNull
    public static FragmentTestingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Setting attachToParent to true needs a non-null parent; with null, parent.addView throws
     * NullPointerException after the tree has already been inflated.
     */
    @NonNull
    public static FragmentTestingBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Always passes false here, even when attaching. The parent only supplies layout params
        // for the root, and inflate returns the inflated root rather than the parent, which is the
        // view bind must receive.
        View root = inflater.inflate(R.layout.fragment_testing, parent, false);
        if (attachToParent) {
            // Attaching happens before bind, so if a lookup then fails, the exception is thrown
            // with the view already added to the parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Returns a binding only when all required views are present; otherwise it throws
     * NullPointerException naming the first absent id. It works on any tree whose top view is a
     * LinearLayout.
     */
    @NonNull
    public static FragmentTestingBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the id whose
        // lookup returned null; the code after the block turns that id into a resource name.
        int id;
        // Each step assigns id first, then leaves this block on null, so reaching the return
        // proves all 37 lookups found a view. Lookups run in alphabetical order of id name: if
        // both bulk_input and toggle_led are absent, the exception names bulk_input.
        missing: {
            id = R.id.btn_bulk_clear;
            TextView btnBulkClear = ViewBindings.findChildViewById(rootView, id);
            if (btnBulkClear == null) break missing;
            id = R.id.btn_collapse_found;
            TextView btnCollapseFound = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapseFound == null) break missing;
            id = R.id.btn_collapse_missing;
            TextView btnCollapseMissing = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapseMissing == null) break missing;
            id = R.id.btn_expand_found;
            TextView btnExpandFound = ViewBindings.findChildViewById(rootView, id);
            if (btnExpandFound == null) break missing;
            id = R.id.btn_expand_missing;
            TextView btnExpandMissing = ViewBindings.findChildViewById(rootView, id);
            if (btnExpandMissing == null) break missing;
            id = R.id.btn_load_list;
            TextView btnLoadList = ViewBindings.findChildViewById(rootView, id);
            if (btnLoadList == null) break missing;
            id = R.id.btn_scan_bulk;
            TextView btnScanBulk = ViewBindings.findChildViewById(rootView, id);
            if (btnScanBulk == null) break missing;
            id = R.id.btn_scan_individual;
            TextView btnScanIndividual = ViewBindings.findChildViewById(rootView, id);
            if (btnScanIndividual == null) break missing;
            id = R.id.btn_set_target;
            TextView btnSetTarget = ViewBindings.findChildViewById(rootView, id);
            if (btnSetTarget == null) break missing;
            id = R.id.btn_upload;
            TextView btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) break missing;
            id = R.id.bulk_input;
            EditText bulkInput = ViewBindings.findChildViewById(rootView, id);
            if (bulkInput == null) break missing;
            id = R.id.bulk_radar;
            // The generic lookup returns whatever view holds this id, and the assignment casts it
            // to RadarView. A null result still takes the break, but a wrong class throws
            // ClassCastException here instead of the missing-view exception.
            RadarView bulkRadar = ViewBindings.findChildViewById(rootView, id);
            if (bulkRadar == null) break missing;
            id = R.id.bulk_summary;
            TextView bulkSummary = ViewBindings.findChildViewById(rootView, id);
            if (bulkSummary == null) break missing;
            id = R.id.found_count;
            TextView foundCount = ViewBindings.findChildViewById(rootView, id);
            if (foundCount == null) break missing;
            id = R.id.found_empty;
            TextView foundEmpty = ViewBindings.findChildViewById(rootView, id);
            if (foundEmpty == null) break missing;
            id = R.id.missing_count;
            TextView missingCount = ViewBindings.findChildViewById(rootView, id);
            if (missingCount == null) break missing;
            id = R.id.missing_empty;
            TextView missingEmpty = ViewBindings.findChildViewById(rootView, id);
            if (missingEmpty == null) break missing;
            id = R.id.proximity_pill;
            TextView proximityPill = ViewBindings.findChildViewById(rootView, id);
            if (proximityPill == null) break missing;
            id = R.id.radar_core;
            View radarCore = ViewBindings.findChildViewById(rootView, id);
            if (radarCore == null) break missing;
            id = R.id.radar_status;
            TextView radarStatus = ViewBindings.findChildViewById(rootView, id);
            if (radarStatus == null) break missing;
            id = R.id.ring2;
            ImageView ring2 = ViewBindings.findChildViewById(rootView, id);
            if (ring2 == null) break missing;
            id = R.id.ring3;
            ImageView ring3 = ViewBindings.findChildViewById(rootView, id);
            if (ring3 == null) break missing;
            id = R.id.rssi_meter;
            ProgressBar rssiMeter = ViewBindings.findChildViewById(rootView, id);
            if (rssiMeter == null) break missing;
            id = R.id.rv_found;
            RecyclerView rvFound = ViewBindings.findChildViewById(rootView, id);
            if (rvFound == null) break missing;
            id = R.id.rv_missing;
            RecyclerView rvMissing = ViewBindings.findChildViewById(rootView, id);
            if (rvMissing == null) break missing;
            id = R.id.section_bulk;
            // The section scroll views are looked up the same way as the controls inside them.
            // findChildViewById searches the subtree under rootView, so nesting depth does not
            // matter.
            ScrollView sectionBulk = ViewBindings.findChildViewById(rootView, id);
            if (sectionBulk == null) break missing;
            id = R.id.section_individual;
            ScrollView sectionIndividual = ViewBindings.findChildViewById(rootView, id);
            if (sectionIndividual == null) break missing;
            id = R.id.seg_bulk;
            TextView segBulk = ViewBindings.findChildViewById(rootView, id);
            if (segBulk == null) break missing;
            id = R.id.seg_individual;
            TextView segIndividual = ViewBindings.findChildViewById(rootView, id);
            if (segIndividual == null) break missing;
            id = R.id.stat_count;
            TextView statCount = ViewBindings.findChildViewById(rootView, id);
            if (statCount == null) break missing;
            id = R.id.stat_found;
            TextView statFound = ViewBindings.findChildViewById(rootView, id);
            if (statFound == null) break missing;
            id = R.id.stat_rssi;
            TextView statRssi = ViewBindings.findChildViewById(rootView, id);
            if (statRssi == null) break missing;
            id = R.id.target_epc;
            TextView targetEpc = ViewBindings.findChildViewById(rootView, id);
            if (targetEpc == null) break missing;
            id = R.id.target_input;
            EditText targetInput = ViewBindings.findChildViewById(rootView, id);
            if (targetInput == null) break missing;
            id = R.id.toggle_beep;
            ImageView toggleBeep = ViewBindings.findChildViewById(rootView, id);
            if (toggleBeep == null) break missing;
            id = R.id.toggle_led;
            ImageView toggleLed = ViewBindings.findChildViewById(rootView, id);
            if (toggleLed == null) break missing;
            id = R.id.toggle_vibrate;
            ImageView toggleVibrate = ViewBindings.findChildViewById(rootView, id);
            if (toggleVibrate == null) break missing;
            // The root is cast to LinearLayout only after every lookup succeeds, so an absent view
            // is reported before a wrong root class would throw ClassCastException.
            return new FragmentTestingBinding((LinearLayout) rootView, sectionIndividual, sectionBulk,
                    segIndividual, segBulk, btnScanIndividual, btnScanBulk, bulkInput, bulkSummary,
                    btnLoadList, btnUpload, btnBulkClear, ring3, ring2, proximityPill, radarStatus,
                    rssiMeter, foundCount, foundEmpty, missingCount, missingEmpty, btnExpandFound,
                    btnCollapseFound, rvFound, btnExpandMissing, btnCollapseMissing, rvMissing,
                    bulkRadar, targetEpc, radarCore, statRssi, statCount, statFound,
                    targetInput, btnSetTarget, toggleBeep, toggleVibrate, toggleLed);
        }
        // Report the first required view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name, for example "in.mitazo.uhf:id/btn_upload"
        // when that view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
