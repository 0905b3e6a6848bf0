/*
 * Holds one geofence (an aid, a centre point, a radius, a name, an alias and an optional POI id)
 * and carries it across processes as a Parcelable and into JSON through Gson with short key names.
 * Identity depends on poiId: when it is set, it alone decides equality and hashing; otherwise
 * position, aid, name and alias do, and radius never counts. FenceMap relies on this equality to
 * refuse duplicates and to find records, so changing it changes which fences count as the same.
 */
package com.miui.dalmedor.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Fence implements Parcelable {
    @SerializedName("id")
    private String aid;
    @SerializedName("la")
    private double latitude = 0;
    @SerializedName("lo")
    private double longitude = 0;
    @SerializedName("n")
    private String name;
    @SerializedName("a")
    private String alias;
    @SerializedName("r")
    private int radius = 200;
    @SerializedName("poiId")
    private String poiId;

    public Fence(String aid, String name, String alias, double latitude, double longitude, int radius, String poiId) {
        this.aid = aid;
        this.name = name;
        this.alias = alias;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.poiId = poiId;
    }

    public String getAlias() {
        return alias;
    }

    public String getAid() {
        return aid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: a fence with poiId "p" equals any fence with poiId "p" whatever their names or
     * coordinates. With a null poiId, aid, latitude, longitude, name and alias must all match,
     * while radius may differ.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        Fence fence = (Fence) object;
        if (poiId != null) {
            return Objects.equals(poiId, fence.poiId);
        }
        return Double.compare(fence.latitude, latitude) == 0 &&
                Double.compare(fence.longitude, longitude) == 0 &&
                Objects.equals(aid, fence.aid) &&
                Objects.equals(name, fence.name) &&
                Objects.equals(alias, fence.alias);
    }

    public String getPoiId() {
        return poiId;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Follows the same split as equals, so fences that are equal by poiId hash alike.
     */
    @Override
    public int hashCode() {
        if (poiId != null) {
            return Objects.hash(poiId);
        }
        return Objects.hash(aid, latitude, longitude, name, alias);
    }

    @Override
    public String toString() {
        // Prints the Gson JSON form, with the short keys from @SerializedName such as "la" and
        // "lo".
        return new Gson().toJson(this);
    }

    /**
     * The field order here must match the Parcel constructor below exactly, because Parcel values
     * are read back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeInt(this.radius);
        dest.writeString(this.poiId);
    }

    protected Fence(Parcel in) {
        this.aid = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.name = in.readString();
        this.alias = in.readString();
        this.radius = in.readInt();
        this.poiId = in.readString();
    }

    /**
     * Lets Android rebuild a Fence from a Parcel, as GeoBroadcastReceiver does through
     * getParcelable.
     */
    public static final Creator<Fence> CREATOR = new Creator<Fence>() {
        @Override
        public Fence createFromParcel(Parcel in) {
            return new Fence(in);
        }

        @Override
        public Fence[] newArray(int size) {
            return new Fence[size];
        }
    };
}
