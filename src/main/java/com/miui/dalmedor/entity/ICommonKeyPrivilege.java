package com.miui.dalmedor.entity;

/**
 * A privilege of a shared key: its value and the texts that show it to the user.
 */
public interface ICommonKeyPrivilege {
    String getValue();

    String getDescription();

    String getLongDescription();
}
