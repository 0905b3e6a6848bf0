/*
 * Parcelable geofence description: an id, a centre as latitude and longitude, a radius, a dwell
 * time, a transition type and a tag. Setters and readFromParcel fill the fields, and writeToParcel
 * emits them in the same order. Two comparisons exist: isEquivalent ignores the tag, while equals
 * and hashCode include it.
 */
package com.xiaomi.gnss.polaris.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class MiGeofence implements Parcelable {
    private String geofenceId;
    private double latitude;
    private double longitude;
    private int radius;
    private int dwellTime;
    private int transitionType;
    /**
     * Assigned only by readFromParcel, since no setter exists here.
     */
    private String tag;

    public MiGeofence() {
    }

    /**
     * Delegates to readFromParcel, so an object built from a parcel and one refilled later read
     * identically.
     */
    protected MiGeofence(Parcel in) {
        readFromParcel(in);
    }

    public static boolean isEquivalent(MiGeofence lhs, MiGeofence rhs) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how Double hashes inside Objects.hash; a null argument throws NullPointerException.
        return Double.compare(lhs.latitude, rhs.latitude) == 0
                && Double.compare(lhs.longitude, rhs.longitude) == 0
                && lhs.radius == rhs.radius
                && lhs.dwellTime == rhs.dwellTime
                && lhs.transitionType == rhs.transitionType
                && Objects.equals(lhs.geofenceId, rhs.geofenceId);
    }

    public String getGeofenceId() {
        return this.geofenceId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getRadius() {
        return this.radius;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && getClass() == obj.getClass()) {
            MiGeofence that = (MiGeofence) obj;
            // Two geofences that pass isEquivalent are still unequal when only their tags differ.
            return isEquivalent(this, that)
                    && Objects.equals(this.geofenceId, that.geofenceId)
                    && Objects.equals(this.tag, that.tag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes every field that equals compares, so equal objects hash equally.
        return Objects.hash(
                this.geofenceId,
                this.latitude,
                this.longitude,
                this.radius,
                this.dwellTime,
                this.transitionType,
                this.tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id or tag is written as a null string and read back as null.
        dest.writeString(this.geofenceId);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.radius);
        dest.writeInt(this.dwellTime);
        dest.writeInt(this.transitionType);
        dest.writeString(this.tag);
    }

    /**
     * Public so an existing object can be refilled; the read order must match writeToParcel field
     * for field, since Parcel stores no field names.
     */
    public void readFromParcel(Parcel in) {
        this.geofenceId = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readInt();
        this.dwellTime = in.readInt();
        this.transitionType = in.readInt();
        this.tag = in.readString();
    }

    public static final Parcelable.Creator<MiGeofence> CREATOR = new Parcelable.Creator<MiGeofence>() {
        @Override
        public MiGeofence createFromParcel(Parcel source) {
            return new MiGeofence(source);
        }

        @Override
        public MiGeofence[] newArray(int size) {
            return new MiGeofence[size];
        }
    };
}
