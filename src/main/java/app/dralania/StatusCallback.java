package app.dralania;

import app.dfu.StatusInfo;

/**
 * Receives a single status result.
 */
public interface StatusCallback<T>  {
    
	public void onResult(StatusInfo resultStatusInfo);

}
