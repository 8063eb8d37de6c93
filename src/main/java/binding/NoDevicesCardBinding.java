/*
 * Binds a layout with no variables. The public constructor passes the root, a count of 8 and
 * viewIdMap to ViewDataBinding.P and casts chosen slots of the result into the
 * DeviceActionBaseBinding fields; a dirty flag set here is cleared by executeBindings.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class NoDevicesCardBinding extends DeviceActionBaseBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
      // Slots 7, 4, 5 and 3, numbered here for btn_action, progressBar, recycleViewDeviceList and
      // text_title, are the ones cast below; 8 is one more than the highest number.
      viewIdMap.put(com.pelvador.igotugps.R.id.cardView, 1);
      viewIdMap.put(com.pelvador.igotugps.R.id.img_no_devices, 2);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_title, 3);
      viewIdMap.put(com.pelvador.igotugps.R.id.progressBar, 4);
      viewIdMap.put(com.pelvador.igotugps.R.id.recycleViewDeviceList, 5);
      viewIdMap.put(com.pelvador.igotugps.R.id.empty_view, 6);
      viewIdMap.put(com.pelvador.igotugps.R.id.btn_action, 7);
  }

  public NoDevicesCardBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 8, null, NoDevicesCardBinding.viewIdMap));
  }
  private NoDevicesCardBinding(View root, Object[] bindings) {
    super(root
      , (android.widget.Button) bindings[7]
      , (android.widget.ProgressBar) bindings[4]
      , (androidx.recyclerview.widget.RecyclerView) bindings[5]
      , (android.widget.TextView) bindings[3]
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
      // Checked under the lock that the constructor and executeBindings also write under.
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
