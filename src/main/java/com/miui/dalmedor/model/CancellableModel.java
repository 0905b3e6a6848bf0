/*
 * Base for models that hold a CardService client and a list of cancellable tasks; cancelAll
 * cancels each tracked task in list order and then empties the list.
 */
package com.miui.dalmedor.model;

import card.api.CardService;

import java.util.List;
import java.util.Vector;

import task.CancellableTask;

public abstract class CancellableModel {

    protected String tag = "";
    protected CardService client;
    private List<CancellableTask<?>> listeners;

    @SuppressWarnings("WeakerAccess")
    protected CancellableModel() {
        this.client = new CardService();
        this.listeners = new Vector<>();
    }

    public void cancelAll() {
        // Locks the Vector itself so other code synchronizing on it cannot change the list between
        // the size checks, the cancels and the clear.
        synchronized (this.listeners) {
            int i = 0;
            while (i < this.listeners.size()) {
                this.listeners.get(i).cancel();
                i++;
            }
            this.listeners.clear();
        }
    }
}
