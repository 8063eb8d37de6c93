/*
 * Holds one process-wide AssetProfileLoader, created when this class is first initialized.
 */
package app.zaldeza;

import app.dfu.AssetProfileLoader;

public abstract class SharedState
{
	public static final AssetProfileLoader lock = new AssetProfileLoader();
}
