/*
 * Holds typed references into the item_asset_row layout. inflate builds the row and passes it to
 * bind, which finds the chevron, detail and name views beneath the root. If one is absent, bind
 * throws NullPointerException naming the first absent one. The root LinearLayout is exposed twice,
 * through getRoot and through the public rowRoot field.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.mitazo.uhf.R;

/**
 * ViewBinding for {@code R.layout.item_asset_row}.
 */
public final class ItemAssetRowBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView chevron;

    @NonNull
    public final TextView detail;

    @NonNull
    public final TextView name;

    /**
     * Same object as rootView, not a child found by id. The child lookup does not match the root
     * view itself, so bind takes this reference from the cast root.
     */
    @NonNull
    public final LinearLayout rowRoot;

    private ItemAssetRowBinding(@NonNull LinearLayout rootView,
                                @NonNull ImageView chevron,
                                @NonNull TextView detail,
                                @NonNull TextView name,
                                @NonNull LinearLayout rowRoot) {
        this.rootView = rootView;
        this.chevron = chevron;
        this.detail = detail;
        this.name = name;
        this.rowRoot = rowRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAssetRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAssetRowBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view as the row itself rather than the parent, so bind
        // casts the right view; attaching is done separately below.
        View root = inflater.inflate(R.layout.item_asset_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemAssetRowBinding bind(@NonNull View rootView) {
        int id;
        missing: {
            id = R.id.chevron;
            ImageView chevron = ViewBindings.findChildViewById(rootView, id);
            if (chevron == null) break missing;
            id = R.id.detail;
            TextView detail = ViewBindings.findChildViewById(rootView, id);
            if (detail == null) break missing;
            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missing;
            // No lookup is made for the row root: it is rootView cast to LinearLayout, which
            // throws ClassCastException if the layout's top view is another class.
            LinearLayout rowRoot = (LinearLayout) rootView;
            return new ItemAssetRowBinding((LinearLayout) rootView, chevron, detail, name, rowRoot);
        }
        // Report the first required view that could not be found.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "in.mitazo.uhf:id/name" appended when the name view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
