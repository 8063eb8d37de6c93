/*
 * Callback that is handed a ProgressState through onProgress.
 */
package app.support;

public interface ProgressListener {

    void onProgress(ProgressState pRanged);
}
