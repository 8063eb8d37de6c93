/*
 * Calls updateRoute(true) on the held DataViewActivity when run and discards any exception that
 * call throws.
 */
package com.pelvador.igotugps.ui.route;

public final class DataViewActivity$UpdateRouteRunnable implements Runnable {
    public final DataViewActivity activity;

    @Override
    public final void run() {
        try {
            DataViewActivity a = this.activity;
            a.updateRoute(true);
        } catch (Exception e) {
        }
    }

    public DataViewActivity$UpdateRouteRunnable(DataViewActivity activity) {
        this.activity = activity;
    }
}
