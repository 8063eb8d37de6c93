/*
 * Radio button whose button tint comes either from a styled tint attribute or from colors built
 * from the current theme. The constructor hands the superclass the context from
 * ThemeOverlayHelper.wrap, then reads the tint and the theme-colors flag from that context. On
 * attach, the theme tint is applied if the flag is set and no tint is present, and
 * setUseMaterialThemeColors switches between the cached theme tint and no tint.
 */
package app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.ui.theme.ThemeOverlayHelper;

import com.pelvador.igotugps.R;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.color.MaterialColors;

/**
 * Radio button that can tint itself with the material theme colors.
 */
public final class MaterialRadioButton extends AppCompatRadioButton {
    /**
     * Rows match the colors array by index; a negated attribute means that state is off, and the
     * first matching row wins.
     */
    public static final int[][] CHECKED_STATES = {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };
    public ColorStateList materialTintList;
    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        super(ThemeOverlayHelper.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);

        // Read the styled attributes from the themed context
        Context themedContext = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                themedContext,
                attrs,
                R.styleable.MaterialRadioButton,
                R.attr.radioButtonStyle,
                R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // Index 0 is read as a color state list and applied only when the attribute is present.
        if (a.hasValue(0)) {
            setButtonTintList(MaterialResources.getColorStateList(themedContext, a, 0));
        }
        // Index 1 is the theme-colors flag, false when unset; applying it waits until
        // onAttachedToWindow.
        useMaterialThemeColors = a.getBoolean(1, false);
        a.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If we are using theme colors, and the tint list is null, call setUseMaterialThemeColors(true).
        if (useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Turning the flag off clears the tint entirely; an attribute tint is not restored.
        ColorStateList tintList = useMaterialThemeColors ? getMaterialThemeColorsTintList() : null;
        setButtonTintList(tintList);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            
            // Each color layers a theme color over the surface color at an alpha: activated at
            // full strength when checked, on-surface at 0.54 when enabled and unchecked, and 0.38
            // for both disabled rows.
            int[] colors =
                    new int[] {
                            MaterialColors.layer(colorSurface, colorControlActivated, 1f),
                            MaterialColors.layer(colorSurface, colorOnSurface, 0.54f),
                            MaterialColors.layer(colorSurface, colorOnSurface, 0.38f),
                            MaterialColors.layer(colorSurface, colorOnSurface, 0.38f)
                    };

            materialTintList = new ColorStateList(CHECKED_STATES, colors);
        }
        return materialTintList;
    }


}
