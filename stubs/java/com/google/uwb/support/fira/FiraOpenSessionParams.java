// Stand-in for the UWB support library (com.google.uwb.support.fira): open-session parameters of a FiRa ranging session, as a PersistableBundle.
package com.google.uwb.support.fira;

import android.os.PersistableBundle;
import android.uwb.UwbAddress;

import java.util.List;

/**
 * The callers use the library's shortened names for the setters whose meaning their use doesn't
 * show; those are kept. Each setter puts its value into the bundle that {@link #toBundle()}
 * returns, under the key named for what the callers hand it; the values whose meaning the callers
 * don't show go under "param_" plus the setter's name.
 */
public class FiraOpenSessionParams {
    private final PersistableBundle mBundle;

    private FiraOpenSessionParams(PersistableBundle bundle) {
        mBundle = bundle;
    }

    /** The parameters as handed to UwbManager.openRangingSession. */
    public PersistableBundle toBundle() {
        return new PersistableBundle(mBundle);
    }

    public static class Builder {
        private final PersistableBundle mBundle = new PersistableBundle();

        public FiraOpenSessionParams build() {
            return new FiraOpenSessionParams(new PersistableBundle(mBundle));
        }

        /** Sets the the FiRa protocol version. */
        public Builder u(Object value) {
            mBundle.putString("protocol_version", String.valueOf(value));
            return this;
        }

        /** Sets the session id. */
        public Builder setSessionId(int value) {
            mBundle.putInt("session_id", value);
            return this;
        }

        /** Sets the session type. */
        public Builder C(int value) {
            mBundle.putInt("session_type", value);
            return this;
        }

        /** Sets the device type (1 controller, 0 controlee). */
        public Builder q(int value) {
            mBundle.putInt("device_type", value);
            return this;
        }

        /** Sets the device role. */
        public Builder A(int value) {
            mBundle.putInt("device_role", value);
            return this;
        }

        /** Sets the STS configuration. */
        public Builder H(int value) {
            mBundle.putInt("sts_config", value);
            return this;
        }

        /** Sets the vendor id. */
        public Builder I(byte[] value) {
            mBundle.putIntArray("vendor_id", toInts(value));
            return this;
        }

        /** Sets the static STS IV. */
        public Builder G(byte[] value) {
            mBundle.putIntArray("static_sts_iv", toInts(value));
            return this;
        }

        /** Sets the ranging interval in ms. */
        public Builder x(int value) {
            mBundle.putInt("ranging_interval_ms", value);
            return this;
        }

        /** Sets the slot duration in RSTU. */
        public Builder E(int value) {
            mBundle.putInt("slot_duration_rstu", value);
            return this;
        }

        /** Sets the preamble code index. */
        public Builder y(int value) {
            mBundle.putInt("preamble_code_index", value);
            return this;
        }

        /** Sets the own short address. */
        public Builder setDeviceAddress(UwbAddress value) {
            mBundle.putIntArray("device_address", value == null ? null : toInts(value.toBytes()));
            return this;
        }

        /** Sets the peer addresses. */
        public Builder setDestAddressList(List<?> value) {
            mBundle.putString("dest_address_list", String.valueOf(value));
            return this;
        }

        /** Sets the initiation time in ms. */
        public Builder w(long value) {
            mBundle.putLong("initiation_time_ms", value);
            return this;
        }

        public Builder F(int value) {
            mBundle.putInt("param_F", value);
            return this;
        }

        public Builder z(int value) {
            mBundle.putInt("param_z", value);
            return this;
        }

        public Builder l(int value) {
            mBundle.putInt("param_l", value);
            return this;
        }

        public Builder m(int value) {
            mBundle.putInt("param_m", value);
            return this;
        }

        public Builder o(boolean value) {
            mBundle.putBoolean("param_o", value);
            return this;
        }

        public Builder n(boolean value) {
            mBundle.putBoolean("param_n", value);
            return this;
        }

        public Builder t(byte value) {
            mBundle.putInt("param_t", value);
            return this;
        }

        public Builder v(byte value) {
            mBundle.putInt("param_v", value);
            return this;
        }

        public Builder r(byte value) {
            mBundle.putInt("param_r", value);
            return this;
        }

        public Builder D(byte value) {
            mBundle.putInt("param_D", value);
            return this;
        }

        public Builder s(byte value) {
            mBundle.putInt("param_s", value);
            return this;
        }

        public Builder i(byte[] value) {
            mBundle.putIntArray("param_i", toInts(value));
            return this;
        }

        public Builder h(int value) {
            mBundle.putInt("param_h", value);
            return this;
        }

        public Builder p(int value) {
            mBundle.putInt("param_p", value);
            return this;
        }

        private static int[] toInts(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            int[] ints = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                ints[i] = bytes[i] & 0xFF;
            }
            return ints;
        }
    }
}
