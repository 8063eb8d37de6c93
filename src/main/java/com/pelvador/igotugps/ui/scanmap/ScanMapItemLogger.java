/*
 * Row-click callback that only logs the clicked position under the ScanMapActivity tag.
 */
package com.pelvador.igotugps.ui.scanmap;

import log.Logger;

public final class ScanMapItemLogger implements ScanMapAdapter.ScanMapItemClickCallback {

    @Override
    public final void onItemClick(int position) {
        Logger.log("onItemClick:" + position, "ScanMapActivity");
    }
}
