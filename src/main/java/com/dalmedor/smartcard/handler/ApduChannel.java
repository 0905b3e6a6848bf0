package com.dalmedor.smartcard.handler;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A card reached over ISO-DEP, or an applet of the phone's secure element reached through its
 * terminal, answering one command APDU at a time.
 */
class ApduChannel {
    private final IsoDep mIsoDep;
    private final IScTerminal mTerminal;

    ApduChannel(IsoDep isoDep) {
        mIsoDep = isoDep;
        mTerminal = null;
    }

    ApduChannel(IScTerminal terminal) {
        mIsoDep = null;
        mTerminal = terminal;
    }

    ScResponse send(byte[] command) throws IOException {
        if (mTerminal != null) {
            try {
                return mTerminal.transmit(command);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while talking to the secure element");
            }
        }
        byte[] response = mIsoDep.transceive(command);
        if (response == null || response.length < 2) {
            throw new IOException("card gave no status word");
        }
        // 6Cxx: wrong Le; the card says how many bytes it has.
        if (response[response.length - 2] == 0x6C && command.length == 5) {
            byte[] retry = command.clone();
            retry[4] = response[response.length - 1];
            response = mIsoDep.transceive(retry);
        }
        return new ScResponse(response);
    }

    /** Connects, runs the read, and closes the connection whatever happens. */
    static Bundle read(Tag tag, Reader reader) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return null;
        }
        try {
            isoDep.connect();
            isoDep.setTimeout(5000);
            return reader.read(new ApduChannel(isoDep));
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
                // the card is already gone
            }
        }
    }

    interface Reader {
        Bundle read(ApduChannel channel) throws IOException;
    }

    static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        int lc = data == null ? 0 : data.length;
        byte[] cmd = new byte[5 + lc + (lc > 0 ? 1 : 0)];
        cmd[0] = (byte) cla;
        cmd[1] = (byte) ins;
        cmd[2] = (byte) p1;
        cmd[3] = (byte) p2;
        if (lc > 0) {
            cmd[4] = (byte) lc;
            System.arraycopy(data, 0, cmd, 5, lc);
        }
        return cmd;
    }

    /** BCD digits as a number (e.g. 00 00 00 01 23 45 gives 12345); a non-decimal nibble gives -1. */
    static long bcd(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            int hi = (bytes[i] >> 4) & 0x0F;
            int lo = bytes[i] & 0x0F;
            if (hi > 9 || lo > 9) {
                return -1;
            }
            value = value * 100 + hi * 10 + lo;
        }
        return value;
    }
}
