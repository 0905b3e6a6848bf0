package com.miui.dalmedor.ui;

/**
 * A host screen that can run the privacy consent check when one of its pages asks for it.
 */
public interface CtaCheckable {
    void checkCta();
}
