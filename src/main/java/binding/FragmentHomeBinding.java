/*
 * Abstract binding base holding only a device list RecyclerView, passed in by a subclass along
 * with the root.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class FragmentHomeBinding extends ViewDataBinding {
  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  public FragmentHomeBinding(View _root,
      androidx.recyclerview.widget.RecyclerView recyclerView) {
    super(_root);
    this.recyclerView = recyclerView;
  }
}
