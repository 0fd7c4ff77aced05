package in.mitazo.uhf.ui.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.mitazo.uhf.R;
import in.mitazo.uhf.ui.inventory.InventoryFragment;
import in.mitazo.uhf.ui.settings.SettingsFragment;
import in.mitazo.uhf.util.Feedback;

import java.util.function.Supplier;

/**
 * The "More" tab — a menu of rows. Tapping a row pushes its screen onto this fragment's *own*
 * child back-stack with a fade transition: device-back pops the pushed screen and returns to this
 * menu; at the menu level it falls through to the activity.
 *
 * <p>Lifecycle quirks handled here:
 * <ul>
 *   <li>Row-fragments are pushed with {@code add/addToBackStack} (never {@code replace}) and
 *       popped when this tab hides.</li>
 *   <li>Menu visibility and the back callback are re-synced on every back-stack change.</li>
 *   <li>Pops are posted and guarded by a saved-state and stack-count check.</li>
 * </ul>
 */
public class MoreFragment extends Fragment {

    /** Enabled only while a child screen is on the back-stack and this tab is visible. */
    private OnBackPressedCallback backCallback;
    private View menu;
    /**
     * Set by a row tap, cleared when the back-stack changes. Blocks a second row tap from stacking
     * a second screen before the first push is in the stack.
     */
    private boolean opening;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        menu = view.findViewById(R.id.more_menu);
        wire(view, R.id.row_settings,  SettingsFragment::new);
        wire(view, R.id.row_inventory, InventoryFragment::new);

        // Starts disabled so that at menu level device-back reaches the activity. Only syncState
        // turns it on.
        backCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                getChildFragmentManager().popBackStack();
            }
        };
        // Bound to the view lifecycle, so the callback goes away with the view, and a recreated
        // view registers a new one.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backCallback);

        // Re-sync on every back-stack change, however it was triggered.
        getChildFragmentManager().addOnBackStackChangedListener(stackListener);

        // Sync once for the current state.
        syncState();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the add in onViewCreated. Without it, every view recreation would register
        // the same listener again.
        getChildFragmentManager().removeOnBackStackChangedListener(stackListener);
        super.onDestroyView();
    }

    /**
     * A single instance, so the exact object that was added can be removed in onDestroyView.
     */
    private final FragmentManager.OnBackStackChangedListener stackListener =
            this::syncState;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && getView() != null) {
            // Leaving the tab: clear any child screens so the next visit lands on a fresh menu.
            // Posted to the view so it doesn't run mid-transaction.
            requireView().post(() -> {
                // The posted action can run after the view is destroyed or the fragment is
                // detached. In that case there is nothing to pop.
                if (!isAdded() || getView() == null) return;
                FragmentManager fm = getChildFragmentManager();
                // Popping after state is saved throws IllegalStateException. An empty stack has
                // nothing to pop.
                if (!fm.isStateSaved() && fm.getBackStackEntryCount() != 0) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
        // Runs on both hide and show, so the back callback is disabled while the tab is hidden.
        syncState();
    }

    /**
     * The factory is called on every tap, so each push gets a new fragment instance.
     */
    private void wire(View root, int rowId, Supplier<Fragment> factory) {
        root.findViewById(rowId).setOnClickListener(v -> {
            Feedback.tap(v);
            open(factory.get());
        });
    }

    private void open(Fragment f) {
        // Two reentrancy guards (double-taps, queued taps): the `opening` flag covers the time
        // before the push reaches the back-stack, and the stack-count check covers the rest.
        if (opening || getChildFragmentManager().getBackStackEntryCount() > 0) return;
        opening = true;
        // Fade into the pushed screen.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                        R.anim.fade_in, R.anim.fade_out)
                .add(R.id.more_child_host, f)
                .addToBackStack(null)
                .commit();
    }

    private void syncState() {
        opening = false; // the previous push committed (or was abandoned)
        // Can run before onViewCreated has set the view fields (for example from onHiddenChanged).
        // `opening` is still cleared first.
        if (getView() == null || backCallback == null) return;
        boolean child = getChildFragmentManager().getBackStackEntryCount() > 0;
        // Children are added over the menu, not replacing it, so the menu is hidden by hand while
        // one is shown.
        menu.setVisibility(child ? View.GONE : View.VISIBLE);
        backCallback.setEnabled(!isHidden() && child);
    }
}
