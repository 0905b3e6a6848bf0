/*
 * Parcelable holding three byte arrays, signature, signed data and nonce, written and read in that
 * fixed order. It has no public constructor, so instances come only from a Parcel through CREATOR.
 */
package com.miui.dalmedor.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Digital Key signature result.
 */
public class EvreZaSignatureResult implements Parcelable {

  byte[] signature;
  byte[] signedData;
  byte[] nonce;

  /**
   * createByteArray yields null where a null array was written, so any field may be null.
   */
  protected EvreZaSignatureResult(Parcel in) {
    signature = in.createByteArray();
    signedData = in.createByteArray();
    nonce = in.createByteArray();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(signature);
    dest.writeByteArray(signedData);
    dest.writeByteArray(nonce);
  }

  public static final Creator<EvreZaSignatureResult> CREATOR = new Creator<EvreZaSignatureResult>() {
    @Override
    public EvreZaSignatureResult createFromParcel(Parcel in) {
      return new EvreZaSignatureResult(in);
    }

    @Override
    public EvreZaSignatureResult[] newArray(int size) {
      return new EvreZaSignatureResult[size];
    }
  };
}
