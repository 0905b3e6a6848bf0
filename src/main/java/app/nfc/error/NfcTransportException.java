/*
 * Checked IOException subtype that adds no fields, constructors or behavior of its own.
 */
package app.nfc.error;

import java.io.IOException;

public class NfcTransportException extends IOException {
}
