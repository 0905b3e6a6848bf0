package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import network.RequestManager;
import response.BaseResponse;
import tsm.request.NfcConfigsRequest;

/**
 * The NFC settings the server gives for this device, e.g. which card applets stay activated on the
 * secure element. The last copy is kept in the file NfcConfigs.FILE_NAME.
 */
public class NfcConfigsResponse extends BaseResponse {
    @SerializedName("data")
    private NfcConfigs mNfcConfigs;

    public static class NfcConfigs {
        static final String FILE_NAME = "nfc_configs.json";

        /** AIDs (or AID prefixes, hex) of applets that stay activated. */
        @SerializedName("keepActivatedAids")
        private List<String> mKeepActivatedAids;

        public boolean isKeepActivated(String aid) {
            if (TextUtils.isEmpty(aid) || mKeepActivatedAids == null) {
                return false;
            }
            for (String keepActivatedAid : mKeepActivatedAids) {
                if (!TextUtils.isEmpty(keepActivatedAid) && aid.toUpperCase().startsWith(keepActivatedAid.toUpperCase())) {
                    return true;
                }
            }
            return false;
        }

        private static File file(Context context) {
            return new File(context.getFilesDir(), FILE_NAME);
        }

        /** The stored copy, or null when there is none or it does not parse. */
        public static NfcConfigs createConfigFromFile(Context context) {
            File file = file(context);
            if (!file.exists()) {
                return null;
            }
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                return new Gson().fromJson(json, NfcConfigs.class);
            } catch (IOException | JsonParseException e) {
                return null;
            }
        }

        /** Asks the server for the settings and stores them; null when the request fails. */
        public static NfcConfigs fetchNfcConfigFromServer(Context context) {
            try {
                String cplc = new CardInfo("DUMMY").getTerminal().getCPLC();
                NfcConfigsResponse response = RequestManager.getInstance(context)
                        .execute(new NfcConfigsRequest(cplc)).getData();
                if (response == null || !response.isSuccess() || response.mNfcConfigs == null) {
                    return null;
                }
                Files.write(file(context).toPath(), new Gson().toJson(response.mNfcConfigs).getBytes(StandardCharsets.UTF_8));
                return response.mNfcConfigs;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
