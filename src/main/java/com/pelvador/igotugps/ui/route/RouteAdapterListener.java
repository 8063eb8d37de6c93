/*
 * Click listener for the route summary adapter that holds on to its owning route list fragment.
 */
package com.pelvador.igotugps.ui.route;

public final class RouteAdapterListener implements RouteSummaryAdapter.OnItemClickListener {
    public final RouteListFragment fragment;

    public RouteAdapterListener(final RouteListFragment fragment) {
        this.fragment = fragment;
    }
}
