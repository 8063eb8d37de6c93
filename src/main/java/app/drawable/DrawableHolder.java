/*
 * Read-write contract for an object that stores a single Drawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    void setDrawable(Drawable drawable);

    Drawable getDrawable();
}
