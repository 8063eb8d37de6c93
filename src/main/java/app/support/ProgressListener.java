/*
 * Callback that is handed a ProgressState through onRange.
 */
package app.support;

public interface ProgressListener {

    void onRange(ProgressState pRanged);
}
