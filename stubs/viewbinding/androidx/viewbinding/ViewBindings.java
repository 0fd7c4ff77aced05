// Stand-in for androidx.viewbinding (the data-binding runtime), which no registry here serves: the
// one lookup the committed binding classes call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /** The view with this id below rootView (rootView itself excluded), or null. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) return null;
    ViewGroup g = (ViewGroup) rootView;
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i).findViewById(id);
      if (v != null) return (T) v;
    }
    return null;
  }
}
