// Stand-in for androidx.viewbinding (the data-binding runtime), which no registry here serves: the
// one member the committed binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
