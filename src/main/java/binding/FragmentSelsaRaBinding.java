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

  public final androidx.recyclerview.widget.RecyclerView deviceList;

  public final android.widget.TextView nameText;

  public final android.widget.TextView titleText;

  public FragmentSelsaRaBinding(View _root,
      android.widget.ProgressBar progressBar, androidx.recyclerview.widget.RecyclerView deviceList,
      android.widget.TextView nameText, android.widget.TextView titleText) {
    super(_root);
    this.progressBar = progressBar;
    this.deviceList = deviceList;
    this.nameText = nameText;
    this.titleText = titleText;
  }
}
