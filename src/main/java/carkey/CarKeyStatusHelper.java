/*
 * Turns the data from a CarKeyInfo into a numeric key status code, as listed in the javadoc on
 * getKeyStatus, plus the time left before a validity boundary. Lifecycle states are checked first;
 * only keys that are neither owner keys nor shared keys with the validity display turned off reach
 * the date arithmetic in computeStatus. Every date string, including the optional reference time,
 * goes through one shared SimpleDateFormat. Parse failures are logged and turned into fallback
 * results, never thrown to the caller.
 */
package carkey;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.miui.dalmedor.entity.UIConfig;
import com.miui.dalmedor.util.Logger;

import java.text.SimpleDateFormat;

public class CarKeyStatusHelper {

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final CarKeyInfo keyInfo;

    public CarKeyStatusHelper(CarKeyInfo carKeyInfo) {
        this.keyInfo = carKeyInfo;
    }

    /**
     * Uses the key's own reference time when it is present and parseable; otherwise it uses the
     * device clock. A bad string is logged and the device clock is used, so callers always get a
     * usable value.
     */
    private long currentMillis() {
        String currentTime = this.keyInfo.getCurrentTime();
        if (TextUtils.isEmpty(currentTime)) {
            return System.currentTimeMillis();
        }
        try {
            return this.dateFormat.parse(currentTime).getTime();
        } catch (Exception e) {
            Logger.logException("CarKeyStatusHelper.getCurrentMillis() data format error", e);
            return System.currentTimeMillis();
        }
    }

    /**
     * Compares now with the validity window. Example: validTo is 2 days ahead, so the threshold is
     * validTo minus 3 days (259200000 ms), which is already past. Now is at or past the threshold
     * but before validTo, so the result is code 3 with 2 days left. If validTo were 10 days ahead,
     * the result would be code 2. A missing or unparseable validFrom or validTo lands in the catch
     * and yields defaultCode.
     */
    private KeyStatus computeStatus(int defaultCode) {
        try {
            long now = currentMillis();
            long validFromMillis = this.dateFormat.parse(this.keyInfo.getValidFrom()).getTime();
            long validToMillis = this.dateFormat.parse(this.keyInfo.getValidTo()).getTime();
            if (now < validFromMillis) {
                // Not yet valid: the remaining time counts down to the start of validity.
                return new KeyStatus(1, validFromMillis - now);
            }
            // 有效期结束前3天内视为即将过期
            long expiringThreshold = validToMillis - 259200000L;

            if (now < expiringThreshold) {
                return new KeyStatus(2, 0L);
            }
            if (now >= expiringThreshold && now < validToMillis) {
                return new KeyStatus(3, validToMillis - now);
            }

            // Reached once now is at or past validTo, so the exact end instant already counts as
            // expired here.
            return new KeyStatus(4, 0L);
        } catch (Exception e) {
            Logger.logException("CarKeyStatusHelper.getStatus() data format error", e);
            return new KeyStatus(defaultCode, 0L);
        }
    }

    public boolean isSharingPasswordSupported() {
        return this.keyInfo.isSharingPasswordActivationSupported();
    }

    /**
     *    钥匙状态值（0-不计算有效期 1-有效期未到 2-正式使用状态 3-即将过期 4-已过期 5-挂起 6-个性化中 7-等待钥匙激活 8-已终止 9-分享钥匙等待激活 10-终止中）
     */
    public KeyStatus getKeyStatus() {
        // The checks run in order and the first match wins. If two state getters return the same
        // value (for example both left at the default -1), the earlier branch decides. A getStatus
        // of -1 would then be reported as personalizing.
        if (this.keyInfo.getStatus() == this.keyInfo.getPersonalizingStatus()) {   // 钥匙个性化状态
            return new KeyStatus(6, 0L);
        }
        if (this.keyInfo.getStatus() == this.keyInfo.getInactiveStatus()) {        // 钥匙未激活状态
            // Inactive keys split on type: a shared key waits for share activation (9); any other
            // type waits for key activation (7).
            return TextUtils.equals(this.keyInfo.getKeyType(), "SHARED") ? new KeyStatus(9, 0L) : new KeyStatus(7, 0L);    // SHARED-分享的钥匙
        }
        if (this.keyInfo.getStatus() == this.keyInfo.getSuspendedStatus()) {        // 钥匙挂起状态
            return new KeyStatus(5, 0L);
        }
        if (this.keyInfo.getStatus() == this.keyInfo.getTerminatedStatus()) {       // 钥匙已终止状态
            return new KeyStatus(8, 0L);
        }
        if (this.keyInfo.getStatus() == this.keyInfo.getInTerminationStatus()) {
            return new KeyStatus(10, 0L);
        }
        UIConfig uiConfig = this.keyInfo.getUIConfig();
        // An owner key never gets a validity check. A shared key skips it only when a UI config
        // exists and hides the validity period. A shared key with a null config still goes through
        // the date arithmetic below.
        if (TextUtils.equals(this.keyInfo.getKeyType(), "OWNER") || (TextUtils.equals(this.keyInfo.getKeyType(), "SHARED") && uiConfig != null && !uiConfig.isShowValidityPeriod())) {
            return new KeyStatus(0, 0L);        // 车主钥匙或不显示有效期的分享钥匙
        }
        return computeStatus(5);       // 日期解析失败时返回 5
    }

    /**
     * The key is being changed (personalized or terminated), so no other key action may start.
     */
    public boolean isBusy() {
        // Recomputes the full status on every call, including any date parsing.
        int code = getKeyStatus().getCode();
        return code == 6 || code == 10;
    }

    /**
     * 有效期开始时间
     */
    public String getValidFrom() {
        return this.keyInfo.getValidFrom();
    }

    /**
     * Only checks the end date, ignoring the lifecycle state and key type. The test is strict: at
     * exactly validTo this returns false, while computeStatus already reports 4. A parse failure
     * is treated as not expired.
     */
    public boolean isExpired() {
        try {
            long now = currentMillis();
            long validToMillis = this.dateFormat.parse(this.keyInfo.getValidTo()).getTime();
            return now > validToMillis;
        } catch (Exception e) {
            Logger.logException("CarKeyStatusHelper.isExpired() data format error", e);
            return false;
        }
    }

    /**
     * Immutable pair of a status code and the milliseconds left. Only codes 1 and 3 carry a
     * nonzero remainder.
     */
    public static class KeyStatus {
        private final int code;
        private final long remainingMillis;

        public KeyStatus(int code, long remainingMillis) {
            this.code = code;
            this.remainingMillis = remainingMillis;
        }

        public long getRemainingDays() {
            // Truncates to whole days. Example: 216000000 ms gives 2 days, and getRemainingHours
            // gives the 12 hours left over after those days.
            return this.remainingMillis / 86400000;
        }

        public long getRemainingHours() {
            // Hours within the last partial day only, not the total hours.
            return this.remainingMillis % 86400000 / 3600000;
        }

        public int getCode() {
            return this.code;
        }
    }
}
