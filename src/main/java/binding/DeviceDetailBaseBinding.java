/*
 * Abstract binding base exposing an action button, an empty-state text, a progress bar, a device
 * list and a title text as final fields; a subclass resolves them and passes them in with the
 * root.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DeviceDetailBaseBinding extends ViewDataBinding {
  public final android.widget.Button actionButton;

  public final android.widget.TextView emptyText;

  public final android.widget.ProgressBar progressBar;

  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  public final android.widget.TextView titleText;

  public DeviceDetailBaseBinding(View _root,
      android.widget.Button actionButton, android.widget.TextView emptyText,
      android.widget.ProgressBar progressBar, androidx.recyclerview.widget.RecyclerView recyclerView,
      android.widget.TextView titleText) {
    super(_root);
    this.actionButton = actionButton;
    this.emptyText = emptyText;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
  }
}
