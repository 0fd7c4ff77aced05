/*
 * Covers the saved-session list under the More tab. Sessions are saved straight through
 * SessionRepository, then listed, searched, renamed, expanded, exported as Excel and deleted from
 * the list. The repository answers through callbacks, and list changes reach the RecyclerView
 * later. For that reason each step waits for the state it expects.
 */
package in.mitazo.uhf.ui.inventory;

import static in.mitazo.uhf.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.AppRun;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.ui.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest {
  @Rule public final AppRun app = new AppRun();
  RecyclerView list;

  void save(String name, String... epcs) {
    // The save finishes through a callback, so a one-element array lets the lambda mark it done
    // and the wait below can observe it.
    boolean[] done = {false};
    List<TagReading> tags = new java.util.ArrayList<>();
    for (String e : epcs) tags.add(new TagReading(e));
    new SessionRepository(app.activity).saveSession(name, tags, 0, id -> done[0] = true);
    until(() -> done[0]);
  }

  <T extends android.view.View> T card(int pos, int id) {
    // Time is advanced so the RecyclerView can lay out before a view holder is looked up.
    run(100);
    return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
  }

  @Test public void savedSessionsAreListedSearchedRenamedExportedAndDeleted() {
    app.launch(MainActivity.TAB_MORE);
    save("Dock 4", EPC1, EPC2);
    save("Aisle 9", EPC1);
    app.click(R.id.row_inventory);
    list = app.view(R.id.session_list);
    until(() -> list.getAdapter().getItemCount() == 2);
    // The session saved last ("Aisle 9") is listed first.
    assertEquals("Aisle 9", this.<TextView>card(0, R.id.name).getText().toString());
    assertEquals("2 tags", this.<TextView>card(1, R.id.tag_count).getText().toString());

    ((EditText) app.view(R.id.search)).setText("dock");
    // The search "dock" matches "Dock 4" without regard to case.
    until(() -> list.getAdapter().getItemCount() == 1);
    // Clicking the name opens a rename dialog; its text field and positive button are filled and
    // confirmed below.
    card(0, R.id.name).performClick();
    field().setText("Dock 5");
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> list.findViewHolderForAdapterPosition(0) != null && "Dock 5".contentEquals(
        ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText()));

    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    // Clicking the card expands it, and the expanded area holds three child views.
    until(() -> list.findViewHolderForAdapterPosition(0) != null && ((android.view.ViewGroup) list
        .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expand)).getChildCount() == 3);
    card(0, R.id.btn_excel).performClick();
    until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
    Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The Excel button shares an .xlsx file through a chooser intent.
    assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".xlsx"));

    card(0, R.id.btn_delete).performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    // After the delete is confirmed, the "dock" search matches nothing.
    until(() -> list.getAdapter().getItemCount() == 0);
    ((EditText) app.view(R.id.search)).setText("");
    until(() -> list.getAdapter().getItemCount() == 1);
    // Clearing the search shows that only the other session remains.
    assertEquals("Aisle 9", this.<TextView>card(0, R.id.name).getText().toString());
  }
}
