package com.miui.dalmedor.evreza.ccc.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key-sharing session the key framework opened: the invitation link (whose fragment carries the
 * sharing code) and the password the friend enters, if one is needed. Parcel layout is uri,
 * password.
 */
public class EvreZaSharingSession implements Parcelable {
  Uri uri;
  String password;

  public EvreZaSharingSession(Uri uri, String password) {
    this.uri = uri;
    this.password = password;
  }

  protected EvreZaSharingSession(Parcel in) {
    uri = in.readParcelable(Uri.class.getClassLoader());
    password = in.readString();
  }

  public Uri getUri() {
    return uri;
  }

  public String getPassword() {
    return password;
  }

  /**
   * The link without its fragment: "https://host/s?id=1#code" gives "https://host/s?id=1".
   */
  public String getBaseLink() {
    if (uri == null) {
      return null;
    }
    String link = uri.toString();
    int hash = link.indexOf('#');
    return hash < 0 ? link : link.substring(0, hash);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(uri, flags);
    dest.writeString(password);
  }

  public static final Creator<EvreZaSharingSession> CREATOR = new Creator<EvreZaSharingSession>() {
    @Override
    public EvreZaSharingSession createFromParcel(Parcel in) {
      return new EvreZaSharingSession(in);
    }

    @Override
    public EvreZaSharingSession[] newArray(int size) {
      return new EvreZaSharingSession[size];
    }
  };
}
