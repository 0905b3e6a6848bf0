/*
 * Parcelable configuration holding an access profile, a label and a validity window. Callers build
 * it with Builder, since the private constructor leaves Builder.build and CREATOR as the only
 * sources. The Parcel order is profile, label, notBefore, notAfter, and writeToParcel and the
 * Parcel constructor must keep it.
 */
package com.miui.dalmedor.evreza.ccc.api;

import android.os.Build.VERSION_CODES;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RequiresApi;

import java.time.LocalDateTime;

import app.evreza.base.DkfUtils;

/**
 * Digital key configuration data.
 */
public class KeyConfigurationData implements Parcelable {

    EvreZaAccessProfile accessProfile;

    String label;

    LocalDateTime notBefore;

    LocalDateTime notAfter;

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * LocalDateTime comes from java.time, available from API 26, and is parceled by Java
     * serialization; a null date is written and read back as null.
     */
    @RequiresApi(api = VERSION_CODES.O)
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(accessProfile, flags);
      dest.writeString(label);
      dest.writeSerializable(notBefore);
      dest.writeSerializable(notAfter);
    }

    public static final Creator<KeyConfigurationData> CREATOR = new Creator<KeyConfigurationData>() {
      @Override
      public KeyConfigurationData createFromParcel(Parcel in) {
        return new KeyConfigurationData(in);
      }

      @Override
      public KeyConfigurationData[] newArray(int size) {
        return new KeyConfigurationData[size];
      }
    };

    private KeyConfigurationData() { }

    protected KeyConfigurationData(Parcel in) {
      // The nested profile passes through DkfUtils.copyParcelable with EvreZaAccessProfile.CREATOR
      // before it is stored.
      accessProfile = DkfUtils.copyParcelable(in.readParcelable(EvreZaAccessProfile.class.getClassLoader()), EvreZaAccessProfile.CREATOR);
      label = in.readString();
      notBefore = (LocalDateTime) in.readSerializable();
      notAfter = (LocalDateTime) in.readSerializable();
    }

    /**
     * Builder for {@link KeyConfigurationData}.
     */
    public static class Builder {

      /**
       * The default profile has access type 0 until setAccessProfileType replaces it.
       */
      private EvreZaAccessProfile accessProfile = new EvreZaAccessProfile(0);

      private String label;

      private LocalDateTime notBefore;

      private LocalDateTime notAfter;

      /**
       * Builds a {@link KeyConfigurationData} instance.
       */
      public KeyConfigurationData build() {
        KeyConfigurationData keyConfigurationData = new KeyConfigurationData();
        // References are shared, not copied, so the built object and the builder hold the same
        // profile and date objects.
        keyConfigurationData.accessProfile = this.accessProfile;
        keyConfigurationData.label = this.label;
        keyConfigurationData.notBefore = this.notBefore;
        keyConfigurationData.notAfter = this.notAfter;
        return keyConfigurationData;
      }

      public Builder setAccessProfileType(int accessProfileType) {
        // Creates a fresh profile with version 0 and zeroed authData instead of changing the old
        // one, so objects already built keep theirs.
        accessProfile = new EvreZaAccessProfile(accessProfileType);
        return this;
      }

      public Builder setLabel(String label) {
        this.label = label;
        return this;
      }

      public Builder setNotBefore(LocalDateTime notBefore) {
        this.notBefore = notBefore;
        return this;
      }

      public Builder setNotAfter(LocalDateTime notAfter) {
        this.notAfter = notAfter;
        return this;
      }
    }
}
