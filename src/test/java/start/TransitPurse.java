package start;

import stubs.backend.State;
import stubs.se.SecureElement;

/** A transit card as the phone holds it: a purse applet on the element, issued to it as the backend knows. */
final class TransitPurse {
    static final String BJT_AID = "9156000014010001";
    static final String SPTC_AID = "A00000000386980701";

    private TransitPurse() {
    }

    /** The purse: number, validity 2024 to 2040, balance in fen, a ride and a recharge in file 18. */
    static void install(State backend, String cplc, String cardType, String aid, String number, int balance) {
        SecureElement element = SecureElement.get(SecureElement.READER_ESE1);
        element.putResponse(aid, "00B09500", "0000000000000000" + "0101" + "0000"
                + String.format("%20s", number).replace(' ', '0') + "20240101" + "20401231" + "9000");
        element.putResponse(aid, "805C0002", String.format("%08X", balance) + "9000");
        element.putResponse(aid, "00B201C4", "0002" + "000000" + "000000C8" + "06" + "000000000001" + "20250301" + "081500" + "9000");
        element.putResponse(aid, "00B202C4", "0001" + "000000" + "00001388" + "02" + "000000000002" + "20250228" + "193000" + "9000");
        backend.addIssued(cplc, "TRANSIT", cardType, "ISSUE", aid);
    }

    /** BJT with 23.45 and SPTC with 8.00. */
    static void installBoth(State backend, String cplc) {
        install(backend, cplc, "BJT", BJT_AID, "10000000000123", 2345);
        install(backend, cplc, "SPTC", SPTC_AID, "31000000000456", 800);
    }
}
