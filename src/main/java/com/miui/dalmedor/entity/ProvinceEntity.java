/*
 * Represents a province name with its list of cities, where each city holds a code and a name.
 * Gson fills both types through their SerializedName keys, and both are Parcelable.
 * ProvinceEntity's CREATOR builds an empty instance and passes it to fillFromParcel, which reads
 * the province string and then the city list in the order writeToParcel wrote them.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProvinceEntity implements Parcelable {
    @SerializedName("province")
    private String mProvince;

    @SerializedName("cityList")
    private List<CityEntity> mCities;

    public static final Parcelable.Creator<ProvinceEntity> CREATOR = new Parcelable.Creator<ProvinceEntity>() {
        @Override
        public ProvinceEntity createFromParcel(Parcel source) {
            ProvinceEntity provinceEntity = new ProvinceEntity();
            ProvinceEntity.fillFromParcel(provinceEntity, source);
            return provinceEntity;
        }

        @Override
        public ProvinceEntity[] newArray(int size) {
            return new ProvinceEntity[size];
        }

    };

    static void fillFromParcel(ProvinceEntity provinceEntity, Parcel source) {
        provinceEntity.readFromParcel(source);
    }

    /**
     * readList needs a class loader to find CityEntity's CREATOR, and ProvinceEntity's own loader
     * is used for that. A city list that writeList wrote as null comes back as an empty list, not
     * as null.
     */
    private void readFromParcel(Parcel parcel) {
        this.mProvince = parcel.readString();
        List<CityEntity> localCityEntityList = new ArrayList();
        parcel.readList(localCityEntityList, getClass().getClassLoader());
        this.mCities = localCityEntityList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<CityEntity> getCities() {
        return this.mCities;
    }

    public String getProvince() {
        return this.mProvince;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mProvince);
        // writeList writes each city through writeValue, which tags it as a Parcelable with its
        // class name; readList uses that name to rebuild the city.
        dest.writeList(this.mCities);
    }

    public static class CityEntity implements Parcelable {
        @SerializedName("code")
        private String mCode;
        @SerializedName("city")
        private String mCity;


        /**
         * Reads the code before the city, matching the order in writeToParcel.
         */
        public static final Parcelable.Creator<CityEntity> CREATOR = new Parcelable.Creator<CityEntity>() {
            @Override
            public CityEntity createFromParcel(Parcel source) {
                CityEntity cityEntity = new CityEntity();
                CityEntity.setCode(cityEntity, source.readString());
                CityEntity.setCity(cityEntity, source.readString());
                return cityEntity;
            }

            @Override
            public CityEntity[] newArray(int size) {
                return new CityEntity[size];
            }

        };

        static void setCity(CityEntity cityEntity, String city) {
            cityEntity.mCity = city;
        }

        static void setCode(CityEntity cityEntity, String code) {
            cityEntity.mCode = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getCity() {
            return this.mCity;
        }

        public String getCode() {
            return this.mCode;
        }

        /**
         * Sets both fields in one call; the static setCode and setCity helpers are what the
         * CREATOR uses.
         */
        public void setCityEntity(String code, String city) {
            mCode = code;
            mCity = city;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mCode);
            dest.writeString(this.mCity);
        }

    }
}
