package com.miui.dalmedor.ui.evreza;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Lays the car keys of the list out in one column, top to bottom.
 */
public class IssuedCarCardListLayoutManager extends LinearLayoutManager {
    public IssuedCarCardListLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
