/*
 * Carries the HomeFragment that DeviceListAdapter reaches by casting its listener back to this
 * class when a row or last-location button is tapped.
 */
package com.pelvador.igotugps.ui.home;

public final class HomeDeviceClickListener implements DeviceListAdapter.OnDeviceClickListener {
    public final HomeFragment fragment;

    public HomeDeviceClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
