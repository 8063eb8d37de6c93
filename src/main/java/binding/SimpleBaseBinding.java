/*
 * Base binding with no view fields; it only passes the root up.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class SimpleBaseBinding extends ViewDataBinding {

  public SimpleBaseBinding(View _root) {
    super(_root);
  }
}
