/*
 * Abstract binding base exposing a progress bar, a device list and two text views as final fields;
 * a subclass resolves the views and passes them through this constructor, which hands the root to
 * ViewDataBinding first.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class FragmentSelsaRaBinding extends ViewDataBinding {
  public final android.widget.ProgressBar progressBar;

  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  public final android.widget.TextView nameText;

  public final android.widget.TextView statusView;

  public FragmentSelsaRaBinding(View _root,
      android.widget.ProgressBar progressBar, androidx.recyclerview.widget.RecyclerView recyclerView,
      android.widget.TextView nameText, android.widget.TextView statusView) {
    super(_root);
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.nameText = nameText;
    this.statusView = statusView;
  }
}
