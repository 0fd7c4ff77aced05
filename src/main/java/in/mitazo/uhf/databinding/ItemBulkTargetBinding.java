/*
 * Binds the item_bulk_target layout. inflate creates the row, optionally adds it to a parent, and
 * passes it to bind. bind finds four TextViews under the LinearLayout root (detail, epc, meta and
 * status) and throws NullPointerException with the resource name of the first one missing. The
 * returned object keeps only the references and sets no text on them.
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
 * ViewBinding for {@code R.layout.item_bulk_target}.
 */
public final class ItemBulkTargetBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the given view to LinearLayout, so a row whose top view is
     * another class fails with ClassCastException.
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
    public final TextView status;

    private ItemBulkTargetBinding(@NonNull LinearLayout rootView,
                                  @NonNull TextView detail,
                                  @NonNull TextView epc,
                                  @NonNull TextView meta,
                                  @NonNull TextView status) {
        this.rootView = rootView;
        this.detail = detail;
        this.epc = epc;
        this.meta = meta;
        this.status = status;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBulkTargetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing attachToParent as true with a null parent throws NullPointerException from addView
     * after inflation has finished.
     */
    @NonNull
    public static ItemBulkTargetBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_bulk_target, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBulkTargetBinding bind(@NonNull View rootView) {
        int id;
        // Each id is stored before its lookup, so when the block is left early, id names the
        // failing view. With detail and epc present and both meta and status absent, the exception
        // names meta, because that lookup runs first and stops the chain.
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
            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) break missing;
            // The root cast happens only after all four lookups succeed, so a wrong root class
            // shows up only when every child id is present.
            return new ItemBulkTargetBinding((LinearLayout) rootView, detail, epc, meta, status);
        }
        // Report the first required view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
