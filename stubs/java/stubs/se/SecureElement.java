// Stands in for the phone's embedded secure element (readers eSE1 and eSE2), which the app reaches through OMAPI.
package stubs.se;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One secure element: its applets by AID, each answering the command APDUs sent to it with
 * ISO 7816 status words. Built in: the issuer security domain (GET DATA of the CPLC and the card
 * image number; INSTALL and DELETE add and remove applets), the contactless registry service
 * (GET STATUS and SET STATUS, which activate and deactivate applets), and the applets the app's
 * cards live in. Anything else an applet answers comes from the responses stored for it
 * ({@link #putResponse}): the longest stored command prefix matching the command wins; a purse's
 * load (INITIALIZE FOR LOAD, then CREDIT FOR LOAD) adds its amount to the balance stored for
 * GET BALANCE (805C0002). No keys and no secure channel: management commands and MACs are taken
 * as they come.
 */
public final class SecureElement {
    public static final String READER_ESE1 = "eSE1";
    public static final String READER_ESE2 = "eSE2";
    public static final String AID_ISD = "A000000151000000";
    public static final String AID_CRS = "A00000015143525300";

    private static final String SW_OK = "9000";
    private static final Map<String, SecureElement> ELEMENTS = new LinkedHashMap<>();

    private final Map<String, Applet> mApplets = new LinkedHashMap<>();
    private final byte[] mCplc;
    private final byte[] mCin;

    private static final class Applet {
        final String aid;
        final Map<String, String> responses = new HashMap<>();
        boolean activated;
        /** The amount an INITIALIZE FOR LOAD announced, which CREDIT FOR LOAD adds to the purse. */
        long loading;

        Applet(String aid) {
            this.aid = aid;
        }

        byte[] selectResponse() {
            // FCI: 6F { 84 AID }, then 9000.
            String aidLen = String.format(Locale.ROOT, "%02X", aid.length() / 2);
            String body = "84" + aidLen + aid;
            return hex("6F" + String.format(Locale.ROOT, "%02X", body.length() / 2) + body + SW_OK);
        }
    }

    private SecureElement(String readerName) {
        mCplc = hex(fill("4790" + "5168" + "4700" + readerName.toUpperCase(Locale.ROOT).hashCode(), 42));
        mCin = hex(fill("1100" + Integer.toHexString(readerName.hashCode()), 10));
        install(AID_ISD);
        install(AID_CRS);
        if (READER_ESE1.equals(readerName)) {
            // The digital-currency applet and its account-mode instance, which take the power
            // notification (80 A7); the car-key applets.
            for (String aid : new String[]{"A000000044434550", "A00000004443455001"}) {
                install(aid);
                putResponse(aid, "80A7", SW_OK);
            }
            install("A000000809434343444B417631");
            install("F00000004943434F41444B412021");
            install("A000000809434343444B467631");
            install("A0000008580101");
        }
    }

    /** The element behind the reader name, or null for a reader the phone lacks. */
    public static synchronized SecureElement get(String readerName) {
        if (!READER_ESE1.equals(readerName) && !READER_ESE2.equals(readerName)) {
            return null;
        }
        SecureElement element = ELEMENTS.get(readerName);
        if (element == null) {
            element = new SecureElement(readerName);
            ELEMENTS.put(readerName, element);
        }
        return element;
    }

    /** Puts every element back as the phone came (applets, states, stored responses). */
    public static synchronized void resetAll() {
        ELEMENTS.clear();
    }

    public synchronized void install(String aid) {
        String key = aid.toUpperCase(Locale.ROOT);
        if (!mApplets.containsKey(key)) {
            mApplets.put(key, new Applet(key));
        }
    }

    public synchronized boolean isInstalled(String aid) {
        return mApplets.containsKey(aid.toUpperCase(Locale.ROOT));
    }

    /** Stores what the applet answers to commands starting with the prefix (hex, SW included). */
    public synchronized void putResponse(String aid, String commandPrefix, String response) {
        install(aid);
        mApplets.get(aid.toUpperCase(Locale.ROOT)).responses.put(commandPrefix.toUpperCase(Locale.ROOT),
                response.toUpperCase(Locale.ROOT));
    }

    public synchronized boolean isActivated(String aid) {
        Applet applet = mApplets.get(aid.toUpperCase(Locale.ROOT));
        return applet != null && applet.activated;
    }

    /** The answer to selecting the applet, or null when no applet has that AID. */
    synchronized byte[] select(String aid) {
        Applet applet = mApplets.get(aid.toUpperCase(Locale.ROOT));
        return applet == null ? null : applet.selectResponse();
    }

    /** Answers a command sent over a channel on which the applet aid is selected. */
    synchronized byte[] process(String aid, byte[] command) {
        if (command == null || command.length < 4) {
            return hex("6700");
        }
        Applet applet = mApplets.get(aid);
        if (applet == null) {
            // Deleted while its channel was open.
            return hex("6985");
        }
        String cmd = toHex(command);
        int ins = command[1] & 0xFF;
        byte[] data = data(command);
        if (ins == 0xCA && cmd.startsWith("80CA9F7F")) {
            return concat(hex("9F7F" + String.format(Locale.ROOT, "%02X", mCplc.length)), mCplc, hex(SW_OK));
        }
        if (ins == 0xCA && cmd.startsWith("80CA0045")) {
            return concat(hex("45" + String.format(Locale.ROOT, "%02X", mCin.length)), mCin, hex(SW_OK));
        }
        if (AID_CRS.equals(aid) && ins == 0xF2) {
            return getStatus(data);
        }
        if (AID_CRS.equals(aid) && ins == 0xF0) {
            return setStatus(command[3], data);
        }
        if (AID_ISD.equals(aid) && ins == 0xE6) {
            return installFor(data);
        }
        if (AID_ISD.equals(aid) && ins == 0xE4) {
            return delete(data);
        }
        String balance = applet.responses.get("805C0002");
        if (ins == 0x50 && balance != null && data.length == 11) {
            // INITIALIZE FOR LOAD: the old balance, online counter, key version, algorithm, random, MAC1.
            applet.loading = Long.parseLong(toHex(data).substring(2, 10), 16);
            return hex(balance.substring(0, 8) + "0000" + "0100" + "00000000" + "00000000" + SW_OK);
        }
        if (ins == 0x52 && balance != null && applet.loading > 0) {
            // CREDIT FOR LOAD: the balance grows by the announced amount; the TAC.
            applet.responses.put("805C0002", String.format(Locale.ROOT, "%08X", Long.parseLong(balance.substring(0, 8), 16) + applet.loading) + SW_OK);
            applet.loading = 0;
            return hex("00000000" + SW_OK);
        }
        String stored = null;
        int best = -1;
        for (Map.Entry<String, String> e : applet.responses.entrySet()) {
            if (cmd.startsWith(e.getKey()) && e.getKey().length() > best) {
                best = e.getKey().length();
                stored = e.getValue();
            }
        }
        if (stored != null) {
            return hex(stored);
        }
        if (AID_ISD.equals(aid) && (ins == 0xE2 || ins == 0xE8 || ins == 0xD8)) {
            // STORE DATA, LOAD, PUT KEY.
            return hex(SW_OK);
        }
        switch (ins) {
            case 0xB0:
                return hex("6A82");
            case 0xB2:
                return hex("6A83");
            case 0xCA:
                return hex("6A88");
            default:
                return hex("6D00");
        }
    }

    // GET STATUS: E3 { 4F AID, 9F70 life cycle + activation } per applet matching the 4F prefix.
    private byte[] getStatus(byte[] data) {
        String prefix = valueOf(data, 0x4F);
        StringBuilder out = new StringBuilder();
        for (Applet applet : mApplets.values()) {
            if (applet.aid.equals(AID_ISD) || applet.aid.equals(AID_CRS)
                    || (prefix != null && !applet.aid.startsWith(prefix))) {
                continue;
            }
            String body = "4F" + String.format(Locale.ROOT, "%02X", applet.aid.length() / 2) + applet.aid
                    + "9F7002" + "07" + (applet.activated ? "80" : "00");
            out.append("E3").append(String.format(Locale.ROOT, "%02X", body.length() / 2)).append(body);
        }
        return out.length() == 0 ? hex("6A88") : hex(out + SW_OK);
    }

    // SET STATUS with P1 01: P2 01 activates the applet named by 4F, 00 deactivates it.
    private byte[] setStatus(byte p2, byte[] data) {
        String aid = valueOf(data, 0x4F);
        Applet applet = aid == null ? null : mApplets.get(aid);
        if (applet == null || aid.equals(AID_ISD) || aid.equals(AID_CRS)) {
            return hex("6A88");
        }
        applet.activated = p2 == 0x01;
        return hex(SW_OK);
    }

    // INSTALL: load file AID, module AID, then the application AID, each length-prefixed; then the
    // privileges and the install parameters, whose C9 holds a transit purse's file 15 and balance.
    private byte[] installFor(byte[] data) {
        int pos = 0;
        String appAid = null;
        for (int i = 0; i < 3 && pos < data.length; i++) {
            int len = data[pos] & 0xFF;
            if (pos + 1 + len > data.length) {
                return hex("6A80");
            }
            appAid = toHex(Arrays.copyOfRange(data, pos + 1, pos + 1 + len));
            pos += 1 + len;
        }
        if (appAid != null && !appAid.isEmpty()) {
            install(appAid);
        }
        pos += pos < data.length ? 1 + (data[pos] & 0xFF) : 0;
        String purse = pos < data.length ? valueOf(Arrays.copyOfRange(data, pos + 1, data.length), 0xC9) : null;
        if (appAid != null && purse != null && purse.length() == 68) {
            putResponse(appAid, "00B09500", purse.substring(0, 60) + SW_OK);
            putResponse(appAid, "805C0002", purse.substring(60) + SW_OK);
        }
        return hex(SW_OK);
    }

    private byte[] delete(byte[] data) {
        String aid = valueOf(data, 0x4F);
        if (aid == null || mApplets.remove(aid) == null) {
            return hex("6A88");
        }
        return hex(SW_OK);
    }

    // The value of the first one-byte-tag TLV with this tag in data, as hex.
    private static String valueOf(byte[] data, int tag) {
        int pos = 0;
        while (pos + 1 < data.length) {
            int len = data[pos + 1] & 0xFF;
            if (pos + 2 + len > data.length) {
                return null;
            }
            if ((data[pos] & 0xFF) == tag) {
                return toHex(Arrays.copyOfRange(data, pos + 2, pos + 2 + len));
            }
            pos += 2 + len;
        }
        return null;
    }

    private static byte[] data(byte[] command) {
        if (command.length <= 5) {
            return new byte[0];
        }
        int lc = command[4] & 0xFF;
        return Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + lc));
    }

    private static String fill(String seed, int bytes) {
        StringBuilder sb = new StringBuilder(seed.replace("-", "").toUpperCase(Locale.ROOT));
        while (sb.length() < bytes * 2) {
            sb.append(sb.length() % 10);
        }
        return sb.substring(0, bytes * 2);
    }

    static byte[] hex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[]... parts) {
        List<Byte> all = new ArrayList<>();
        for (byte[] part : parts) {
            for (byte b : part) {
                all.add(b);
            }
        }
        byte[] out = new byte[all.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = all.get(i);
        }
        return out;
    }
}
