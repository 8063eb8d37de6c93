/*
 * Binds a layout with no variables. The root, a count of 8 and viewIdMap go to ViewDataBinding.P,
 * chosen slots are cast into the DeviceDetailBaseBinding fields, and a dirty flag set at
 * construction is cleared by executeBindings.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class NoDevicesActionBinding extends DeviceDetailBaseBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
      // The constructor casts slots 7, 6, 5, 4 and 3, numbered here for btn_action, empty_view,
      // recycleViewDeviceList, progressBar and text_title; empty_view is cast to TextView for
      // emptyText.
      viewIdMap.put(com.pelvador.igotugps.R.id.cardView, 1);
      viewIdMap.put(com.pelvador.igotugps.R.id.img_no_devices, 2);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_title, 3);
      viewIdMap.put(com.pelvador.igotugps.R.id.progressBar, 4);
      viewIdMap.put(com.pelvador.igotugps.R.id.recycleViewDeviceList, 5);
      viewIdMap.put(com.pelvador.igotugps.R.id.empty_view, 6);
      viewIdMap.put(com.pelvador.igotugps.R.id.btn_action, 7);
  }

  public NoDevicesActionBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 8, null, NoDevicesActionBinding.viewIdMap));
  }
  private NoDevicesActionBinding(View root, Object[] bindings) {
    super(root
      , (android.widget.Button) bindings[7]
      , (android.widget.TextView) bindings[6]
      , (android.widget.ProgressBar) bindings[4]
      , (androidx.recyclerview.widget.RecyclerView) bindings[5]
      , (android.widget.TextView) bindings[3]
      );
    ((androidx.constraintlayout.widget.ConstraintLayout) bindings[0]).setTag(null);
    // Stores this binding on the root under a keyed tag, apart from the plain tag cleared on slot
    // 0.
    root.setTag(com.pelvador.igotugps.R.id.dataBinding, this);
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
