/*
 * Binds a layout with no variables and no exposed views. The root, a count of 4 and viewIdMap go
 * to ViewDataBinding.P, only slot 0 is used, and the dirty flag set at construction is cleared by
 * executeBindings.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class ImportBinding extends SimpleBaseBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
      // No slot numbered here is read by the constructor, since SimpleBaseBinding holds no views.
      viewIdMap.put(com.pelvador.igotugps.R.id.text_import, 1);
      viewIdMap.put(com.pelvador.igotugps.R.id.progressBar, 2);
      viewIdMap.put(com.pelvador.igotugps.R.id.btn_import, 3);
  }

  public ImportBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 4, null, ImportBinding.viewIdMap));
  }
  private ImportBinding(View root, Object[] bindings) {
    super(root);
    ((androidx.constraintlayout.widget.ConstraintLayout) bindings[0]).setTag(null);
    root.setTag(com.pelvador.igotugps.R.id.dataBinding, this);
    // Overrides the -1 initializer, which runs before this body.
    synchronized(this) {
        pendingBits = 1L;
    }
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      if (pendingBits != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the dirty flags; this layout has no bound variables.
   */
  @Override
  public final void executeBindings() {
    synchronized(this) {
      pendingBits = 0;
    }
  }
  // dirty flag
  public long pendingBits = -1L;
}
