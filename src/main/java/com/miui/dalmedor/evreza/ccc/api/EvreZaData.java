package com.miui.dalmedor.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import app.evreza.base.DkfUtils;

/**
 * Digital key data definition.
 */
public class EvreZaData implements Parcelable {

  /**
   * Status of Digital Key.
   */
  String status;

  /**
   * Identifier of the Digital Key.
   */
  String keyId;

  /**
   * Friendly name of the Digital Key.
   */
  String friendlyName;

  /**
   * Digital Key type.
   */
  String keyType;

  /**
   * Start of the key's validity.
   */
  String notBefore;

  /**
   * End of the key's validity.
   */
  String notAfter;

  /**
   * Vehicle identifier the Digital Key is associated with.
   */
  String vehicleId;

  /**
   * UA policy of the Digital Key.
   */
  String uaPolicy;

  /**
   * Identifiers of shared Digital Keys.
   */
  String[] sharedKeyIds;

  /**
   * Vehicle OEM identifier
   */
  String vehicleOemId;

  /**
   * Vehicle Brand identifier
   */
  String vehicleBrandId;

  /**
   * Reason why the key is suspended
   */
  String suspendReason;

  /**
   * The URL of Key's Card art.
   */
  String keyCardArtUrl;

  /**
   * Vehicle Brand of the Digital Key Vehicle
   */
  String vehicleBrand;

  /**
   * Vehicle Model of the Digital Key Vehicle
   */
  String vehicleModel;

  /**
   * Digital Key access profile
   */
  EvreZaAccessProfile accessProfile;

  /**
   * Digital Key WCC value
   */
  String wcc;

  /**
   * Leaves every field null. Only keyId, status, vehicleId, vehicleOemId and vehicleBrandId can be
   * set afterwards, and the rest are filled only from a parcel.
   */
  public EvreZaData() {
  }

  public String getKeyId() {
    return keyId;
  }

  public String getStatus() {
    return status;
  }

  public String getVehicleBrand() {
    return vehicleBrand;
  }

  public String getVehicleBrandId() {
    return vehicleBrandId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getVehicleId() {
    return vehicleId;
  }

  public String getVehicleOemId() {
    return vehicleOemId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setVehicleBrandId(String vehicleBrandId) {
    this.vehicleBrandId = vehicleBrandId;
  }

  public void setVehicleId(String vehicleId) {
    this.vehicleId = vehicleId;
  }

  public void setVehicleOemId(String vehicleOemId) {
    this.vehicleOemId = vehicleOemId;
  }

  /**
   * Labels use m-prefixed names that differ from the field names. A null sharedKeyIds prints as
   * "null" through Arrays.toString.
   */
  @Override
  public String toString() {
    return "EvreZaData{" +
        "mStatus='" + status + '\'' +
        ", mKeyId='" + keyId + '\'' +
        ", mFriendlyName='" + friendlyName + '\'' +
        ", mKeyType='" + keyType + '\'' +
        ", mNotBefore='" + notBefore + '\'' +
        ", mNotAfter='" + notAfter + '\'' +
        ", mVehicleId='" + vehicleId + '\'' +
        ", mUAPolicy='" + uaPolicy + '\'' +
        ", mSharedEvreZaIds=" + Arrays.toString(sharedKeyIds) +
        ", mVehicleOemId='" + vehicleOemId + '\'' +
        ", mVehicleBrandId='" + vehicleBrandId + '\'' +
        ", mSuspendReason='" + suspendReason + '\'' +
        ", mKeyCardArtUrl='" + keyCardArtUrl + '\'' +
        ", mVehicleBrand='" + vehicleBrand + '\'' +
        ", mVehicleModel='" + vehicleModel + '\'' +
        ", mDKAccessProfile='" + accessProfile + '\'' +
        ", mWCC=" + wcc + '}';
  }

  /**
   * This field order is the parcel layout, and the Parcel constructor must read in exactly this
   * order. sharedKeyIds is a string array between uaPolicy and vehicleOemId, and the nested access
   * profile sits between vehicleModel and wcc.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(status);
    dest.writeString(keyId);
    dest.writeString(friendlyName);
    dest.writeString(keyType);
    dest.writeString(notBefore);
    dest.writeString(notAfter);
    dest.writeString(vehicleId);
    dest.writeString(uaPolicy);
    dest.writeStringArray(sharedKeyIds);
    dest.writeString(vehicleOemId);
    dest.writeString(vehicleBrandId);
    dest.writeString(suspendReason);
    dest.writeString(keyCardArtUrl);
    dest.writeString(vehicleBrand);
    dest.writeString(vehicleModel);
    dest.writeParcelable(accessProfile, flags);
    dest.writeString(wcc);
  }

  /**
   * Mirrors writeToParcel field for field. Adding a field means inserting it at the same position
   * on both sides.
   */
  protected EvreZaData(Parcel in) {
    status = in.readString();
    keyId = in.readString();
    friendlyName = in.readString();
    keyType = in.readString();
    notBefore = in.readString();
    notAfter = in.readString();
    vehicleId = in.readString();
    uaPolicy = in.readString();
    sharedKeyIds = in.createStringArray();
    vehicleOemId = in.readString();
    vehicleBrandId = in.readString();
    suspendReason = in.readString();
    keyCardArtUrl = in.readString();
    vehicleBrand = in.readString();
    vehicleModel = in.readString();
    // The nested profile is read with its own class loader, then passed through
    // DkfUtils.copyParcelable with EvreZaAccessProfile.CREATOR before it is stored.
    accessProfile = DkfUtils.copyParcelable(in.readParcelable(EvreZaAccessProfile.class.getClassLoader()), EvreZaAccessProfile.CREATOR);
    wcc = in.readString();
  }

  public static final Creator<EvreZaData> CREATOR = new Creator<EvreZaData>() {
    @Override
    public EvreZaData createFromParcel(Parcel in) {
      return new EvreZaData(in);
    }

    @Override
    public EvreZaData[] newArray(int size) {
      return new EvreZaData[size];
    }
  };
}
