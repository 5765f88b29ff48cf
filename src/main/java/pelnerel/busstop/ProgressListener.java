/*
 * Callback for reporting named progress as a completed count out of a total.
 */
package pelnerel.busstop;

public interface ProgressListener {
    void reportProgress(String message, int completed, int total);
}
