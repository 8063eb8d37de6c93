/*
 * Row-click callback that only logs the clicked position under the GW1ScanMapActivity tag.
 */
package com.pelvador.igotugps.ui.scanmap;

import log.Logger;

public final class GW1ScanMapItemLogger implements GW1ScanMapAdapter.GW1ScanMapItemClickCallback {

    @Override
    public final void onItemClick(int position) {
        int state = GW1ScanMapActivity.scanState;
        Logger.log("onItemClick:" + position, "GW1ScanMapActivity");
    }
}
