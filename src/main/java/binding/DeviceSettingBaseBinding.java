/*
 * Abstract binding base exposing an action button, an icon image and two text views as final
 * fields, which a subclass resolves and passes in with the root.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DeviceSettingBaseBinding extends ViewDataBinding {
  public final android.widget.Button actionButton;

  public final android.widget.ImageView iconImage;

  public final android.widget.TextView titleText;

  public final android.widget.TextView descriptionText;

  public DeviceSettingBaseBinding(View _root,
      android.widget.Button actionButton, android.widget.ImageView iconImage,
      android.widget.TextView titleText, android.widget.TextView descriptionText) {
    super(_root);
    this.actionButton = actionButton;
    this.iconImage = iconImage;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
  }
}
