/*
 * Plain mutable holder for a credential type's name, numeric id and length, with a getter and
 * setter for each and no checks on the values stored.
 */
package com.miui.dalmedor.entity;

public class CredentialTypeInfo {
    private String mCredentialName;
    private int mId;
    private int mLength;

    public String getCredentialName() {
        return mCredentialName;
    }

    public int getId() {
        return mId;
    }

    public int getLength() {
        return mLength;
    }

    public void setCredentialName(String credentialName) {
        mCredentialName = credentialName;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setLength(int length) {
        mLength = length;
    }
}
