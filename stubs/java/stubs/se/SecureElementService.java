// Stands in for the phone's secure element service (android.se.omapi.ISecureElementService), answering from stubs.se.SecureElement.
package stubs.se;

import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.SEService;

/**
 * The service side of OMAPI: the readers eSE1 and eSE2, their sessions and channels. Opening a
 * channel selects the applet (an unknown AID fails as OMAPI reports it, no such element); each
 * command on the channel goes to {@link SecureElement#process}, and a SELECT by name on it
 * switches the channel to that applet. Under Robolectric the test shadow of
 * ISecureElementService.Stub hands this to SEService in place of the platform's binder.
 */
public final class SecureElementService extends ISecureElementService.Default {
    private static final SecureElementService INSTANCE = new SecureElementService();

    public static SecureElementService get() {
        return INSTANCE;
    }

    @Override
    public String[] getReaders() {
        return new String[]{SecureElement.READER_ESE1, SecureElement.READER_ESE2};
    }

    @Override
    public ISecureElementReader getReader(String name) {
        final SecureElement element = SecureElement.get(name);
        if (element == null) {
            throw new IllegalArgumentException("no reader " + name);
        }
        return new ISecureElementReader.Default() {
            @Override
            public boolean isSecureElementPresent() {
                return true;
            }

            @Override
            public ISecureElementSession openSession() {
                return new Session(element);
            }

            @Override
            public boolean reset() {
                return true;
            }
        };
    }

    private static final class Session extends ISecureElementSession.Default {
        private final SecureElement mElement;
        private boolean mClosed;

        Session(SecureElement element) {
            mElement = element;
        }

        @Override
        public byte[] getAtr() {
            return SecureElement.hex("3B8880010000000000000000");
        }

        @Override
        public void close() {
            mClosed = true;
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        @Override
        public ISecureElementChannel openBasicChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, true);
        }

        @Override
        public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, false);
        }

        private ISecureElementChannel open(byte[] aid, boolean basic) {
            if (mClosed) {
                throw new IllegalStateException("session is closed");
            }
            String name = aid == null || aid.length == 0 ? SecureElement.AID_ISD : SecureElement.toHex(aid);
            byte[] selectResponse = mElement.select(name);
            if (selectResponse == null) {
                throw new ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, "applet not found: " + name);
            }
            return new Channel(mElement, name, selectResponse, basic);
        }
    }

    private static final class Channel extends ISecureElementChannel.Default {
        private final SecureElement mElement;
        private final boolean mBasic;
        private String mAid;
        private byte[] mSelectResponse;
        private boolean mClosed;

        Channel(SecureElement element, String aid, byte[] selectResponse, boolean basic) {
            mElement = element;
            mAid = aid;
            mSelectResponse = selectResponse;
            mBasic = basic;
        }

        @Override
        public void close() {
            mClosed = true;
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        @Override
        public boolean isBasicChannel() {
            return mBasic;
        }

        @Override
        public byte[] getSelectResponse() {
            return mSelectResponse;
        }

        @Override
        public byte[] transmit(byte[] command) {
            if (mClosed) {
                throw new IllegalStateException("channel is closed");
            }
            if (command.length >= 5 && (command[1] & 0xFF) == 0xA4 && command[2] == 0x04) {
                int lc = command[4] & 0xFF;
                String aid = SecureElement.toHex(java.util.Arrays.copyOfRange(command, 5,
                        Math.min(command.length, 5 + lc)));
                byte[] response = mElement.select(aid);
                if (response == null) {
                    return SecureElement.hex("6A82");
                }
                mAid = aid;
                mSelectResponse = response;
                return response;
            }
            return mElement.process(mAid, command);
        }

        @Override
        public boolean selectNext() {
            return false;
        }
    }
}
