/*
 * Parcelable access profile made of a version, an access type and an auth-data byte array, written
 * and read back in that order, so the Parcel constructor and writeToParcel must change together.
 */
package com.miui.dalmedor.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Digital Key access profile definition.
 */
public class EvreZaAccessProfile implements Parcelable {

  int version;

  int accessType;

  byte[] authData = new byte[16];

  protected EvreZaAccessProfile(Parcel in) {
    version = in.readInt();
    accessType = in.readInt();
    authData = in.createByteArray();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(version);
    dest.writeInt(accessType);
    dest.writeByteArray(authData);
  }

  public static final Creator<EvreZaAccessProfile> CREATOR = new Creator<EvreZaAccessProfile>() {
    @Override
    public EvreZaAccessProfile createFromParcel(Parcel in) {
      return new EvreZaAccessProfile(in);
    }

    @Override
    public EvreZaAccessProfile[] newArray(int size) {
      return new EvreZaAccessProfile[size];
    }
  };

  /**
   * Sets version to 0 and keeps the zeroed 16-byte authData from the field initializer; the Parcel
   * constructor instead replaces authData with the array it reads.
   */
  public EvreZaAccessProfile(int accessType) {
    version = 0;
    this.accessType = accessType;
  }
}
