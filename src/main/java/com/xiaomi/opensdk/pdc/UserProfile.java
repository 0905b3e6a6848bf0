/*
 * Holds a birthday value and a gender and turns them into a JSON object, writing gender as a
 * number, with equality and hashing based on those two fields.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户可扩展的资料字段, 包括生日和性别.
 */
public class UserProfile extends Profile {
    static final String KEY_BIRTHDAY = "birthday";
    static final String KEY_GENDER = "gender";

    public enum Gender {
        MALE, FEMALE;
    }

    public long birthday;
    public Gender gender;

    public UserProfile() {

    }

    public UserProfile(long birthday, Gender gender) {
        this.birthday = birthday;
        this.gender = gender;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        // A birthday of zero or less and a null gender are left out, so new UserProfile() gives an
        // empty object.
        if (birthday > 0l) {
            jo.put(KEY_BIRTHDAY, birthday);
        }
        if (gender != null) {
            jo.put(KEY_GENDER, getGenderInt(gender));
        }
        return jo;
    }

    /**
     * Reverses getGenderInt for 0 and 1; any other number gives null, so non-null genders survive
     * a round trip.
     */
    Gender getGenderEnum(int genderInt) {
        if (genderInt == 1) {
            return Gender.MALE;
        }
        if (genderInt == 0) {
            return Gender.FEMALE;
        }
        return null;
    }

    int getGenderInt(Gender gender) {
        // anything other than MALE maps to female (0)
        return gender == Gender.MALE ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UserProfile) {
            UserProfile other = (UserProfile) o;
            return birthday == other.birthday && gender == other.gender;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the toString text, which holds exactly the two fields that equals compares, so
        // equal profiles get equal hashes.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "Profile [birthday=" + birthday + ", gender=" + gender + "]";
    }
}
