package com.dalmedor.smartcard.handler;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.IOException;

/** Reads one kind of card from a tag. */
public interface ISmartCardHandler {
    /**
     * The card's data as the reader's result (with "success" true and "card_type"), or null when
     * the tag is not this kind of card.
     *
     * @throws IOException when the card is lost during the read
     */
    Bundle handle(Tag tag) throws IOException;
}
