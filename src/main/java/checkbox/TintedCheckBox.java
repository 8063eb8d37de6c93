/*
 * Check box tinted either by an explicit button tint from XML or, when a theme flag is set, by a
 * tint built from theme colors. The constructor reads attributes through a context wrapped in a
 * theme overlay. On attach, theme colors are applied only if no explicit tint exists, and their
 * list is built once and cached.
 */
package checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelvador.igotugps.R;

import app.ui.theme.ThemeOverlayHelper;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.color.MaterialColors;

public final class TintedCheckBox extends AppCompatCheckBox {

    /**
     * Rows line up by index with the colors built in getMaterialThemeColorsTintList; a negated id
     * requires that state to be absent, and the first matching row wins.
     */
    public static final int[][] checkedStateSets = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    public ColorStateList materialTintList;
    public boolean materialThemeEnabled;

    public TintedCheckBox(Context context, AttributeSet attrs) {
        super(
                ThemeOverlayHelper.wrap(context, attrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
                attrs,
                R.attr.checkboxStyle);
        context = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                context,
                attrs,
                R.styleable.MaterialCheckBox,
                R.attr.checkboxStyle,
                R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (a.hasValue(0)) {
            setButtonTintList(MaterialResources.getColorStateList(context,a, 0));
        }
        materialThemeEnabled = a.getBoolean(1, false);
        a.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tint set from XML in the constructor makes getButtonTintList non-null, so it wins over
        // theme colors.
        if (materialThemeEnabled && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.materialThemeEnabled = useMaterialThemeColors;
        // Passing false clears the tint to null; a tint read from XML is not restored.
        setButtonTintList(useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int[] colorsArray = new int[4];
            // The locals hold other attributes than their names say: colorSurface holds
            // colorControlActivated, colorControl holds colorSurface, and colorControlActivated
            // holds colorOnSurface.
            int colorSurface = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorControl = MaterialColors.getColor(this, R.attr.colorSurface);
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorOnSurface);
            // Enabled-checked blends the colorSurface and colorControlActivated attribute values
            // with 1; the other three states use colorOnSurface with 0.54 or 0.38.
            colorsArray[0] = MaterialColors.layer(colorControl, colorSurface, 1f);
            colorsArray[1] = MaterialColors.layer(colorControl, colorControlActivated, 0.54f);
            colorsArray[2] = MaterialColors.layer(colorControl, colorControlActivated, 0.38f);
            colorsArray[3] = MaterialColors.layer(colorControl, colorControlActivated, 0.38f);

            materialTintList = new ColorStateList(checkedStateSets, colorsArray);
        }
        return materialTintList;
    }
}
