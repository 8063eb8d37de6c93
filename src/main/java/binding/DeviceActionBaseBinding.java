/*
 * Abstract binding base exposing an action button, a progress bar, a device list and a title text
 * as final fields, which a subclass resolves and passes in together with the root.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DeviceActionBaseBinding extends ViewDataBinding {
  public final android.widget.Button actionButton;

  public final android.widget.ProgressBar progressBar;

  public final androidx.recyclerview.widget.RecyclerView deviceList;

  public final android.widget.TextView statusText;

  public DeviceActionBaseBinding(View _root,
      android.widget.Button actionButton, android.widget.ProgressBar progressBar,
      androidx.recyclerview.widget.RecyclerView deviceList, android.widget.TextView statusText) {
    super(_root);
    this.actionButton = actionButton;
    this.progressBar = progressBar;
    this.deviceList = deviceList;
    this.statusText = statusText;
  }
}
