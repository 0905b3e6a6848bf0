/*
 * Callback an operation invokes to report that it has completed, carrying no result.
 */
package app.share;

public interface Finishable {

    /**
     * 操作完成回调
     */
    void onComplete();

}
