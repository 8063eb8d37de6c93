/*
 * Binds a layout with no variables. The root, a count of 17 and viewIdMap go to ViewDataBinding.P,
 * and four of the returned slots are cast into the base fields. A dirty flag set at construction
 * stays non-zero until executeBindings clears it.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public final class DeviceSettingBinding extends DeviceSettingBaseBinding  {
  public static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();

  static {
      // Only slots 16, 2, 4 and 3 are cast below; 17 is one more than the highest number here.
      viewIdMap.put(com.pelvador.igotugps.R.id.text_title, 1);
      viewIdMap.put(com.pelvador.igotugps.R.id.imgIcon, 2);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_device_title, 3);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_device_id, 4);
      viewIdMap.put(com.pelvador.igotugps.R.id.ll_container, 5);
      viewIdMap.put(com.pelvador.igotugps.R.id.ll_item_1, 6);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_img_title, 7);
      viewIdMap.put(com.pelvador.igotugps.R.id.cardView, 8);
      viewIdMap.put(com.pelvador.igotugps.R.id.imgSettingIcon, 9);
      viewIdMap.put(com.pelvador.igotugps.R.id.divider_1, 10);
      viewIdMap.put(com.pelvador.igotugps.R.id.ll_item_2, 11);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_nickname_title, 12);
      viewIdMap.put(com.pelvador.igotugps.R.id.text_nickname_value, 13);
      viewIdMap.put(com.pelvador.igotugps.R.id.divider_2, 14);
      viewIdMap.put(com.pelvador.igotugps.R.id.btn_action_adv_setting, 15);
      viewIdMap.put(com.pelvador.igotugps.R.id.btn_action_done, 16);
  }

  public DeviceSettingBinding(View root) {
    this(root, ViewDataBinding.mapBindings(null, root, 17, null, DeviceSettingBinding.viewIdMap));
  }
  private DeviceSettingBinding(View root, Object[] bindings) {
    // actionButton takes slot 16, btn_action_done; titleText takes slot 4, text_device_id;
    // descriptionText takes slot 3, text_device_title; iconImage takes slot 2, imgIcon.
    super(root
      , (android.widget.Button) bindings[16]
      , (android.widget.ImageView) bindings[2]
      , (android.widget.TextView) bindings[4]
      , (android.widget.TextView) bindings[3]
      );
    ((androidx.constraintlayout.widget.ConstraintLayout) bindings[0]).setTag(null);
    root.setTag(com.pelvador.igotugps.R.id.dataBinding, this);
    // Overrides the -1 initializer, which runs before this body because field initializers follow
    // the super call.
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
