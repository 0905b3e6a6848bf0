/*
 * Marker interface adding no members to IScTerminal.
 */
package com.dalmedor.smartcard.terminal;

public interface IScTerminalInternal extends IScTerminal {
}
