/*
 * Binds a layout with no variables around one RecyclerView. The root, a count of 2 and viewIdMap
 * go to ViewDataBinding.P, slot 1 becomes deviceList, and a dirty flag set at construction is
 * cleared by executeBindings.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class DeviceRecyclerBinding extends FragmentHomeBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
    // Slot 1 is the one cast to RecyclerView below; the count 2 is one more than this number.
    viewIdMap.put(com.pelvador.igotugps.R.id.recycleViewDeviceList, 1);
  }

  public DeviceRecyclerBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 2, null, DeviceRecyclerBinding.viewIdMap));
  }
  private DeviceRecyclerBinding(View root, Object[] bindings) {
    super(root
      , (androidx.recyclerview.widget.RecyclerView) bindings[1]
      );
    ((androidx.constraintlayout.widget.ConstraintLayout) bindings[0]).setTag(null);
    root.setTag(com.pelvador.igotugps.R.id.dataBinding, this);
    synchronized(this) {
        pendingBits = 1L;
    }
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      // Non-zero from construction until executeBindings runs.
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
