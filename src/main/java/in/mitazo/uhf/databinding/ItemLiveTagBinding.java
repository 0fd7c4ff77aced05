/*
 * Wraps the item_live_tag row in seven typed TextView references. inflate builds the row,
 * optionally attaches it to a parent, and passes it to bind. bind looks up each view by id beneath
 * the LinearLayout root, then hands all seven to the private constructor. If any id is absent,
 * bind throws NullPointerException with that id's resource name instead of returning a partial
 * binding.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

/**
 * ViewBinding for {@code R.layout.item_live_tag}.
 */
public final class ItemLiveTagBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the view it receives to LinearLayout, so a row whose top
     * view is another class fails with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView detail;

    @NonNull
    public final TextView epc;

    @NonNull
    public final TextView meta;

    @NonNull
    public final TextView serial;

    @NonNull
    public final TextView time;

    @NonNull
    public final TextView typeChip;

    @NonNull
    public final TextView userId;

    /**
     * Seven TextView parameters are bound by position. The call in bind must keep this same order,
     * since any swap among them still compiles.
     */
    private ItemLiveTagBinding(@NonNull LinearLayout rootView,
                               @NonNull TextView detail,
                               @NonNull TextView epc,
                               @NonNull TextView meta,
                               @NonNull TextView serial,
                               @NonNull TextView time,
                               @NonNull TextView typeChip,
                               @NonNull TextView userId) {
        this.rootView = rootView;
        this.detail = detail;
        this.epc = epc;
        this.meta = meta;
        this.serial = serial;
        this.time = time;
        this.typeChip = typeChip;
        this.userId = userId;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLiveTagBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLiveTagBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that the returned view is the row, not the parent. Passing
        // true for attachToParent with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_live_tag, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLiveTagBinding bind(@NonNull View rootView) {
        int id;
        // Each id is written before its lookup, so after a break it names the view that was not
        // found. Lookups stop at the first failure, so views after it are never searched for.
        missing: {
            id = R.id.detail;
            TextView detail = ViewBindings.findChildViewById(rootView, id);
            if (detail == null) break missing;
            id = R.id.epc;
            TextView epc = ViewBindings.findChildViewById(rootView, id);
            if (epc == null) break missing;
            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) break missing;
            id = R.id.serial;
            TextView serial = ViewBindings.findChildViewById(rootView, id);
            if (serial == null) break missing;
            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) break missing;
            id = R.id.type_chip;
            TextView typeChip = ViewBindings.findChildViewById(rootView, id);
            if (typeChip == null) break missing;
            id = R.id.user_id;
            TextView userId = ViewBindings.findChildViewById(rootView, id);
            if (userId == null) break missing;
            // The root is cast to LinearLayout only once all seven lookups have succeeded, so a
            // wrong root class surfaces as ClassCastException only when every child id is present.
            return new ItemLiveTagBinding((LinearLayout) rootView, detail, epc, meta, serial, time,
                    typeChip, userId);
        }
        // Report the first required view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "in.mitazo.uhf:id/type_chip" appended when that view is absent.
        // Lookups go in alphabetical order, so only the first missing id is reported.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
