package com.miui.tsmclient.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.ArrayList;
import java.util.List;

/**
 * The risk data sent along when a bank card is bound: the kind of device and apply channel, how
 * the card number was captured, the score of the phone number check, the phone's line numbers and
 * the reason code. Enum values are kept as their protocol numbers.
 */
public class RiskInfo implements Parcelable {
    private int mDeviceType;
    private int mApplyChannel;
    private int mCaptureMethod;
    private int mPhoneNumberScore;
    private ArrayList<String> mDeviceNumbers = new ArrayList<>();
    private String mReasonCode;

    public static class Builder {
        public RiskInfo build() {
            return new RiskInfo();
        }
    }

    private RiskInfo() {
    }

    /** The risk data of a card number captured this way, from this phone and channel. */
    public static RiskInfo getRiskInfo(TsmRpcModels.CardNumSource cardNumSource) {
        RiskInfo riskInfo = new Builder().build();
        riskInfo.setDeviceType(TsmRpcModels.DeviceType.PHONE);
        riskInfo.setApplyChannel(TsmRpcModels.ApplyChannel.XIAOMI);
        riskInfo.setCaptureMethod(cardNumSource);
        return riskInfo;
    }

    public void setDeviceType(TsmRpcModels.DeviceType deviceType) {
        mDeviceType = deviceType == null ? 0 : deviceType.getNumber();
    }

    public void setApplyChannel(TsmRpcModels.ApplyChannel applyChannel) {
        mApplyChannel = applyChannel == null ? 0 : applyChannel.getNumber();
    }

    public void setCaptureMethod(TsmRpcModels.CardNumSource cardNumSource) {
        mCaptureMethod = cardNumSource == null ? 0 : cardNumSource.getNumber();
    }

    public void setPhoneNumberScore(int phoneNumberScore) {
        mPhoneNumberScore = phoneNumberScore;
    }

    /** Takes the phone's line numbers (slot, number) and the reason code. */
    public void updateDeviceNumberAndReasonCode(List<Pair<Integer, String>> lineNumbers, String reasonCode) {
        mDeviceNumbers = new ArrayList<>();
        if (lineNumbers != null) {
            for (Pair<Integer, String> lineNumber : lineNumbers) {
                if (lineNumber != null && lineNumber.second != null) {
                    mDeviceNumbers.add(lineNumber.second);
                }
            }
        }
        mReasonCode = reasonCode;
    }

    protected RiskInfo(Parcel in) {
        mDeviceType = in.readInt();
        mApplyChannel = in.readInt();
        mCaptureMethod = in.readInt();
        mPhoneNumberScore = in.readInt();
        mDeviceNumbers = in.createStringArrayList();
        mReasonCode = in.readString();
    }

    public static final Creator<RiskInfo> CREATOR = new Creator<RiskInfo>() {
        @Override
        public RiskInfo createFromParcel(Parcel in) {
            return new RiskInfo(in);
        }

        @Override
        public RiskInfo[] newArray(int size) {
            return new RiskInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDeviceType);
        dest.writeInt(mApplyChannel);
        dest.writeInt(mCaptureMethod);
        dest.writeInt(mPhoneNumberScore);
        dest.writeStringList(mDeviceNumbers);
        dest.writeString(mReasonCode);
    }
}
