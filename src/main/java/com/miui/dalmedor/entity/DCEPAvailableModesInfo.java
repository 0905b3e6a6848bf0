/*
 * Builds the JSON reply that lists available modes: a result code plus an optional body holding a
 * list of modes, each with a type string and an attributes string. The static toJson overloads
 * assemble the object tree with setters and hand it to Gson. The nested Body and Mode classes only
 * carry data, and their SerializedName keys decide the emitted names.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DCEPAvailableModesInfo {
    @SerializedName("body")
    private Body mBody;
    @SerializedName("resultCode")
    private int mResultCode;
    private static final String SUPPORT_PAYMENT_WITHOUT_ELECTRICITY = "1";
    private static final String NOT_SUPPORT_PAYMENT_WITHOUT_ELECTRICITY = "0";

    /**
     * Produces a body with exactly one mode whose type is the decimal text of tapPayType; for
     * example, tapPayType 2 gives type "2" with attributes "1", while 0 or any negative value
     * gives attributes "0".
     */
    public static String toJson(int resultCode, int tapPayType) {
        DCEPAvailableModesInfo dcepAvailableModesInfo = new DCEPAvailableModesInfo();
        dcepAvailableModesInfo.setResultCode(resultCode);

        Mode mode = new Mode();
        mode.setType(String.valueOf(tapPayType));

        mode.setAttributes(tapPayType > 0 ? SUPPORT_PAYMENT_WITHOUT_ELECTRICITY : NOT_SUPPORT_PAYMENT_WITHOUT_ELECTRICITY);

        List<Mode> modeList = new ArrayList<>();
        modeList.add(mode);

        Body body = new Body();
        body.setModeList(modeList);
        dcepAvailableModesInfo.setBody(body);
        return new Gson().toJson(dcepAvailableModesInfo);
    }

    /**
     * No body is set here, and Gson skips null fields by default, so the output carries only the
     * resultCode key.
     */
    public static String toJson(int resultCode) {
        DCEPAvailableModesInfo dcepAvailableModesInfo = new DCEPAvailableModesInfo();
        dcepAvailableModesInfo.setResultCode(resultCode);
        return new Gson().toJson(dcepAvailableModesInfo);
    }

    public Body getBody() {
        return this.mBody;
    }

    public void setBody(Body body) {
        this.mBody = body;
    }

    public int getResultCode() {
        return this.mResultCode;
    }

    public void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public static class Body {
        @SerializedName("modes")
        private List<Mode> mModeList;

        public List<Mode> getModeList() {
            return this.mModeList;
        }

        public void setModeList(List<Mode> modeList) {
            this.mModeList = modeList;
        }
    }

    public static class Mode {
        @SerializedName("attributes")
        private String mAttributes;
        @SerializedName("type")
        private String mType;

        public String getAttributes() {
            return this.mAttributes;
        }

        public String getType() {
            return this.mType;
        }

        public void setAttributes(String attr) {
            this.mAttributes = attr;
        }

        public void setType(String type) {
            this.mType = type;
        }
    }
}
