/*
 * Binds a layout with no variables. The public constructor passes the root, a count of 9 and
 * viewIdMap to ViewDataBinding.P, casts chosen slots of the returned array into the base fields,
 * and marks the binding dirty until executeBindings clears the flag.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class DeviceListCardBinding extends FragmentSelsaRaBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
      // The constructor casts slots 2, 3, 4 and 7, the numbers given to text_name, text_title,
      // progressBar and recycleViewDeviceList, so renumbering here needs the casts changed too.
      viewIdMap.put(com.pelvador.igotugps.R.id.cardView, 1);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_name, 2);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_title, 3);
      viewIdMap.put(com.pelvador.igotugps.R.id.progressBar, 4);
      viewIdMap.put(com.pelvador.igotugps.R.id.divider, 5);
      viewIdMap.put(com.pelvador.igotugps.R.id.frame_layout, 6);
      viewIdMap.put(com.pelvador.igotugps.R.id.recycleViewDeviceList, 7);
      viewIdMap.put(com.pelvador.igotugps.R.id.empty_view, 8);
  }

  public DeviceListCardBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 9, null, DeviceListCardBinding.viewIdMap));
  }
  private DeviceListCardBinding(View root, Object[] bindings) {
    super(root
      , (android.widget.ProgressBar) bindings[4]
      , (androidx.recyclerview.widget.RecyclerView) bindings[7]
      , (android.widget.TextView) bindings[2]
      , (android.widget.TextView) bindings[3]
      );
    ((androidx.constraintlayout.widget.ConstraintLayout) bindings[0]).setTag(null);
    // Keyed under R.id.dataBinding, apart from the plain tag cleared on slot 0.
    root.setTag(com.pelvador.igotugps.R.id.dataBinding, this);
    synchronized(this) {
        // The -1 initializer ran before this body, so the flag is 1 after construction and stays
        // non-zero until executeBindings.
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
