/*
 * Plain holder that pairs a permission name and description with whether the permission is
 * granted, filled and read through setters and getters; the grant flag stays false until
 * setAuthStatus is called.
 */
package com.miui.dalmedor.entity;

public class DangerousPermissionInfo {
    private String mPermName;
    private String mPermDesc;
    private boolean isAuth;

    public void setPermName(String permName) {
        this.mPermName = permName;
    }

    public String getPermName() {
        return this.mPermName;
    }

    public void setPermDesc(String permDesc) {
        this.mPermDesc = permDesc;
    }

    public String getPermDesc() {
        return this.mPermDesc;
    }

    public void setAuthStatus(boolean authStatus) {
        this.isAuth = authStatus;
    }

    public boolean isAuth() {
        return this.isAuth;
    }
}
