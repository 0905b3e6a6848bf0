/*
 * Response listing which control scopes the caller may access. Gson parses "data" into
 * ScopeAccessibility entries. isAvailable scans them for a scope name, and toString renders the
 * whole object as JSON once and then reuses that text.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.CollectionUtils;

import response.BaseResponse;

import java.util.List;

public class CheckScopeServiceAccessResponseInfo extends BaseResponse{

    @SerializedName("data")
    private List<ScopeAccessibility> mData;

    /**
     * Cache for toString. It has no SerializedName, so Gson also serializes it under the name
     * mJsonStr, but it is still null on the first toString call, so it is left out of the output.
     */
    private String mJsonStr;

    public List<ScopeAccessibility> getData() {
        return mData;
    }

    /**
     * Returns the accessible flag of the first entry whose controlScope equals scopeName;
     * TextUtils.equals also matches two nulls. It returns false when CollectionUtils reports the
     * list empty or when no entry matches, so an unknown scope reads as not available.
     */
    public boolean isAvailable(String scopeName){
        if(CollectionUtils.isListEmpty(mData)){
            return false;
        }
        for(ScopeAccessibility scopeAccessibility : mData){
            if(TextUtils.equals(scopeAccessibility.getControlScope(),scopeName)){
                return scopeAccessibility.isAccessible();
            }
        }

        return false;
    }

    public static class ScopeAccessibility{

        @SerializedName("controlScope")
        private String mControlScope;

        @SerializedName("accessible")
        private boolean mAccessible;

        public String getControlScope() {
            return mControlScope;
        }

        public boolean isAccessible() {
            return mAccessible;
        }

        @NonNull
        @Override
        public String toString() {
            return "ScopeAccessibility{"
                    + "mControlScope='" + mControlScope + '\''
                    + ", mAccessible=" + mAccessible
                    + '}';
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Builds the JSON only on the first call. Later calls return the cached string even if the
        // fields were changed afterwards.
        if (mJsonStr == null) {
            Gson gson = new Gson();
            mJsonStr = gson.toJson(this);
        }
        return mJsonStr;
    }

}
