/*
 * Parses a JSON reply into a result code, a message and the list of bound watches, each read by
 * the nested WearInfo parser. parse fills the fields in place and returns this, so one instance
 * holds one reply. A JSON error ends parsing early and keeps whatever was already read. isSuccess
 * needs both a zero code and a non-empty list, and getCurrentWear is set only when the list holds
 * exactly one watch.
 */
package com.miui.dalmedor.entity.wear;

import com.miui.dalmedor.entity.ObjectParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearInfoResult implements ObjectParser<WearInfoResult> {

    private static final String KEY_RESULT_CODE = "resultCode";
    private static final String KEY_RESULT_MSG = "resultMsg";
    private static final String KEY_DATA = "data";
    private static final String KEY_LIST = "list";

    private int mResultCode;
    private String mResultMsg;
    private final List<WearInfo> mWearList = new ArrayList<>();
    private WearInfo mCurrentWear;

    /**
     * True once "list" holds at least one entry; it stays false when the key is absent or the
     * array is empty.
     */
    private boolean isHasWearBound;

    public WearInfo getCurrentWear() {
        return mCurrentWear;
    }

    public List<WearInfo> getWearList() {
        return mWearList;
    }

    /**
     * A zero code alone is not enough: with an empty or missing "list" this returns false.
     */
    public boolean isSuccess() {
        return mResultCode == 0 && isHasWearBound;
    }

    @Override
    public WearInfoResult parse(JSONObject data) {
        try {
            // getInt throws when "resultCode" is missing or not a number, and the catch then skips
            // the list. The code stays 0, but isSuccess is still false.
            mResultCode = data.getInt(KEY_RESULT_CODE);
            mResultMsg = data.optString(KEY_RESULT_MSG);
            JSONArray arr = data.optJSONArray(KEY_LIST);
            if (arr != null) {
                isHasWearBound = arr.length() > 0;
                // Only a reply with a single watch picks a current watch; with two or more, each
                // watch is listed and mCurrentWear is not set here.
                if (arr.length() == 1) {
                    WearInfo wearInfo = new WearInfo();
                    // parse returns the object it was called on, so the current watch is the same
                    // object as the list entry.
                    mCurrentWear = wearInfo.parse(arr.optJSONObject(0));
                    mWearList.add(wearInfo);
                } else {
                    for (int i = 0; i < arr.length(); i++) {
                        WearInfo wearInfo = new WearInfo();
                        wearInfo.parse(arr.optJSONObject(i));
                        mWearList.add(wearInfo);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return this;
    }

    public static class WearInfo implements ObjectParser<WearInfo> {
        public static final String KEY_DID = "did";
        private static final String KEY_MODEL = "model";
        private static final String KEY_NAME = "name";
        private static final String KEY_TYPE = "type";
        private int mType; // 手表类型
        private String mDiD; // 手表设备Id
        private String mModel; // 手表型号
        private String mName; // 手表名称

        public String getDiD() {
            return mDiD;
        }

        public String getModel() {
            return mModel;
        }

        public String getName() {
            return mName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public WearInfo parse(JSONObject data) {
            try {
                // optString returns an empty string, not null, for a missing key.
                mDiD = data.optString(KEY_DID);
                mModel = data.optString(KEY_MODEL);
                mName = data.optString(KEY_NAME);
                // Read last because getInt can throw: the three strings are already filled when
                // "type" is missing, and mType then stays 0.
                mType = data.getInt(KEY_TYPE);
            } catch (JSONException ignored) {
            }
            return this;
        }
    }
}
