/*
 * Holds the standard and proprietary function id lists received for one key, stored as Gson JSON
 * in preferences under "rke_list_from_vehicle_" plus the key id. Each list setter records whether
 * the new list differs from the stored one before replacing it. The changed flags therefore
 * describe the latest set call for that list, and both start true. get loads the stored copy and
 * falls back to a new instance when the JSON is malformed.
 */
package com.miui.dalmedor.entity;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class RKEData {
    @SerializedName("keyID")
    private String mKeyID;

    @SerializedName("proprietaryRKE")
    private List<String> mProprietaryRKEFunctions;

    @SerializedName("standardRKE")
    private List<String> mStandardRKEFunctions;

    @SerializedName("isComplete")
    private boolean isComplete;

    /**
     * Starts true so that a list never set counts as changed. Gson keeps this default when the key
     * is absent, because the class has a no-argument constructor.
     */
    @SerializedName("isStandardChanged")
    private boolean isStandardChanged = true;

    @SerializedName("isProprietaryChanged")
    private boolean isProprietaryChanged = true;

    public static RKEData get(Context context, String keyID) {
        // "{}" is the default when nothing is stored, which yields empty lists and both changed
        // flags true. The key id is always overwritten with the argument.
        String jsonStr = PreferenceUtils.getString(context, "rke_list_from_vehicle_" + keyID, "{}");
        RKEData result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(jsonStr, RKEData.class);
        } catch (JsonSyntaxException e) {
            result = new RKEData();
        }
        result.setKeyID(keyID);
        return result;

    }

    /**
     * Compares without regard to order. A null on either side or a size difference counts as
     * different; otherwise the lists differ only if some element of first is missing from second,
     * so ["a","b"] and ["b","a"] count as equal.
     */
    private boolean isNotEquals(List<String> first, List<String> second) {
        if (first == null || second == null || first.size() != second.size()) {
            return true;
        }

        for (int i = 0; i < first.size(); i++) {
            if (!second.contains(first.get(i))) {
                return true;
            }
        }

        return false;
    }

    public void setKeyID(String keyID) {
        this.mKeyID = keyID;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public void setStandardRKEFunctions(List<String> standardRKEFunctions) {
        if (standardRKEFunctions == null) {
            standardRKEFunctions = new ArrayList<>();
        }
        if (mStandardRKEFunctions == null) {
            mStandardRKEFunctions = new ArrayList<>();
        }
        // The comparison must run before clear, since clear empties the stored list being
        // compared; a null argument is treated as an empty list.
        isStandardChanged = isNotEquals(mStandardRKEFunctions, standardRKEFunctions);
        mStandardRKEFunctions.clear();
        mStandardRKEFunctions.addAll(standardRKEFunctions);
    }

    public void setProprietaryRKEFunctions(List<String> keys) {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        if (mProprietaryRKEFunctions == null) {
            mProprietaryRKEFunctions = new ArrayList<>();
        }
        // Same order as the standard setter: compare first, then clear and copy.
        isProprietaryChanged = isNotEquals(mProprietaryRKEFunctions, keys);
        mProprietaryRKEFunctions.clear();
        mProprietaryRKEFunctions.addAll(keys);
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public boolean isStandardChanged() {
        return isStandardChanged;
    }

    public boolean isProprietaryChanged() {
        return isProprietaryChanged;
    }

    public List<String> getAllRKEFunctions() {
        // Returns a new list with the standard ids first and then the proprietary ids; null lists
        // are replaced by empty ones as a side effect.
        List<String> functions = new ArrayList<>();
        if (mStandardRKEFunctions == null) {
            mStandardRKEFunctions = new ArrayList<>();
        }
        if (mProprietaryRKEFunctions == null) {
            mProprietaryRKEFunctions = new ArrayList<>();
        }
        functions.addAll(mStandardRKEFunctions);
        functions.addAll(mProprietaryRKEFunctions);
        return functions;
    }
}
