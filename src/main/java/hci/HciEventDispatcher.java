package hci;

import android.os.Handler;

/**
 * Hands each transaction event (HCI event) the NFC controller reports on to its receiver, one at
 * a time on the thread of the handler it was made with, so that events are read in the order they
 * came. An event without data is handed on with empty data.
 */
public class HciEventDispatcher {

    public interface Callback {
        void onResult(Result result);
    }

    /** One event as the receiver reads it: the applet's AID and the event data. */
    public static final class Result {
        private final byte[] aid;
        private final byte[] data;

        Result(byte[] aid, byte[] data) {
            this.aid = aid;
            this.data = data;
        }

        public byte[] getAid() {
            return aid;
        }

        public byte[] getData() {
            return data;
        }
    }

    private final Handler handler;

    public HciEventDispatcher(Handler handler) {
        this.handler = handler;
    }

    public void dispatch(byte[] aid, byte[] data, Callback callback) {
        final Result result = new Result(aid, data == null ? new byte[0] : data);
        handler.post(() -> callback.onResult(result));
    }
}
