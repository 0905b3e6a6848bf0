/*
 * Installs an NFC transit RF configuration named by a URL. setConfigByUrl first requires the
 * com.miui.dalmedor package to run under the NFC shared user id and throws NfcFeatureException
 * otherwise, then hands the URL to a fresh DownloadStrategy. The strategy switches http to https
 * and names the local copy by the MD5 of the URL. It downloads the file into the app files
 * directory unless it is already there, copies it over a fixed transit config path and calls the
 * NFC operator's setConfig. The hash of the last applied URL is kept in preferences so a repeated
 * URL is skipped, and one static lock serialises these steps.
 */
package com.miui.dalmedor.mitsmsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import com.miui.dalmedor.util.ExceptionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NfcConfigManager;
import com.miui.dalmedor.util.PreferenceUtils;

import errors.NfcFeatureException;

import request.FileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.nfc2.NfcOperatorFactory;

import network.RequestManager;

public class NfcConfigImpl implements NfcConfigManager.ConfigProvider {
    private static final String PROTOCOL_HTTP = "http:";
    private static final String PROTOCOL_HTTPS = "https:";
    private static final String SHARED_USER_ID_NFC = "android.uid.nfc";

    // The external RF config can only be written when running with the NFC shared user id
    private static boolean isSupportExternalRfFile(Context context) {
        boolean isSupport = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.miui.dalmedor", 0);
            // TextUtils.equals treats a null sharedUserId as unequal, so an app with no shared
            // user id is not supported.
            if (TextUtils.equals(info.sharedUserId, SHARED_USER_ID_NFC)) {
                isSupport = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package also leaves the answer false.
            Logger.exception("getPackageInfo failed on", e);
        }
        return isSupport;
    }

    @Override
    public boolean setConfigByUrl(Context context, String configId) throws NfcFeatureException {
        if (!isSupportExternalRfFile(context)) {
            throw new NfcFeatureException();
        }
        return new DownloadStrategy(context).setConfig(configId);
    }

    private static class DownloadStrategy implements NfcConfigStrategy {
        /**
         * Every applied config is copied here before the NFC operator's setConfig is called.
         */
        private static final String TRANS_CARD_CONFIG_DEFAULT_PATH = "/data/nfc/libnfc-nxpTransit.conf";

        /**
         * Static because each setConfigByUrl call builds a new strategy; an instance lock would
         * not serialise concurrent calls.
         */
        private static final Object mLocker = new Object();

        private Context mContext;

        DownloadStrategy(Context context) {
            mContext = context;
        }

        private boolean download(String url, String filePath) {
            // The download goes to a ".tmp" sibling and is renamed only on success, so a partial
            // file never appears under the name that setConfig checks with exists(). A directory
            // in the way is deleted first. The result is false on IOException, a failed request or
            // a failed rename.
            File tmpFile = new File(filePath + ".tmp");
            try {
                if (tmpFile.isDirectory()) {
                    ExceptionUtils.delete(tmpFile);
                } else {
                    Logger.verbose("new temp file is created:" + tmpFile.createNewFile());
                }
                FileRequest request = new FileRequest(url, tmpFile, null);
                if (RequestManager.getInstance(mContext).execute(request).isSuccess()) {
                    return tmpFile.renameTo(new File(filePath));
                }
            } catch (IOException e) {
                Logger.exception("download config file failed", e);
            }
            return false;
        }

        @Override
        public boolean setConfig(String configId) {
            Logger.debug("setConfig by DownloadStrategy");
            Logger.verbose("configId: " + configId);
            if (TextUtils.isEmpty(configId)) {
                Logger.error("configId is empty.");
                return false;
            }
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
            // Only an adapter that exists and is off stops the update; a device with no adapter
            // still proceeds.
            if (adapter != null && !adapter.isEnabled()) {
                Logger.debug("set config fail due to nfc is disabled");
                return false;
            }
            boolean result = true;
            if (configId.startsWith(PROTOCOL_HTTP)) {
                configId = configId.replace(PROTOCOL_HTTP, PROTOCOL_HTTPS);
            }
            // The hash serves both as the file name under getFilesDir and as the stored marker of
            // the applied config.
            String configPathHash = IntentUtils.getMd5(configId);
            if (TextUtils.isEmpty(configPathHash)) {
                Logger.debug("getting configPathMD5 failed.");
                result = false;
            } else {
                synchronized (mLocker) {
                    // An equal stored hash means this URL was already applied, and the method
                    // returns true without touching any file.
                    if (!TextUtils.equals(
                            PreferenceUtils.getString(mContext, "key_current_nfc_config", null),
                            configPathHash)) {
                        File configFile = new File(mContext.getFilesDir(), configPathHash);
                        // A file cached from an earlier call is reused, and the download is
                        // short-circuited.
                        if (configFile.exists()
                                || download(configId, configFile.getAbsolutePath())) {
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(configFile);
                                ExceptionUtils.copyToFile(inputStream, new File(TRANS_CARD_CONFIG_DEFAULT_PATH));
                                Logger.debug("config is copied.");
                            } catch (IOException e) {
                                Logger.exception("copying conf failed ", e);
                                result = false;
                            } finally {
                                ExceptionUtils.closeQuietly(inputStream);
                            }
                            if (result) {
                                // Zero from the operator means success; only then is the hash
                                // stored, so a failed attempt is retried in full on the next call.
                                int err = NfcOperatorFactory.getOperation().setConfig("");
                                result = err == 0;
                                if (result) {
                                    PreferenceUtils.putString(mContext, "key_current_nfc_config", configPathHash);
                                } else {
                                    Logger.debug("setting config failed. result: " + err);
                                }
                            }
                        } else {
                            Logger.debug("downloading config failed.");
                            result = false;
                        }
                    } else {
                        Logger.debug("config is up-to-date, no need to update.");
                    }
                }
            }
            return result;
        }
    }

    interface NfcConfigStrategy {
        boolean setConfig(String configId);
    }
}
