// Stand-in for the phone's Bluetooth nearby service (com.android.bluetooth.ble.app): a car key known to the service.
package com.android.bluetooth.ble.app.minearby;

import android.os.Parcel;
import android.os.Parcelable;

public class MiuiCarDataInfo implements Parcelable {
    private String carId;
    private String keyId;
    private String cardName;
    private String companyId;
    private String carName;
    private String carColor;
    private String carModel;
    private String maskingVin;
    private String carImageUrl;
    private String packageName;
    private String issueTime;
    private String carKeyFace;

    private MiuiCarDataInfo() {
    }

    protected MiuiCarDataInfo(Parcel in) {
        carId = in.readString();
        keyId = in.readString();
        cardName = in.readString();
        companyId = in.readString();
        carName = in.readString();
        carColor = in.readString();
        carModel = in.readString();
        maskingVin = in.readString();
        carImageUrl = in.readString();
        packageName = in.readString();
        issueTime = in.readString();
        carKeyFace = in.readString();
    }

    public String getCarId() {
        return carId;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCarName() {
        return carName;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getMaskingVin() {
        return maskingVin;
    }

    public String getCarImageUrl() {
        return carImageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIssueTime() {
        return issueTime;
    }

    public String getCarKeyFace() {
        return carKeyFace;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(carId);
        dest.writeString(keyId);
        dest.writeString(cardName);
        dest.writeString(companyId);
        dest.writeString(carName);
        dest.writeString(carColor);
        dest.writeString(carModel);
        dest.writeString(maskingVin);
        dest.writeString(carImageUrl);
        dest.writeString(packageName);
        dest.writeString(issueTime);
        dest.writeString(carKeyFace);
    }

    public static final Creator<MiuiCarDataInfo> CREATOR = new Creator<MiuiCarDataInfo>() {
        @Override
        public MiuiCarDataInfo createFromParcel(Parcel in) {
            return new MiuiCarDataInfo(in);
        }

        @Override
        public MiuiCarDataInfo[] newArray(int size) {
            return new MiuiCarDataInfo[size];
        }
    };

    public static class Builder {
        private final MiuiCarDataInfo info = new MiuiCarDataInfo();

        public Builder setCarId(String carId) {
            info.carId = carId;
            return this;
        }

        /** The key the issuer app made for the car (its id is the car's), with its name and app. */
        public Builder setKey(String keyId, String cardName, String packageName) {
            info.keyId = keyId;
            info.cardName = cardName;
            info.packageName = packageName;
            return this;
        }

        public Builder setCar(String carName, String carModel, String companyId, String issueTime) {
            info.carName = carName;
            info.carModel = carModel;
            info.companyId = companyId;
            info.issueTime = issueTime;
            return this;
        }

        public MiuiCarDataInfo build() {
            return info;
        }
    }
}
