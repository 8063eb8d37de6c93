/*
 * Preference that shows a user icon in its own layout and keeps no value of its own. Every
 * constructor sets the layout through init; onBindViewHolder finds the image view, and refreshIcon
 * fills it from AppHelper.loadStickerBitmap, keyed by this preference manager's shared preferences
 * name, or with img_user_default when no bitmap is returned.
 */
package com.pelvador.igotugps.ui.devsettings;

import app.gps.util.AppHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;

import com.pelvador.igotugps.R;

import androidx.preference.PreferenceViewHolder;

public class UserIconPreference extends Preference {

    /**
     * Set on each bind; refreshIcon reads it, so it has to run after the first onBindViewHolder.
     */
    public ImageView iconView;

    public UserIconPreference(Context context) { super(context); init(); }

    public UserIconPreference(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public UserIconPreference(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    public UserIconPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); init(); }

    private void init() {
        setLayoutResource(R.layout.custom_setting_user_icon);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Loads the bitmap again on every call, so the view shows whatever is stored at that moment.
     */
    public final void refreshIcon() {
        Bitmap iconBitmap = AppHelper.loadStickerBitmap(getContext(), getPreferenceManager().getSharedPreferencesName());
        if (iconBitmap == null) {
            iconView.setImageResource(R.drawable.img_user_default);
        } else {
            iconView.setImageBitmap(iconBitmap);
        }
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        iconView = (ImageView) holder.itemView.findViewById(R.id.imgUserIcon);
        refreshIcon();
    }

    /**
     * No default is read from XML, and onSetInitialValue ignores the one it gets, so no initial
     * value is applied.
     */
    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        // Do nothing
    }
}
