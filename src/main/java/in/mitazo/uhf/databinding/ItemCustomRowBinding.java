/*
 * Binds the item_custom_row layout to three TextViews: itemEpc, itemName and itemStatus. inflate
 * builds the row, adds it to a parent only when asked, and passes it to bind. bind finds each view
 * beneath the LinearLayout root, or throws NullPointerException naming the first one absent.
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
 * ViewBinding for {@code R.layout.item_custom_row}.
 */
public final class ItemCustomRowBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView itemEpc;

    @NonNull
    public final TextView itemName;

    @NonNull
    public final TextView itemStatus;

    /**
     * All three views are TextViews passed by position. Swapping itemEpc and itemName in the call
     * from bind still compiles but puts each view in the other's field.
     */
    private ItemCustomRowBinding(@NonNull LinearLayout rootView,
                                 @NonNull TextView itemEpc,
                                 @NonNull TextView itemName,
                                 @NonNull TextView itemStatus) {
        this.rootView = rootView;
        this.itemEpc = itemEpc;
        this.itemName = itemName;
        this.itemStatus = itemStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCustomRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCustomRowBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the row rather than the parent, which is the view bind
        // needs; a true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.item_custom_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCustomRowBinding bind(@NonNull View rootView) {
        int id;
        // Ids are checked in the order item_epc, item_name, item_status, and the first null breaks
        // out, so later views are never looked up.
        missing: {
            id = R.id.item_epc;
            TextView itemEpc = ViewBindings.findChildViewById(rootView, id);
            if (itemEpc == null) break missing;
            id = R.id.item_name;
            TextView itemName = ViewBindings.findChildViewById(rootView, id);
            if (itemName == null) break missing;
            id = R.id.item_status;
            TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
            if (itemStatus == null) break missing;
            // The LinearLayout cast on the root runs only after all three lookups succeed, and it
            // throws ClassCastException for any other root class.
            return new ItemCustomRowBinding((LinearLayout) rootView, itemEpc, itemName, itemStatus);
        }
        // Report the first required view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
