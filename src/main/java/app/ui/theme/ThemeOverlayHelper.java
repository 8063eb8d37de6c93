/*
 * Wraps a context in the theme overlay named by the materialThemeOverlay attribute. Any
 * android:theme or app theme set on the view is then reapplied on top, so it takes precedence over
 * the overlay. The context comes back unchanged when no overlay is set or the overlay is already
 * applied.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.pelvador.igotugps.R;

import androidx.appcompat.view.ContextThemeWrapper;

public final class ThemeOverlayHelper
{
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] materialOverlayAttr = {R.attr.materialThemeOverlay};

    // Wraps the context with the overlay theme from materialThemeOverlay unless it is already applied
    public static Context wrap(final Context context, final AttributeSet attrs, final int defStyleAttr,
                          final int defStyleRes)
    {
        final TypedArray overlayAttr = context.obtainStyledAttributes(attrs, materialOverlayAttr, defStyleAttr, defStyleRes);
        int themeResId = overlayAttr.getResourceId(0, 0);
        // Recycled at once, since only the resource id is needed.
        overlayAttr.recycle();

        boolean wrapped = false;
        if (context instanceof ContextThemeWrapper) {
            // If the context already wraps this same overlay, it is returned as is, so repeated
            // calls do not stack wrappers.
            wrapped = ((ContextThemeWrapper)context).getThemeResId() == themeResId;
        }
        if (themeResId != 0 && !wrapped) {
            final Context wrappedContext = new ContextThemeWrapper(context, themeResId);

            // Read from the original context, so the view's own theme attributes are found
            // regardless of the overlay.
            final TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
            int androidThemeId = a.getResourceId(0, 0);
            int appThemeId = a.getResourceId(1, 0);
            a.recycle();

            // android:theme takes precedence: when both are set, only the android one is applied.
            int finalThemeId = (androidThemeId != 0) ? androidThemeId : appThemeId;
            if (finalThemeId != 0) {
                // force true lets the view's theme values override those from the overlay.
                wrappedContext.getTheme().applyStyle(finalThemeId, true);
            }
            return wrappedContext;
        } else {
            return context;
        }
    }
}
