/*
 * Chooses whether ControlledLiveData keeps a value set before any observer.
 */
package com.miui.dalmedor.viewmodel;

public enum DispatchMode {
    Normal,
    PreferFirstObserver,
}
