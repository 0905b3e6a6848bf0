/*
 * Returns, as a cancellable task, the Integer status from NfcEeStatusChecker.getStatus(), computed
 * on the executor thread.
 */
package task;

import android.content.Context;

import com.miui.dalmedor.util.NfcEeStatusChecker;

public class CardCountTask extends CancellableTask<Integer> {

    private NfcEeStatusChecker counter;

    public CardCountTask(Context context) {
        this.counter = new NfcEeStatusChecker(context);
    }

    @Override
    public Integer compute() throws Exception {
        return this.counter.getStatus();
    }

}
